/*
 * Robolectric tests of YoutubeActivity against the local YoutubeSearchServer, which is reached
 * through the youtube.api system property. submit runs the search task's background work on a
 * fresh single-thread executor and waits for it. search then idles the main looper so the posted
 * result reaches the list. Tests cover a listed match, a tap on a row while another search is in
 * flight, and a failed request.
 */
package io.pi.sound;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import youtube.YoutubeSearchServer;

@RunWith(RobolectricTestRunner.class)
public class YoutubeActivityTest {
    YoutubeSearchServer mServer;

    @After
    public void tearDown() {
        // The property is JVM-wide, so it is cleared for the tests that follow. The server is
        // stopped so its port is freed.
        System.clearProperty("youtube.api");
        if (mServer != null) {
            mServer.stop();
        }
    }

    /** Submits the query in the SearchView and waits for the search task's worker to end. */
    static void submit(YoutubeActivity activity, String query) throws InterruptedException {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Routes the AsyncTask's background work to an executor the test owns, so the test can
        // wait for it.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        ((SearchView) activity.findViewById(R.id.search_youtube)).setQuery(query, true);
        // shutdown lets the queued search finish, and awaitTermination waits up to 10 s. The
        // UI-thread half of the task stays queued on the main looper.
        executor.shutdown();
        executor.awaitTermination(10, TimeUnit.SECONDS);
    }

    /** Submits the query and lets the UI thread show what the search found. */
    public static ListView search(YoutubeActivity activity, String query) throws InterruptedException {
        submit(activity, query);
        // Runs the task's posted UI-thread work, which fills the list.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.search_youtube_result);
    }

    @Test
    public void queryListsTheMatchingVideosAndARowReturnsItsVideo() throws Exception {
        mServer = new YoutubeSearchServer();
        System.setProperty("youtube.api", mServer.baseUrl());
        YoutubeActivity activity = Robolectric.buildActivity(YoutubeActivity.class).setup().get();

        // The upper-case query still matches, because the server lowercases both the query and the
        // titles.
        ListView list = search(activity, "SINE");

        assertEquals(2, list.getChildCount());
        assertEquals("Sine tone at 220 Hz", ((TextView) list.getChildAt(0).findViewById(R.id.youtube_title)).getText().toString());
        assertEquals("Sine tremolo for the stick man", ((TextView) list.getChildAt(1).findViewById(R.id.youtube_title)).getText().toString());
        // Row 1 is the tremolo video, so its id and title must come back as the result.
        shadowOf(list).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("tr3moloSine", result.getStringExtra(YoutubeActivity.VIDEO_ID_EXTRA));
        assertEquals("Sine tremolo for the stick man", result.getStringExtra(YoutubeActivity.VIDEO_TITLE_EXTRA));
    }

    @Test
    public void rowTappedWhileTheNextSearchRunsReturnsTheVideoItShows() throws Exception {
        mServer = new YoutubeSearchServer();
        System.setProperty("youtube.api", mServer.baseUrl());
        YoutubeActivity activity = Robolectric.buildActivity(YoutubeActivity.class).setup().get();
        ListView list = search(activity, "sine");

        // The next search's worker has its one result before the UI thread has run again.
        submit(activity, "drum");
        // The list still shows the "sine" rows, because the "drum" result has not reached the UI
        // thread. Row 1 must return the tremolo video the row shows, not item 1 of the newer
        // result, which has only one item.
        shadowOf(list).performItemClick(1);

        assertEquals("tr3moloSine", shadowOf(activity).getResultIntent().getStringExtra(YoutubeActivity.VIDEO_ID_EXTRA));
    }

    @Test
    public void failedRequestLeavesTheListEmpty() throws Exception {
        int port;
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
        // so the request is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("youtube.api", "http://127.0.0.1:" + port + "/youtube/v3/");
        YoutubeActivity activity = Robolectric.buildActivity(YoutubeActivity.class).setup().get();

        // A failed request leaves the adapter with no items rather than crashing the activity.
        assertEquals(0, search(activity, "sine").getAdapter().getCount());
    }
}
