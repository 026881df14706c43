/*
 * Shows two radio groups, preselects each from its own SharedPreferences file, and writes the new
 * value to that file as soon as the user changes a choice. Both groups share one listener, which
 * tells the choices apart by the checked button's id, not by the group.
 */
package com.cynorix.iptvsmarterstvbox.view.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.RadioGroup;

import com.flash.ip.R;

/**
 * Chooses the stream format (ts or m3u8) and the time format (24 or 12 hours); a choice is saved
 * when made.
 */
public class SettingsActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {
    private SharedPreferences allowedFormatPrefs;
    private SharedPreferences timeFormatPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        allowedFormatPrefs = getSharedPreferences("allowedFormat", MODE_PRIVATE);
        timeFormatPrefs = getSharedPreferences("timeFormat", MODE_PRIVATE);
        RadioGroup streamFormat = (RadioGroup) findViewById(R.id.rg_stream_format);
        RadioGroup timeFormat = (RadioGroup) findViewById(R.id.rg_time_format);
        // Any value other than "m3u8", including a missing or empty one, preselects ts. In the
        // same way, anything other than "hh:mm a" preselects 24 hours.
        streamFormat.check(allowedFormatPrefs.getString("allowedFormat", "").equals("m3u8") ? R.id.rb_m3u8 : R.id.rb_ts);
        timeFormat.check(timeFormatPrefs.getString("timeFormat", "").equals("hh:mm a") ? R.id.rb_12_hours : R.id.rb_24_hours);
        // The listeners are attached only after the initial check calls, so preselecting never
        // triggers a write back to the preferences.
        streamFormat.setOnCheckedChangeListener(this);
        timeFormat.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rb_ts:
                allowedFormatPrefs.edit().putString("allowedFormat", "ts").apply();
                break;
            case R.id.rb_m3u8:
                allowedFormatPrefs.edit().putString("allowedFormat", "m3u8").apply();
                break;
            case R.id.rb_24_hours:
                // The saved string is the time pattern itself: "HH:mm" gives a 24-hour clock, and
                // "hh:mm a" a 12-hour one with AM/PM, as the clock test in AppUtilsTest checks.
                timeFormatPrefs.edit().putString("timeFormat", "HH:mm").apply();
                break;
            case R.id.rb_12_hours:
                timeFormatPrefs.edit().putString("timeFormat", "hh:mm a").apply();
                break;
            default:
                break;
        }
    }
}
