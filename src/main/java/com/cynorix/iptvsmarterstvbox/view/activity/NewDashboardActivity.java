/*
 * Shows either the login form or the home buttons, chosen on each resume by whether a username is
 * saved. Logging in checks the credentials against the panel on a background thread. It then saves
 * them, the allowed stream format and a default time format on the main thread, and starts the
 * channel and guide loaders. The home buttons open the live, full-screen live and movie screens.
 */
package com.cynorix.iptvsmarterstvbox.view.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.cynorix.iptvsmarterstvbox.miscelleneious.common.AppUtils;
import com.cynorix.iptvsmarterstvbox.view.vlcplayer.NSTVLCPlayerEPGActivity;
import com.cynorix.iptvsmarterstvbox.view.vlcplayer.NSTVLCPlayerSkyActivity;
import com.cynorix.iptvsmarterstvbox.view.vlcplayer.NSTVLCPlayerVODActivity;
import com.flash.ip.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher. Logged out, it logs a user in against the panel; logged in, it opens live TV, the
 * full-screen live player and the movies.
 */
public class NewDashboardActivity extends AppCompatActivity implements View.OnClickListener {
    private SharedPreferences loginPrefs;
    private EditText serverUrlText;
    private EditText serverPortText;
    private EditText usernameText;
    private EditText passwordText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_dashboard);
        // The same preference file that AppUtils reads for the panel address and clears on logout.
        loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        serverUrlText = (EditText) findViewById(R.id.et_server_url);
        serverPortText = (EditText) findViewById(R.id.et_server_port);
        usernameText = (EditText) findViewById(R.id.et_username);
        passwordText = (EditText) findViewById(R.id.et_password);
        findViewById(R.id.bt_login).setOnClickListener(this);
        findViewById(R.id.bt_live_tv).setOnClickListener(this);
        findViewById(R.id.bt_live_full_screen).setOnClickListener(this);
        findViewById(R.id.bt_movies).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume so the view follows a login, a logout, or a finished load that
        // brings this screen back.
        showHome();
    }

    private void showHome() {
        boolean loggedIn = !loginPrefs.getString("username", "").isEmpty();
        findViewById(R.id.ll_login).setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        findViewById(R.id.ll_home).setVisibility(loggedIn ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_login:
                // Server, port and username are trimmed; the password is passed exactly as typed.
                logIn(serverUrlText.getText().toString().trim(), serverPortText.getText().toString().trim(),
                        usernameText.getText().toString().trim(), passwordText.getText().toString());
                break;
            case R.id.bt_live_tv:
                startActivity(new Intent(this, NSTVLCPlayerSkyActivity.class).putExtra("OPENED_CAT_ID", 0));
                break;
            case R.id.bt_live_full_screen:
                startActivity(new Intent(this, NSTVLCPlayerEPGActivity.class).putExtra("OPENED_CAT_ID", 0));
                break;
            case R.id.bt_movies:
                startActivity(new Intent(this, NSTVLCPlayerVODActivity.class));
                break;
            default:
                break;
        }
    }

    /** Asks the panel whether the user may log in, off the main thread. */
    private void logIn(final String serverUrl, final String serverPort, final String username, final String password) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // format stays null unless the panel accepts the user, and the UI step treats that
                // null as failure.
                String format = null;
                // The message becomes invalid login only after the answer has parsed and held a
                // user_info object. An unreadable answer or a network error therefore reports
                // unreachable, and a rejected user reports invalid login.
                int message = R.string.server_unreachable;
                try {
                    JSONObject userInfo = new JSONObject(AppUtils.fetch(AppUtils.panelUrl(serverUrl, serverPort,
                            username, password, "player_api.php"))).getJSONObject("user_info");
                    message = R.string.invalid_login;
                    // optInt gives 0 when auth is missing or not a number, which counts as
                    // rejected.
                    if (userInfo.optInt("auth") == 1) {
                        JSONArray formats = userInfo.optJSONArray("allowed_output_formats");
                        // The first allowed format is used, and "ts" when none is listed.
                        // playWithPlayer later puts this extension on stream addresses.
                        format = formats != null && formats.length() > 0 ? formats.getString(0) : "ts";
                    }
                } catch (Exception e) {
                    // the message tells which step failed
                }
                final String allowedFormat = format;
                final int failure = message;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (allowedFormat == null) {
                            AppUtils.showToast(NewDashboardActivity.this, getString(failure));
                            return;
                        }
                        // Saved only after success. apply updates the in-memory values at once, so
                        // the showHome call below already sees the user as logged in.
                        loginPrefs.edit().putString("username", username).putString("password", password)
                                .putString("serverUrl", serverUrl).putString("serverPort", serverPort).apply();
                        getSharedPreferences("allowedFormat", MODE_PRIVATE).edit().putString("allowedFormat", allowedFormat).apply();
                        SharedPreferences timeFormat = getSharedPreferences("timeFormat", MODE_PRIVATE);
                        // Only an empty time format is replaced, so a pattern chosen earlier
                        // survives a new login; logout does not clear this file.
                        if (timeFormat.getString("timeFormat", "").isEmpty()) {
                            timeFormat.edit().putString("timeFormat", "HH:mm").apply();
                        }
                        showHome();
                        // Both loaders start at once on separate threads. Each writes its own
                        // tables and ends with its own message.
                        AppUtils.loadChannelsAndVod(NewDashboardActivity.this);
                        AppUtils.loadTvGuide(NewDashboardActivity.this);
                    }
                });
            }
        }).start();
    }
}
