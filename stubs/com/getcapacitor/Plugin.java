// Stand-in for Capacitor's Plugin base class (the host program that loads the plug-ins, see README).
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {
    Activity activity;

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Called once the plug-in is registered. */
    public void load() {}

    /** Called when the activity that holds the bridge is destroyed. */
    protected void handleOnDestroy() {}
}
