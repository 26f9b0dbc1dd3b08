/*
 * Robolectric tests of the game rules in HistogramView, driven through MainActivity. Each test
 * chooses a 14 s square-wave track with Tracks.choose and plays one second into it. frame advances
 * the main looper's clock and then draws one frame, so the view moves the stick man, handles gems
 * and scores in that draw.
 */
package io.pi.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.Button;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HistogramViewTest {
    MainActivity mActivity;
    HistogramView mView;
    Button mPlayPause;

    @Before
    public void setUp() throws InterruptedException {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mView = mActivity.findViewById(R.id.histogram);
        mPlayPause = mActivity.findViewById(R.id.play_pause);
        Tracks.choose(mActivity, "tr3moloSine", Tracks.tone(14, 8000));
        // One second in, so the bar under the stick man has a histogram value.
        frame(1000);
    }

    /**
     * Clock first, then draw, so the drawn frame sees the elapsed time.
     */
    void frame(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Tracks.drawFrame(mView);
    }

    /** Puts a gem in the stick man's column and draws the next frame. */
    float scoreOfAGemUnderTheStickMan() {
        Gem.sGems.clear();
        // Rounds the stick man's x down to its 10 px column and takes that column's centre, the x
        // that Gem.updateGems compares. For example, x 123 gives 125.
        Gem.sGems.add(new Gem(mView.mDotPosX / 10 * 10 + 5));
        float score = mView.mScore;
        // One frame of about 16 ms is enough for the draw to reach the gem.
        frame(16);
        return mView.mScore - score;
    }

    @Test
    public void tapMovesTheStickManRightOnlyWhilePlaying() {
        int x = mView.mDotPosX;
        mView.performClick();
        frame(16);
        assertTrue(mView.mDotPosX > x);

        mPlayPause.performClick();
        x = mView.mDotPosX;
        mView.performClick();
        frame(16);
        assertEquals(x, mView.mDotPosX);
    }

    @Test
    public void gemUnderTheStickManAddsTenOnlyWhilePlaying() {
        assertEquals(10, scoreOfAGemUnderTheStickMan(), 0);
        // While playing, the collected gem is removed and the same frame's draw refills the list
        // to three.
        assertEquals(3, Gem.sGems.size());

        mPlayPause.performClick();
        assertEquals(0, scoreOfAGemUnderTheStickMan(), 0);
        // While paused, the gem is not collected and no new gems are added, so only the one placed
        // gem remains.
        assertEquals(1, Gem.sGems.size());
    }

    @Test
    public void trackEndPausesSavesTheScoreAndPlayAgainStartsAtZero() throws Exception {
        mView.mScore = 30;
        // Starting 1 s in, 14 more seconds run past the end of the 14 s track.
        frame(14000);

        assertTrue(mView.isPaused());
        assertEquals("Play", mPlayPause.getText().toString());
        String saved = mActivity.getSharedPreferences(RecentScore.PREFERENCES, Context.MODE_PRIVATE)
                .getString("tr3moloSine", null);
        JSONObject entry = new JSONObject(saved);
        assertEquals("Title of tr3moloSine", entry.getString("title"));
        assertEquals("https://www.youtube.com/watch?v=tr3moloSine", entry.getString("uri"));
        assertEquals(30, entry.getDouble("score"), 0);

        mPlayPause.performClick();
        assertFalse(mView.isPaused());
        // Play after the track's end starts again with the score reset to 0.
        assertEquals(0, mView.mScore, 0);
        assertTrue(mView.mPlayer.isPlaying());
    }
}
