package io.pi.sound;

import android.media.MediaFormat;
import android.net.Uri;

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
}
