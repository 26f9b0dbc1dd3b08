/*
 * Stores a track's score as a JSON string {title, uri, score} under its videoId in the private
 * preferences file recent_scores. Saving the same videoId again overwrites the earlier entry.
 */
package io.pi.sound;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each track's last score in the app's SharedPreferences, one entry per videoId.
 */
public class RecentScore {
    static final String PREFERENCES = "recent_scores";

    public static void saveScore(Context context, Uri uri, String videoId, String title, float score) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("title", title);
        entry.put("uri", uri.toString());
        entry.put("score", score);
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(videoId, new JSONObject(entry).toString())
                .apply();
    }
}
