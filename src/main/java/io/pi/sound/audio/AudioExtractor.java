/*
 * Decodes the audio track of a Uri on a background thread and turns the decoded PCM into histogram
 * values through a native routine. The caller runs init, which opens the source and starts a
 * decoder, then start, which launches an AudioService thread. stop clears mRunning to end the
 * loop. The thread feeds extractor samples into the codec, gathers decoded bytes in baos, and at
 * each full batch or at end of stream converts them to doubles and appends the native results to
 * hist. It then reports hist's size to the callback and finally releases the codec and extractor.
 */
package io.pi.sound.audio;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Decodes the audio track of a Uri, collects spectrum histogram values and
 * reports their count to a callback
 **/

public class AudioExtractor {
    private static final String TAG = "OCTAVE." + AudioExtractor.class.getSimpleName();



    static {
        // Loaded once when the class initializes, before spectrumHistogram can be called.
        System.loadLibrary("sound");
    }
    /**
     * Its return value is used as the count of valid entries written into hist.
     */
    private native int spectrumHistogram(double[] buf, int[] hist, int size, int sample_rate);


    /**
     * Only creates the extractor. The source is not opened until init.
     */
    public AudioExtractor(Context context, Uri src, IDataAvailable dataAvailableCb) {
        mContext = context;
        this.dataAvailableCb = dataAvailableCb;
        this.src = src;
        extractor = new MediaExtractor();
    }

