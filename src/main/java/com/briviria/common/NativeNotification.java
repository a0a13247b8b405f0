/*
 * Opens the app's launch activity and finishes at once; it is the target a tapped notification
 * from NativeReceiver starts.
 */
package com.briviria.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NativeNotification extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launchActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
        startActivity(launchActivity);
        finish();

    }
}
