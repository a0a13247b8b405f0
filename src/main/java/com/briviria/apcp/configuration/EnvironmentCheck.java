/*
 * Reads the app's package info with its requested permissions and declared activities. It then
 * checks that both SDK permissions are requested and that both SDK activity classes are declared.
 * Every missing item is logged, and the result is true only when nothing is missing.
 */
package com.briviria.apcp.configuration;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.briviria.apcp.Interstitial.InterstitialActivity;
import com.briviria.apcp.MoreGames.MoreGamesActivity;
import com.briviria.apcp.log.DeviceLog;
import com.briviria.apcp.properties.ClientProperties;

import java.util.Arrays;
import java.util.List;

/**
 * Checks that the app's manifest holds what the SDK needs: its permissions and its activities.
 */
public class EnvironmentCheck {
    private static final String[] PERMISSIONS = {"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE"};
    private static final Class<?>[] ACTIVITIES = {MoreGamesActivity.class, InterstitialActivity.class};

    public static boolean isEnvironmentOk() {
        Context context = ClientProperties.getApplicationContext();
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS | PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            DeviceLog.exception("Environment check: package info not found", e);
            // Without package info nothing can be checked, so the environment is reported as not
            // ok.
            return false;
        }
        boolean ok = true;
        // A null array means the app requests no permissions, so it becomes an empty list and both
        // required permissions are reported missing.
        List<String> permissions = info.requestedPermissions != null ? Arrays.asList(info.requestedPermissions) : Arrays.<String>asList();
        for (String permission : PERMISSIONS) {
            if (!permissions.contains(permission)) {
                DeviceLog.error("Environment check: missing permission " + permission);
                // The loop goes on after a miss, so a single run logs every missing permission and
                // activity.
                ok = false;
            }
        }
        for (Class<?> activity : ACTIVITIES) {
            boolean found = false;
            if (info.activities != null) {
                for (ActivityInfo activityInfo : info.activities) {
                    // Matches on the fully qualified class name. The OR keeps found true once any
                    // declared activity matches.
                    found |= activity.getName().equals(activityInfo.name);
                }
            }
            if (!found) {
                DeviceLog.error("Environment check: missing activity " + activity.getName());
                ok = false;
            }
        }
        return ok;
    }
}
