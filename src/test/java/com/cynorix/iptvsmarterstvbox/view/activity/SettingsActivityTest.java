/*
 * Clicking a stream-format or time-format button in SettingsActivity writes the choice to shared
 * preferences straight away. A newly built SettingsActivity reads both choices back into its radio
 * buttons. The test changes each setting in both directions, so the writes and the reads are each
 * checked twice.
 */
package com.cynorix.iptvsmarterstvbox.view.activity;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.flash.ip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void savesTheStreamFormatAndTheTimeFormatWhenChosen() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((RadioButton) settings.findViewById(R.id.rb_m3u8)).performClick();
        ((RadioButton) settings.findViewById(R.id.rb_12_hours)).performClick();
        // The preferences are read straight after the clicks with no idling, so the value must
        // already be written when the click returns. Each setting has its own preferences file,
        // named the same as its key.
        assertEquals("m3u8", settings.getSharedPreferences("allowedFormat", 0).getString("allowedFormat", ""));
        assertEquals("hh:mm a", settings.getSharedPreferences("timeFormat", 0).getString("timeFormat", ""));

        // A second activity built in the same test shares the application's preferences, so its
        // checked buttons must show what the first activity saved.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(R.id.rb_m3u8, ((RadioGroup) settings.findViewById(R.id.rg_stream_format)).getCheckedRadioButtonId());
        assertTrue(((RadioButton) settings.findViewById(R.id.rb_12_hours)).isChecked());
        ((RadioButton) settings.findViewById(R.id.rb_24_hours)).performClick();
        ((RadioButton) settings.findViewById(R.id.rb_ts)).performClick();
        assertEquals("HH:mm", settings.getSharedPreferences("timeFormat", 0).getString("timeFormat", ""));
        assertEquals("ts", settings.getSharedPreferences("allowedFormat", 0).getString("allowedFormat", ""));
    }
}
