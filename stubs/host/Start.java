// The host's part for a run of the app, not a test: Robolectric stands in for Android. It starts
// the YouTube search stand-in, launches MainActivity and acts as the user: searches, picks the
// first video, taps the game view. Robolectric's media shadows are told that the WAV file given
// as -Daudio (16-bit stereo 44.1 kHz) stands behind the chosen video.
// mvn -q test -Dtest=Start -Dquery=sine -Daudio=t.wav -Dtaps=40
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import io.pi.sound.HistogramView;
import io.pi.sound.MainActivity;
import io.pi.sound.R;
import io.pi.sound.Tracks;
import io.pi.sound.YoutubeActivity;
import io.pi.sound.YoutubeActivityTest;
import youtube.YoutubeSearchServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Start {
    static final int FRAME_MS = 16;

    @Test
    public void run() throws Exception {
        YoutubeSearchServer server = new YoutubeSearchServer();
        System.setProperty("youtube.api", server.baseUrl());
        byte[] pcm;
        try (AudioInputStream audio = AudioSystem.getAudioInputStream(new File(System.getProperty("audio")))) {
            pcm = audio.readAllBytes();
        }
        int taps = Integer.getInteger("taps", 40);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.search).performClick();
        Intent search = shadowOf(main).getNextStartedActivityForResult().intent;
        YoutubeActivity youtube = Robolectric.buildActivity(YoutubeActivity.class, search).setup().get();
        ListView list = YoutubeActivityTest.search(youtube, System.getProperty("query", "sine"));
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("listed: " + ((TextView) list.getChildAt(i).findViewById(R.id.youtube_title)).getText());
        }
        // The thumbnails arrive on their own threads.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        save(youtube.getWindow().getDecorView(), "search.png");
        shadowOf(list).performItemClick(0);
        Tracks.deliver(main, search, shadowOf(youtube).getResultIntent(), pcm);

        HistogramView view = main.findViewById(R.id.histogram);
        // The view invalidates itself every frame; only these frame steps move the clock.
        ShadowChoreographer.setPaused(true);
        int frames = pcm.length / 4 * 10 / 441 / FRAME_MS + 1000 / FRAME_MS;
        for (int frame = 1; frame <= frames; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
            if ((long) frame * taps / frames != (long) (frame - 1) * taps / frames) {
                view.performClick();
            }
            Tracks.drawFrame(view);
            if (frame == frames / 2) {
                save(main.getWindow().getDecorView(), "game.png");
            }
            if (frame % (1000 / FRAME_MS) == 0) {
                System.out.println("second " + frame * FRAME_MS / 1000 + ": score " + ReflectionHelpers.getField(view, "mScore")
                        + ", stick man x " + ReflectionHelpers.getField(view, "mDotPosX") + (view.isPaused() ? ", paused" : ""));
            }
        }
        System.out.println("saved: " + main.getSharedPreferences("recent_scores", Context.MODE_PRIVATE).getAll());
        server.stop();
    }

    static void save(View view, String name) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            Tracks.drawFrame(view).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/" + name);
    }
}
