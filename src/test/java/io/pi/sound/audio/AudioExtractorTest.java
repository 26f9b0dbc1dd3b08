package io.pi.sound.audio;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        // 2 s of a tone at half of full scale, then silence: 2 s and what the end leaves undecoded.
        byte[] pcm = Arrays.copyOf(Tracks.tone(2, 16384), 5 * 44100 * 4);
        Tracks.register(uri, pcm);
        List<Integer> reports = Collections.synchronizedList(new ArrayList<Integer>());
        AudioExtractor extractor = new AudioExtractor(RuntimeEnvironment.getApplication(), uri, reports::add);
        extractor.init();
        extractor.start();
        for (int i = 0; i < 100 && reports.size() < 2; i++) {
            Thread.sleep(50);
        }

        assertEquals(Arrays.asList(200, 400), reports);
        List<Integer> expected = new ArrayList<>(Collections.nCopies(200, 50));
        expected.addAll(Collections.nCopies(200, 0));
        assertEquals(expected, extractor.getData());
    }
}
