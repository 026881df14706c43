/*
 * Shared helpers for panel requests and parsing, guide time arithmetic, login checks and external
 * players. The logged-in state lives in the "loginPrefs" preferences that NewDashboardActivity
 * writes, and every panel address is built from their serverUrl, serverPort, username and
 * password. A load runs on a plain background thread: fetch downloads, parseCategories,
 * parseStreams or parseGuide turn the text into objects, LiveStreamDbHelper stores them, and
 * finishLoading reports the result on the main thread. Nothing here keeps state between calls.
 */
package com.cynorix.iptvsmarterstvbox.miscelleneious.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;
import android.widget.Toast;

import com.cynorix.iptvsmarterstvbox.model.Category;
import com.cynorix.iptvsmarterstvbox.model.LiveStream;
import com.cynorix.iptvsmarterstvbox.model.database.LiveStreamDbHelper;
import com.cynorix.iptvsmarterstvbox.model.epg.EpgProgram;
import com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity;
import com.flash.ip.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppUtils {

    /**
     * Toast needs a Looper thread, so background callers go through the main looper first, as
     * finishLoading does.
     */
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** An XMLTV time such as "20261215200000 +0000" in epoch milliseconds, or null if it is not one. */
    public static Long parseEpgTime(String time) {
        try {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe
            // and both loader threads can reach this at once. The Z part applies the offset, so
            // "20261215200000 +0100" gives 19:00 UTC. A null or malformed time throws inside parse
            // and ends in the catch.
            return new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).parse(time).getTime();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isCurrentProgram(Long start, Long stop, Context context) {
        long now = System.currentTimeMillis();
        // Start is inclusive and stop exclusive, so at the exact stop instant this programme is no
        // longer current.
        return start <= now && now < stop;
    }

    /** How much of the programme has already been shown, from 0 to 100. */
    public static int getProgressPercent(Long start, Long stop, Context context) {
        // Multiplying before dividing keeps whole percents in integer arithmetic: start 1000, stop
        // 3000 and now 2000 give 1000*100/2000 = 50.
        long percent = (System.currentTimeMillis() - start) * 100 / (stop - start);
        // Before the start the value is negative, and after the stop it exceeds 100; both are
        // clamped into 0..100.
        return (int) Math.max(0, Math.min(100, percent));
    }

    /** The time now, in the pattern that the settings chose. */
    public static String getCurrentTime(Context context) {
        // Falls back to "HH:mm" when no pattern is saved; NewDashboardActivity also stores that
        // value at login when none is set.
        String pattern = context.getSharedPreferences("timeFormat", Context.MODE_PRIVATE).getString("timeFormat", "HH:mm");
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /** Shortens a Date.toString() such as "Tue Dec 15 22:34:10 UTC 2026" to "Tue 15 Dec 2026". */
    public static String formatDate(String date) {
        // For "Tue Dec 15 22:34:10 UTC 2026" the parts are Tue, Dec, 15, 22:34:10, UTC, 2026, and
        // the last part is taken as the year. Fewer than three parts throws
        // ArrayIndexOutOfBoundsException.
        String[] parts = date.split(" ");
        return parts[0] + " " + parts[2] + " " + parts[1] + " " + parts[parts.length - 1];
    }

    /** With no user logged in, goes back to the dashboard and closes the screen. */
    public static void checkAppResume(Context context) {
        // An empty or missing username is the logged-out test, the same one
        // NewDashboardActivity.showHome uses.
        if (context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).getString("username", "").isEmpty()) {
            context.startActivity(new Intent(context, NewDashboardActivity.class));
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        }
    }

    public static void logoutUser(Context context) {
        // Clearing the whole file drops server, port, username and password together, so every
        // later username check reads logged out.
        context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit().clear().apply();
        Intent intent = new Intent(context, NewDashboardActivity.class);
        // CLEAR_TASK, used with NEW_TASK, discards every activity in the task, so Back cannot
        // return to a logged-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the stream in MX Player or VLC for Android, as the player name says. The further details
     * of the stream are not needed to build its address.
     */
    public static void playWithPlayer(Context context, String playerName, int streamId, String streamType, String... details) {
        SharedPreferences loginPrefs = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        String format = context.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE).getString("allowedFormat", "");
        // With server s, port 8080, user u, password p, type "live", id 42 and format "ts", the
        // path is /live/u/p/42.ts. The format is the one saved at login.
        String address = "http://" + loginPrefs.getString("serverUrl", "") + ":" + loginPrefs.getString("serverPort", "")
                + "/" + streamType + "/" + loginPrefs.getString("username", "") + "/" + loginPrefs.getString("password", "")
                + "/" + streamId + "." + format;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(address), "video/*");
        // Any name other than the MX Player string selects VLC. setPackage limits the intent to
        // that one app, so a missing app throws ActivityNotFoundException instead of opening a
        // chooser.
        intent.setPackage(playerName.equals(context.getString(R.string.mx_player)) ? "com.mxtech.videoplayer.ad" : "org.videolan.vlc");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(context, context.getString(R.string.player_not_installed, playerName));
        }
    }

    /** Downloads the live and movie categories and streams into the database, off the main thread. */
    public static void loadChannelsAndVod(Context context) {
        // The thread holds the application context rather than the caller, which may be an
        // activity that finishes before the load does.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String api = panelUrl(appContext, "player_api.php");
                    // All four downloads and parses finish before the database is touched, so a
                    // failed request or bad JSON leaves the stored streams as they were.
                    List<Category> liveCategories = parseCategories(fetch(api + "&action=get_live_categories"));
                    List<LiveStream> liveStreams = parseStreams(fetch(api + "&action=get_live_streams"));
                    List<Category> vodCategories = parseCategories(fetch(api + "&action=get_vod_categories"));
                    List<LiveStream> movies = parseStreams(fetch(api + "&action=get_vod_streams"));
                    LiveStreamDbHelper db = new LiveStreamDbHelper(appContext);
                    // Each type is replaced in its own transaction: if the movie write fails after
                    // the live one, the new live list stays and the old movies remain.
                    db.replaceStreams("live", liveCategories, liveStreams);
                    db.replaceStreams("movie", vodCategories, movies);
                    db.close();
                    finishLoading(appContext, true);
                } catch (Exception e) {
                    // Any exception, whether from the network, JSON or the database, ends as a
                    // failure message.
                    finishLoading(appContext, false);
                }
            }
        }).start();
    }

    /** Downloads the panel's XMLTV guide into the database, off the main thread. */
    public static void loadTvGuide(Context context) {
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The whole guide is downloaded and parsed before replaceEpg deletes the old
                    // one.
                    Map<String, List<EpgProgram>> guide = parseGuide(fetch(panelUrl(appContext, "xmltv.php")));
                    LiveStreamDbHelper db = new LiveStreamDbHelper(appContext);
                    db.replaceEpg(guide);
                    db.close();
                    finishLoading(appContext, true);
                } catch (Exception e) {
                    finishLoading(appContext, false);
                }
            }
        }).start();
    }

    /** Tells how a load ended; after a good one the dashboard comes back, so that lists open anew. */
    private static void finishLoading(final Context context, final boolean loaded) {
        // Posted to the main looper because the loader threads have no Looper, which Toast
        // requires.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showToast(context, context.getString(loaded ? R.string.load_done : R.string.load_failed));
                if (loaded) {
                    Intent intent = new Intent(context, NewDashboardActivity.class);
                    // The application context cannot start an activity without NEW_TASK. CLEAR_TOP
                    // with SINGLE_TOP reuses an existing dashboard and removes the screens above
                    // it. Both loaders end here, so a login shows two messages.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intent);
                }
            }
        });
    }

    public static String panelUrl(String serverUrl, String serverPort, String username, String password, String path)
            throws IOException {
        // Only the username and password are URL-encoded, so "a b&c" becomes "a+b%26c"; server and
        // port go in as given. UnsupportedEncodingException is an IOException, which the throws
        // clause covers.
        return "http://" + serverUrl + ":" + serverPort + "/" + path + "?username=" + URLEncoder.encode(username, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8");
    }

    private static String panelUrl(Context context, String path) throws IOException {
        SharedPreferences loginPrefs = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        // With nothing saved, every part is empty text.
        return panelUrl(loginPrefs.getString("serverUrl", ""), loginPrefs.getString("serverPort", ""),
                loginPrefs.getString("username", ""), loginPrefs.getString("password", ""), path);
    }

    public static String fetch(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Gives up after 15 s while connecting, and after 60 s without data on any single read.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        try {
            // Any status other than 200 becomes an IOException that names the address and code, so
            // callers treat it like a network failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(address + " answered " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until end of stream; the whole body, even a large XMLTV guide,
            // is held in memory.
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            // Runs after both success and failure.
            connection.disconnect();
        }
    }

    private static List<Category> parseCategories(String json) throws JSONException {
        // Anything other than a JSON array of objects throws JSONException, and the whole load
        // fails.
        JSONArray array = new JSONArray(json);
        List<Category> categories = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Category category = new Category();
            category.setCategoryId(text(array.getJSONObject(i), "category_id"));
            category.setCategoryName(text(array.getJSONObject(i), "category_name"));
            categories.add(category);
        }
        return categories;
    }

    private static List<LiveStream> parseStreams(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        List<LiveStream> streams = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // The category name is passed as null; LiveStreamDbHelper fills it in from its
            // categories table through a join when streams are read back.
            streams.add(new LiveStream(text(o, "num"), text(o, "name"), text(o, "stream_id"), text(o, "stream_icon"),
                    text(o, "epg_channel_id"), text(o, "category_id"), null, text(o, "container_extension")));
        }
        return streams;
    }

    /** A value as text; "" when the panel leaves it out or sends null. */
    private static String text(JSONObject o, String key) {
        // isNull is true for a missing key and for JSON null. Other values go through
        // String.valueOf, so the number 42 becomes "42".
        return o.isNull(key) ? "" : String.valueOf(o.opt(key));
    }

    /** The programmes of each guide channel; those whose times are not XMLTV times are left out. */
    private static Map<String, List<EpgProgram>> parseGuide(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        Map<String, List<EpgProgram>> guide = new HashMap<>();
        // These hold the attributes of the latest programme element; a non-null channel also means
        // its title is still awaited.
        String channel = null;
        String start = null;
        String stop = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("programme")) {
                // A missing attribute gives null.
                channel = parser.getAttributeValue(null, "channel");
                start = parser.getAttributeValue(null, "start");
                stop = parser.getAttributeValue(null, "stop");
            } else if (parser.getName().equals("title") && channel != null) {
                // nextText reads the element's text and moves the parser to its end tag.
                String title = parser.nextText();
                // parseEpgTime returns null for a missing or malformed time, so such programmes
                // are dropped. The times that pass are kept as their original text.
                if (parseEpgTime(start) != null && parseEpgTime(stop) != null) {
                    // Programmes are grouped by channel attribute, in document order.
                    if (!guide.containsKey(channel)) {
                        guide.put(channel, new ArrayList<EpgProgram>());
                    }
                    guide.get(channel).add(new EpgProgram(start, stop, title));
                }
                channel = null;
            }
        }
        return guide;
    }
}
