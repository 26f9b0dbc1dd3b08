/*
 * Lets the user search for videos by text and hands the chosen video's id and title back to the
 * activity that started it. Submitting a query runs an AsyncTaskYoutube, which clears the shared
 * adapter, fetches search results as JSON over HTTP on a worker thread and adds each video item to
 * mYoutubeResultListAdapter. The adapter applies every change on the UI thread. Each row starts
 * its own thread to download its thumbnail and shows the title in the asset font. Tapping a row
 * returns RESULT_OK with both extras and finishes the activity.
 */
package io.pi.sound;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class YoutubeActivity extends AppCompatActivity {
    /**
     * Keys under which the caller reads the picked video's id and title from the result Intent.
     */
    public static final String VIDEO_ID_EXTRA = "videoId";
    public static final String VIDEO_TITLE_EXTRA = "videoTitle";
    /**
     * Loaded once in onCreate and applied to every row title in getView, so it must be set before
     * any row is drawn.
     */
    Typeface mFontTypeFace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mFontTypeFace = Typeface.createFromAsset(getAssets(), "fonts/manaspc.ttf");
        setContentView(R.layout.search_youtube);
        final SearchView searchView = findViewById(R.id.search_youtube);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Every submission starts a new task, and returning true marks the submission as
                // handled so the SearchView takes no default action.
                new AsyncTaskYoutube().execute(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Returning false leaves text edits to the default behaviour: typing alone never
                // starts a search.
                return false;
            }
        });


        ListView listView = findViewById(R.id.search_youtube_result);
        // The adapter field is initialized with the activity instance, so it already exists when
        // onCreate runs.
        listView.setAdapter(mYoutubeResultListAdapter);
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> av,
                            View view,
                            int position,
                            long id) {

                        // The position indexes mResults directly. The result Intent carries only
                        // id and title, and finish then returns control to the caller.
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra(VIDEO_ID_EXTRA,
                                ((YoutubeResult)mYoutubeResultListAdapter.getItem(position)).videoID);
                        returnIntent.putExtra(VIDEO_TITLE_EXTRA,
                                ((YoutubeResult)mYoutubeResultListAdapter.getItem(position)).videoTitle);
                        setResult(Activity.RESULT_OK,
                                returnIntent);
                        finish();
                    }
                });
    }

    /**
     * Plain holder for one search hit. videoIcon holds the thumbnail URL that getView downloads.
     */
    class YoutubeResult {
        public String videoID;
        public String videoTitle;
        public String videoIcon;
    }

    /**
     * add and clearAll are called from the search task's worker thread, so the change and its
     * notification are posted to the UI thread, which alone reads the list.
     */
    class YoutubeResultListAdapter extends BaseAdapter {
        List<YoutubeResult> mResults = new ArrayList<>();
        public void clearAll(){
            YoutubeActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mResults.clear();
                    YoutubeResultListAdapter.this.notifyDataSetChanged();
                }
            });

        }
        /**
         * The holder is built on the calling thread, and only the list insertion and notify are
         * posted. Posts from one thread run in order, so a task's clearAll lands before its own
         * adds.
         */
        public void add(String videoID, String videoTitle, String videoIcon){
            final YoutubeResult result = new YoutubeResult();
            result.videoID = videoID;
            result.videoTitle = videoTitle;
            result.videoIcon = videoIcon;

            YoutubeActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mResults.add(result);
                    YoutubeResultListAdapter.this.notifyDataSetChanged();
                }
            });
        }
        @Override
        public int getCount() {
            return mResults.size();
        }

        @Override
        public Object getItem(int i) {
            return mResults.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0. The click handler works from the position instead.
            return 0;
        }
        /**
         * Opens a connection on a fresh thread per call, decodes the stream into a Bitmap and
         * posts it to the view on the UI thread. On an IOException the trace is printed and the
         * view keeps whatever image it had.
         */
        void getBitmapFromURL(final ImageView view, final String src) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL(src);
                        HttpURLConnection connection = (HttpURLConnection) url
                                .openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        InputStream input = connection.getInputStream();
                         final Bitmap myBitmap = BitmapFactory.decodeStream(input);
                        input.close();
                        YoutubeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                view.setImageBitmap(myBitmap);
                                view.invalidate();
                            }
                        });
                    } catch (IOException e) {
                        // Log exception
                        e.printStackTrace();
                    }
                }
            });
            t.start();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and the passed-in view is not reused, so each
            // call also starts a new thumbnail download.
            View rowView = inflater.inflate(R.layout.search_youtube_item, parent, false);
            ImageView icon = rowView.findViewById(R.id.youtube_icon);

            getBitmapFromURL(icon, mResults.get(position).videoIcon);
            TextView title = rowView.findViewById(R.id.youtube_title);
            title.setTypeface(mFontTypeFace);
            title.setText(mResults.get(position).videoTitle);
            return rowView;
        }
    }

    YoutubeResultListAdapter mYoutubeResultListAdapter = new YoutubeResultListAdapter();
    /**
     * Only param[0] is read. The String result is always null.
     */
    class AsyncTaskYoutube extends AsyncTask<String, Void, String>

    {


        @Override
        protected String doInBackground(String... param) {
            try {
                // Encodes the query for use in the URL, for example "lo fi" becomes "lo+fi".
                final String query = URLEncoder.encode(param[0], "UTF-8");
                // The list is cleared before the request, so a failed request leaves it empty.
                mYoutubeResultListAdapter.clearAll();
                // The system property "youtube.api", when set, replaces the default base URL. The
                // search path and parameters are appended to whichever base is used.
                String youtubeUrl = System.getProperty("youtube.api", "https://www.googleapis.com/youtube/v3/") + "search?" +
                        "part=snippet&" +
                        "q=" + query + "&" +
                        "key=YOUR_API_KEY";

                URL url = new URL(youtubeUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder result = new StringBuilder();

                String line;
                // Lines are joined with no separator, which leaves the JSON parse unaffected.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                reader.close();

                JSONObject jObject = new JSONObject(result.toString());
                Log.i("XXX", jObject.toString());
                // Throws, and so ends the task via the catch, if the response has no "items"
                // array.
                JSONArray items = jObject.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    // Only entries whose id.kind is a video are shown. Other kinds are skipped.
                    if( "youtube#video".equals(items.getJSONObject(i).getJSONObject("id").getString("kind")) ) {

                        final String videoID = items.getJSONObject(i).getJSONObject("id").getString("videoId");
                        final String videoTitle = items.getJSONObject(i).getJSONObject("snippet").getString("title");
                        final String videoIcon = items.getJSONObject(i).getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("default").getString("url");
                        // Each add posts separately, so rows appear one by one as parsing
                        // proceeds.
                        mYoutubeResultListAdapter.add(videoID, videoTitle, videoIcon);
                    }
                }
            } catch (Exception e) {
                // Any failure, including a missing JSON key in one item, stops the loop. Items
                // already added stay in the list.
                e.printStackTrace();
            }


            return null;
        }

        /**
         * This and the remaining overrides only call super and add no behaviour.
         */
        @Override
        protected void onPreExecute()

        {
            super.onPreExecute();
        }


        @Override
        protected void onPostExecute(String result)

        {
            super.onPostExecute(result);
        }


        @Override
        protected void onProgressUpdate(Void... values)

        {
            super.onProgressUpdate(values);
        }


        @Override
        protected void onCancelled(String result)

        {
            super.onCancelled(result);
        }


        @Override
        protected void onCancelled()

        {
            super.onCancelled();
        }

    }
}
