/*
 * Robolectric tests of AudioExtractor fed by Robolectric's media shadows. Tracks.register gives a
 * Uri an audio/raw track and a pass-through decoder. The extractor reports its running count of
 * loudness values through a callback, and getData returns them all.
 */
package io.pi.sound.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.media.MediaFormat;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.pi.sound.Tracks;

@RunWith(RobolectricTestRunner.class)
public class AudioExtractorTest {
    @Test
    public void eachTwoSecondsGiveTwoHundredLoudnessValues() throws InterruptedException {
        Uri uri = Uri.parse("https://www.youtube.com/watch?v=s1neTone220");
        // 2 s of a tone at half of full scale, then 3 s of silence: two whole batches and a last 1 s.
        byte[] pcm = Arrays.copyOf(Tracks.tone(2, 16384), 5 * 44100 * 4);
        Tracks.register(uri, pcm);
        // The callback runs on the extractor's thread, so the list is synchronized.
        List<Integer> reports = Collections.synchronizedList(new ArrayList<Integer>());
        AudioExtractor extractor = new AudioExtractor(RuntimeEnvironment.getApplication(), uri, reports::add);
        extractor.init();
        extractor.start();
        // Waits at most 100 × 50 ms = 5 s for all three reports.
        for (int i = 0; i < 100 && reports.size() < 3; i++) {
            Thread.sleep(50);
        }

        // The counts are cumulative, one report per 2 s batch: 200, then 400, then 500 after the
        // last 1 s.
        assertEquals(Arrays.asList(200, 400, 500), reports);
        // At one value per 10 ms, 2 s of tone gives 200 values of 50, half of full scale as a
        // percentage. The 3 s of silence give 300 zeros.
        List<Integer> expected = new ArrayList<>(Collections.nCopies(200, 50));
        expected.addAll(Collections.nCopies(300, 0));
        assertEquals(expected, extractor.getData());
    }

    @Test
    public void initRejectsASourceWithoutAudio() {
        Uri uri = Uri.parse("https://www.youtube.com/watch?v=v1de0Only00");
        // The source holds a video track only.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(uri.toString()),
                MediaFormat.createVideoFormat("video/raw", 16, 16), new byte[768]);
        ShadowMediaCodec.addDecoder("video/raw", new ShadowMediaCodec.CodecConfig(768, 768, (in, out) -> out.put(in)));
        AudioExtractor extractor = new AudioExtractor(RuntimeEnvironment.getApplication(), uri, count -> { });

        // With no audio track to choose, init throws IllegalStateException.
        assertThrows(IllegalStateException.class, extractor::init);
    }
}
