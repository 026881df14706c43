/*
 * Binds an NSTVLCPlayerSkyActivity's toolbar layout to its rlToolbar field when constructed, and
 * clears that field again on unbind.
 */
package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.flash.ip.R;

public class NSTVLCPlayerSkyActivity_ViewBinding implements Unbinder {
    private NSTVLCPlayerSkyActivity activity;

    @UiThread
    public NSTVLCPlayerSkyActivity_ViewBinding(NSTVLCPlayerSkyActivity activity, View view) {
        this.activity = activity;
        // The lookup fails with an exception if the given view has no rl_toolbar child.
        activity.rlToolbar = Utils.findRequiredViewAsType(view, R.id.rl_toolbar, "field 'rlToolbar'", RelativeLayout.class);

    }

    @Override
    @CallSuper
    public void unbind() {
        NSTVLCPlayerSkyActivity activity = this.activity;
        // The activity reference is nulled after the first unbind, so a second call throws here.
        if (activity == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else
            this.activity = null;

        // The local copy is still needed here because the field was already cleared above.
        activity.rlToolbar = null;
    }


}
