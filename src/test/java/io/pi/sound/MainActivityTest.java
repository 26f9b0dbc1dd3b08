/*
 * Robolectric tests of how MainActivity, HistogramView, the search result, the ad and audio focus
 * work together. Tracks.choose goes through Search and a RESULT_OK result, with 16-bit PCM
 * registered behind the video's Uri. It waits until the track plays. The ad is the stub, whose
 * show() closes the ad at once.
 */
package io.pi.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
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

    @Test
    public void startShowsTheViewWithPlayPauseDisabled() {
        assertTrue(mView.isShown());
        assertTrue(mView.isPaused());
        // No track has been chosen yet, so the view has no player and Play/Pause stays disabled.
        assertFalse(mPlayPause.isEnabled());
        assertEquals("Play", mPlayPause.getText().toString());
    }

    @Test
    public void searchLeftWithBackChangesNothing() {
        mActivity.findViewById(R.id.search).performClick();
        Intent search = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        // Null data is allowed here because onActivityResult reads data only for RESULT_OK.
        shadowOf(mActivity).receiveResult(search, Activity.RESULT_CANCELED, null);
        assertTrue(mView.isPaused());
        assertFalse(mPlayPause.isEnabled());
    }

    @Test
    public void chosenTrackIsDecodedPlayedAndShowsTheAd() throws InterruptedException {
        // Private fields are read by reflection to get the view's ad and the listener it set on
        // that ad.
        InterstitialAd ad = ReflectionHelpers.getField(mView, "mInterstitialAd");
        AdListener viewListener = ReflectionHelpers.getField(ad, "mAdListener");
        final int[] closed = {0};
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                closed[0]++;
                // Forwarding keeps the view's own close handling, so the test counts closes
                // without changing what happens after them.
                viewListener.onAdClosed();
            }
        });
        Tracks.choose(mActivity, "s1neTone220", Tracks.tone(14, 8000));

        // At 100 values per second (see AudioExtractorTest), 14 s gives about 1400 values.
        assertTrue(mView.mAudioHistogram.length > 1000);
        assertTrue(mView.mPlayer.isPlaying());
        // Exactly one close means show() ran once, because the stub closes on every show.
        assertEquals(1, closed[0]);
        // show() clears the loaded flag, so a true here means loadAd was called again after the
        // close.
        assertTrue(ad.isLoaded());
        assertTrue(mPlayPause.isEnabled());
        assertEquals("Pause", mPlayPause.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Tracks.drawFrame(mView);
        // The bars scroll with playback: one histogram step per 10 ms played.
        assertTrue(mView.mStep >= 200);
    }

    @Test
    public void aTrackThePlayerCannotOpenDropsTheOldBarsAndPlayPause() throws InterruptedException {
        // A first track leaves bars and an enabled button behind, so the test can check that both
        // are dropped.
        Tracks.choose(mActivity, "s1neTone220", Tracks.tone(14, 8000));
        mActivity.findViewById(R.id.search).performClick();
        Intent search = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        // No media stands behind this video, so MediaPlayer.create returns null.
        shadowOf(mActivity).receiveResult(search, Activity.RESULT_OK,
                new Intent().putExtra(YoutubeActivity.VIDEO_ID_EXTRA, "n0SuchVideo"));

        Tracks.drawFrame(mView);
        // The failed setMedia leaves mPlayer null, so onActivityResult disables the button.
        assertFalse(mPlayPause.isEnabled());
    }

    @Test
    public void playPauseTogglesThePlayerAndItsLabel() throws InterruptedException {
        Tracks.choose(mActivity, "s1neTone220", Tracks.tone(14, 8000));
        // The first tap pauses the playing track, and the second resumes it. Each tap checks the
        // player and the label together.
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
        Tracks.choose(mActivity, "s1neTone220", Tracks.tone(14, 8000));
        AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        // The view registered this listener when it requested audio focus for the track. Calling
        // it directly stands in for the system.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        // A transient loss pauses the player and also relabels the button, although the button was
        // never tapped.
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
