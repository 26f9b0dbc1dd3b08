/*
 * Wires the two buttons to the game view. Search opens YoutubeActivity for a result. A RESULT_OK
 * result carries a video id and title, which become a YouTube watch Uri for
 * HistogramView.setMedia. Play/Pause is enabled only while the view holds a player; each tap
 * toggles the view first and then relabels the button from the view's new state.
 */
package io.pi.sound;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * Shows the game view under a Search and a Play/Pause button. The search's result is the track
 * that the view plays.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Request code that onActivityResult checks, so results of other requests are ignored.
     */
    static final int SEARCH_REQUEST = 1;
    HistogramView mHistogramView;
    Button mPlayPauseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mHistogramView = findViewById(R.id.histogram);
        mPlayPauseButton = findViewById(R.id.play_pause);
        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(MainActivity.this, YoutubeActivity.class), SEARCH_REQUEST);
            }
        });
        // Stays disabled until setMedia has created the player that onPausePlay needs.
        mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHistogramView.onPausePlay();
                // Must follow onPausePlay, because the label is read from the state onPausePlay
                // has just changed.
                onPausedStateChanged();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled search, such as one left with Back, skips this block, so data is never read
        // and the view and button stay as they were.
        if (requestCode == SEARCH_REQUEST && resultCode == RESULT_OK) {
            String videoId = data.getStringExtra(YoutubeActivity.VIDEO_ID_EXTRA);
            String title = data.getStringExtra(YoutubeActivity.VIDEO_TITLE_EXTRA);
            mHistogramView.setMedia(Uri.parse("https://www.youtube.com/watch?v=" + videoId), videoId, title);
            // If setMedia could not open the track, mPlayer is null and the button goes disabled,
            // even when an earlier track had enabled it.
            mPlayPauseButton.setEnabled(mHistogramView.mPlayer != null);
        }
    }

    /**
     * Reads isPaused at call time: paused shows "Play", playing shows "Pause".
     */
    public void onPausedStateChanged() {
        mPlayPauseButton.setText(mHistogramView.isPaused() ? R.string.play : R.string.pause);
    }
}
