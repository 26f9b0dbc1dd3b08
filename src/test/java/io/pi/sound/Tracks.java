package io.pi.sound;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Tells Robolectric's media shadows what 16-bit stereo 44.1 kHz PCM stands behind a Uri: the
 * player's duration, the extractor's audio/raw track and a pass-through decoder.
 */
public class Tracks {
    public static void register(Uri uri, byte[] pcm) {
        DataSource dataSource = DataSource.toDataSource(uri.toString());
        ShadowMediaPlayer.addMediaInfo(dataSource, new ShadowMediaPlayer.MediaInfo(pcm.length / 4 * 10 / 441, 0));
        ShadowMediaExtractor.addTrack(dataSource, MediaFormat.createAudioFormat("audio/raw", 44100, 2), pcm);
        ShadowMediaCodec.addDecoder("audio/raw",
                new ShadowMediaCodec.CodecConfig(17640, 17640, (in, out) -> out.put(in)));
    }

    /** A square wave of the given amplitude on both channels: its RMS is the amplitude. */
    public static byte[] tone(int seconds, int amplitude) {
        byte[] pcm = new byte[seconds * 44100 * 4];
        for (int frame = 0; frame < seconds * 44100; frame++) {
            int sample = frame / 100 % 2 == 0 ? amplitude : -amplitude;
            for (int channel = 0; channel < 2; channel++) {
                pcm[frame * 4 + channel * 2] = (byte) sample;
                pcm[frame * 4 + channel * 2 + 1] = (byte) (sample >> 8);
            }
        }
        return pcm;
    }

    /** Picks a track as a user would: Search, then the search's RESULT_OK. */
    public static void choose(MainActivity activity, String videoId, byte[] pcm) throws InterruptedException {
        activity.findViewById(R.id.search).performClick();
        Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(YoutubeActivity.class.getName(), search.getComponent().getClassName());
        deliver(activity, search, new Intent().putExtra(YoutubeActivity.VIDEO_ID_EXTRA, videoId)
                .putExtra(YoutubeActivity.VIDEO_TITLE_EXTRA, "Title of " + videoId), pcm);
    }

    /**
     * Registers the PCM behind the chosen video's Uri, hands the search's result back as the
     * system would and waits until the track plays.
     */
    public static void deliver(MainActivity activity, Intent search, Intent result, byte[] pcm) throws InterruptedException {
        register(Uri.parse("https://www.youtube.com/watch?v=" + result.getStringExtra(YoutubeActivity.VIDEO_ID_EXTRA)), pcm);
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, result);
        HistogramView view = activity.findViewById(R.id.histogram);
        for (int i = 0; i < 200 && (view.mAudioHistogram == null || !view.mPlayer.isPlaying()); i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws one frame of the view into a bitmap of its size. */
    public static Bitmap drawFrame(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