    /**
     * Must run before start, which uses the codec configured here. It selects the first track
     * whose MIME type contains "audio", and throws IllegalStateException when the source can't be
     * opened, has no such track or no decoder for it.
     */
    public void init() {
        try {
            extractor.setDataSource(mContext, src, new HashMap<String, String>());
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                format = extractor.getTrackFormat(i);
                Log.i(TAG, "AudioFormat:" + format);
                if (format.getString(MediaFormat.KEY_MIME).contains("audio")) {
                    extractor.selectTrack(i);
                    break;
                }

            }
            // Also covers a source with zero tracks (format stays null), and a last examined track
            // that was not audio.
            if (format == null || !format.getString(MediaFormat.KEY_MIME).contains("audio")) {
                throw new IOException("No audio track in " + src);
            }

            mime = format.getString(MediaFormat.KEY_MIME);
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    public void start() {
        Log.i(TAG, "Start");
        mRunning = true;

        // The thread's constructor fetches the codec's buffer arrays, so init must have started
        // the codec first.
        new AudioService(codec, extractor).start();
    }

    public void stop() {
        // The worker sees the cleared flag at its next loop check, finishes the current pass and
        // then releases the codec and extractor itself.
        mRunning = false;
    }

    /**
     * Returns the same list the worker thread appends to, not a copy.
     */
    public ArrayList<Integer> getData() {
        return hist;
    }

    /**
     * Owns the decode loop. After it ends, the codec and extractor passed in are released and
     * cannot be reused.
     */
    private class AudioService extends Thread {

        private MediaCodec codec;
        private MediaExtractor extractor;
        private ByteBuffer[] aInputBuffers;
        private ByteBuffer[] aOutputBuffers;

        AudioService(MediaCodec codec, MediaExtractor extractor) {
            this.codec = codec;
            this.extractor = extractor;

            aInputBuffers = codec.getInputBuffers();
            aOutputBuffers = codec.getOutputBuffers();
        }

        public void run()
        {
            try {
                Log.i(TAG, "Run");


                long progress = 0;
                int errCount = 0;

                int inIdx = -1;
                // Set once the end of stream is queued. The loop then takes no more input and
                // only drains the decoder until its output carries the end-of-stream flag.
                boolean inputDone = false;
                while (mRunning) {
                    //request
                    Log.i(TAG, "Dequeue input");
                    // Waits up to 100 ms. Once input is done, -1 is used, which equals
                    // INFO_TRY_AGAIN_LATER, so the !inputDone test below keeps drain-only passes
                    // from counting as timeouts.
                    inIdx = inputDone ? -1 : codec.dequeueInputBuffer(100000);
                    // Input timeouts and unexpected output statuses share one counter that is
                    // never reset. The 11th occurrence in total stops the loop. An output that is
                    // not ready yet is no error.
                    if (inIdx == MediaCodec.INFO_TRY_AGAIN_LATER && !inputDone) { //try again
                        Log.i(TAG, "Continue");
                        ++errCount;
                        if (errCount > 10) {
                            mRunning = false;
                        }
                        continue;
                    } else {
                        if (!inputDone) {
                            Log.i(TAG, "Read Sample");
                            int chunk = extractor.readSampleData(aInputBuffers[inIdx], 0);
                            // readSampleData returns -1 at end of stream: an empty buffer flagged
                            // END_OF_STREAM is queued instead.
                            inputDone = chunk == -1;

                            // Time and flags are read before advance, so they describe the sample
                            // just copied.
                            long ptime = extractor.getSampleTime();
                            int flags = inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : extractor.getSampleFlags();
                            //queue
                            extractor.advance();
                            Log.i(TAG, "Queue input");
                            // Size is 0 for the end-of-stream buffer, because chunk is then -1.
                            codec.queueInputBuffer(inIdx, 0, Math.max(chunk, 0), ptime, flags);
                        }


                        //dequeue
                        MediaCodec.BufferInfo bfi = new MediaCodec.BufferInfo();
                        Log.i(TAG, "Dequeue output");
                        int oi = codec.dequeueOutputBuffer(bfi, 100000);
                        Log.i(TAG, "Dequeue output index:"+ oi);
                        if (oi >= 0) {
                            byte[] dst = new byte[bfi.size];
                            // Decoded bytes pile up in baos across output buffers until a batch is
                            // full.
                            aOutputBuffers[oi].get(dst, 0, dst.length);
                            aOutputBuffers[oi].clear();
                            baos.write(dst);
                            progress += dst.length;
                            // Processes in batches of 44100*2*2*2 = 352800 bytes, which is 44100
                            // frames of 8 bytes each, and what is left at the end of stream.
                            boolean last = (bfi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                            if(baos.size() >= (44100 * 2 * 2 * 2) || last) {
                                byte[] ch = baos.toByteArray();
                                // One double per 8-byte frame. A trailing partial frame is not
                                // converted and is cleared with the buffer at reset.
                                double[] arr = new double[ch.length/8];

                                // average four 16-bit little-endian channels and normalize
                                for(int i = 0; i < arr.length; i++) {
                                    if(i*8 + 7 >= ch.length) {
                                        break;
                                    }
                                    // The masked low byte gives 0..255 and the shifted high byte
                                    // keeps its sign. Bytes 0x34,0x12 give 4660, and 0x00,0x80
                                    // give -32768.
                                    int left = ch[i*8 + 0] & 0xFF | ch[i*8 + 1] << 8;
                                    int right = ch[i*8 + 2] & 0xFF | ch[i*8 + 3] << 8;
                                    int left_surround = ch[i*8 + 4] & 0xFF | ch[i*8 + 5] << 8;
                                    int right_surround = ch[i*8 + 6] & 0xFF | ch[i*8 + 7] << 8;
                                    // Integer division truncates before the value becomes a
                                    // double. Four samples of 16384 give 16384, which scales to
                                    // about 0.50002.
                                    arr[i] = (left + right + left_surround + right_surround) / 4;
                                    arr[i] /= Short.MAX_VALUE;
                                }

                                int[] h = new int[4096];
                                // A full batch of 352800 bytes yields 44100 doubles, and 22050 is
                                // passed as the sample_rate argument.
                                int len = spectrumHistogram(arr, h, arr.length, 44100/2);
                                for(int i = 0; i < len; i++) {
                                    hist.add(h[i]);
                                }

                                Log.i(TAG, "progress: " + progress);
                                baos.reset();
                                // Called on the worker thread with the running total, since hist
                                // is never cleared.
                                dataAvailableCb.onDataAvailable(hist.size());
                            }
                            // Each output buffer is handed back unrendered after its bytes are
                            // copied.
                            codec.releaseOutputBuffer(oi, false);
                            if (last)
                                break;
                        } else if (oi == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            // Refreshes the cached array, otherwise later indexes would refer to
                            // stale buffers.
                            aOutputBuffers = codec.getOutputBuffers();
                        } else if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            MediaFormat format = codec.getOutputFormat();
                            Log.i(TAG, "Output format:" + format);
                        } else if (oi != MediaCodec.INFO_TRY_AGAIN_LATER) {
                            ++errCount;
                            if (errCount > 10) {
                                mRunning = false;
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Each release step has its own try, so a failure in one still lets the others run,
            // after either a normal exit or an exception.
            try {
                codec.stop();
            } catch (Exception e) { }
            try {
                codec.release();
            } catch (Exception e) { }
            try {
                extractor.release();
            } catch (Exception e) { }
        }
    }


    private MediaExtractor extractor;
    private MediaFormat format;
    private MediaCodec codec;
    private String mime;
    /**
     * volatile so a stop call from another thread is seen by the worker's loop.
     */
    private volatile boolean mRunning;

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    /**
     * Grows for the whole decode and is never cleared.
     */
    ArrayList<Integer> hist = new ArrayList<>();
    private final IDataAvailable dataAvailableCb;
    private Context mContext;
    private Uri src;
}
