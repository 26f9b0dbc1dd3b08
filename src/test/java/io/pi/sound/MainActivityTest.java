package io.pi.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity mActivity;
    HistogramView mView;
    Button mPlayPause;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mView = mActivity.findViewById(R.id.histogram);
        mPlayPause = mActivity.findViewById(R.id.play_pause);
    }

    /** Picks a track as a user would: Search, then the search's RESULT_OK. */
    static void chooseTrack(MainActivity activity, String videoId, byte[] pcm) throws InterruptedException {
        Tracks.register(Uri.parse("https://www.youtube.com/watch?v=" + videoId), pcm);
        activity.findViewById(R.id.search).performClick();
        Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(YoutubeActivity.class.getName(), search.getComponent().getClassName());
        Intent result = new Intent().putExtra(YoutubeActivity.VIDEO_ID_EXTRA, videoId)
                .putExtra(YoutubeActivity.VIDEO_TITLE_EXTRA, "Title of " + videoId);
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, result);
        HistogramView view = activity.findViewById(R.id.histogram);
        for (int i = 0; i < 200 && (view.mAudioHistogram == null || !view.mPlayer.isPlaying()); i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheViewWithPlayPauseDisabled() {
        assertTrue(mView.isShown());
        assertTrue(mView.isPaused());
        assertFalse(mPlayPause.isEnabled());
        assertEquals("Play", mPlayPause.getText().toString());
    }

    @Test
    public void chosenTrackIsDecodedPlayedAndShowsTheAd() throws InterruptedException {
        InterstitialAd ad = ReflectionHelpers.getField(mView, "mInterstitialAd");
        AdListener viewListener = ReflectionHelpers.getField(ad, "mAdListener");
        final int[] closed = {0};
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                closed[0]++;
                viewListener.onAdClosed();
            }
        });
        chooseTrack(mActivity, "s1neTone220", Tracks.tone(14, 8000));

        assertTrue(mView.mAudioHistogram.length > 1000);
        assertTrue(mView.mPlayer.isPlaying());
        assertEquals(1, closed[0]);
        assertTrue(ad.isLoaded());
        assertTrue(mPlayPause.isEnabled());
        assertEquals("Pause", mPlayPause.getText().toString());
        long position = mView.mPlayer.getCurrentPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(position + 2000, mView.mPlayer.getCurrentPosition());
    }

    @Test
    public void playPauseTogglesThePlayerAndItsLabel() throws InterruptedException {
        chooseTrack(mActivity, "s1neTone220", Tracks.tone(14, 8000));
        mPlayPause.performClick();
        assertTrue(mView.isPaused());
        assertFalse(mView.mPlayer.isPlaying());
        assertEquals("Play", mPlayPause.getText().toString());
        mPlayPause.performClick();
        assertFalse(mView.isPaused());
        assertTrue(mView.mPlayer.isPlaying());
        assertEquals("Pause", mPlayPause.getText().toString());
    }

    @Test
    public void focusLossPausesAndGainResumes() throws InterruptedException {
        chooseTrack(mActivity, "s1neTone220", Tracks.tone(14, 8000));
        AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(mView.isPaused());
        assertFalse(mView.mPlayer.isPlaying());
        assertEquals("Play", mPlayPause.getText().toString());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(mView.isPaused());
        assertTrue(mView.mPlayer.isPlaying());
        assertEquals("Pause", mPlayPause.getText().toString());
    }
}
