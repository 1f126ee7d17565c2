/*
 * Stand-in for the Crittercism crash-report agent, a remote service. The served agent rejects the
 * app's placeholder ID, so this one only logs the call.
 */
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public class Crittercism {

    public static void initialize(Context context, String appId) {
        Log.i("Crittercism", "initialize " + appId);
    }
}
