/*
 * Gives a host app native dialogs, toasts, a share chooser, scheduled local notifications and a
 * few app facts (install source, locale, signing key hash), all through one Activity kept in a
 * static field. The constructor must run first, since every method uses that Activity, and each
 * new instance replaces the Activity and listener for all instances. Dialog results go back
 * through ICommonListener. Scheduled notifications are alarms that fire NativeReceiver, and their
 * ids are kept in a preferences set so that clearNotifications() can cancel pending alarms even
 * after a restart.
 */
package com.briviria.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.briviria.apcp.misc.Utilities;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

/**
 * Common Plugin Class
 *
 */
public class CommonPlugin {


    /**
     * Gates only the optional debug logging; the error logs in getKeyHash are written regardless.
     */
    protected boolean m_log = false;
    private String m_source = "";
    public final static String TAG = "XplorePlugin";
    private final String GA_RECEIVER_SOURCE = "REFERRER_SOURCE";
    private final String GA_SHARED_PREF = "GA_SHARED_PREF";
    private final String NOTIFICATION_SHARED_PREF = "NOTIFICATION_SHARED_PREF";
    private final String NOTIFICATION_IDS = "NOTIFICATION_IDS";
    /**
     * Static, so this field and the listener are shared by every instance and by the anonymous
     * dialog listeners; the last constructor call wins.
     */
    private static Activity m_currentActivity = null;
    private static ICommonListener m_listener = null;

    public CommonPlugin(Activity activity, ICommonListener listener) {
        m_currentActivity = activity;
        m_listener = listener;
        m_log = false;
        // Read once at construction, so a source written to the preferences afterwards is not seen
        // by getInstallSource.
        // The install referrer is kept by the SDK in the file "apcpInstallData".
        String referrer = Utilities.readFile(new File(activity.getFilesDir(), "apcpInstallData"));
        // Falls back to the REFERRER_SOURCE value in GA_SHARED_PREF when the file read yields
        // null, and to an empty string when that key is absent too.
        m_source = referrer != null ? referrer : activity.getSharedPreferences(GA_SHARED_PREF, Context.MODE_PRIVATE).getString(GA_RECEIVER_SOURCE, "");
    }

    public void setLog(boolean log) {
        m_log = log;
    }

    public void callDialog(final String title, final String message, final String okStr, final String cancelStr, final boolean canCancel) {
        if (m_log) {
            Log.i(TAG, "callDialog");
        }

        // Dialogs must be built and shown on the UI thread, so the work is posted there and this
        // method returns before the dialog appears; the choice arrives later through the listener.
        m_currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                showDialog(title, message, okStr, cancelStr, canCancel);
            }

        });
    }

    public void callShareDialog(String title, String body, String shareVia) {
        if (m_log) {
            Log.d(TAG, "callShareDialog=> Title: " + title + ", body: " + body + ", Share Via:" + shareVia);
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);

        // The chooser is titled with shareVia; unlike callDialog and callToast, this call is not
        // posted to the UI thread.
        m_currentActivity.startActivity(Intent.createChooser(sendIntent, shareVia));

    }


    public void callToast(final String message) {
        if (m_log) {
            Log.d(TAG, "callToast");
        }

        // Posted to the UI thread like callDialog, so this may be called from a background thread.
        m_currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(m_currentActivity, message, Toast.LENGTH_SHORT).show();
            }
        });

    }


    public void setNotification(String title, String message, long fireTime, String key, int id, String iconName) {
        if (m_log) {
            Log.i(TAG, "setNotification " + title + ", message: " + message);
        }

        AlarmManager am = (AlarmManager) m_currentActivity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(m_currentActivity, NativeReceiver.class);

        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("key", key);
        intent.putExtra("id", id);
        intent.putExtra("iconName", iconName);

        // The id is the request code, so each id gets its own PendingIntent; a second call with
        // the same id updates that one's extras, and the alarm set below replaces the earlier
        // alarm for it.
        PendingIntent pi = PendingIntent.getBroadcast(m_currentActivity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // fireTime is a delay in seconds, not an absolute time: with fireTime 90 the alarm fires
        // 90000 ms after the current wall-clock time, waking the device if it sleeps.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (fireTime * 1000), pi); // Millisec * Second

        // The id is kept, also for a later run of the app, so clearNotifications() can cancel its
        // alarm.
        SharedPreferences prefs = m_currentActivity.getSharedPreferences(NOTIFICATION_SHARED_PREF, Context.MODE_PRIVATE);
        // Copied because the set returned by getStringSet must not be changed in place; adding an
        // id already present leaves the set the same.
        Set<String> ids = new HashSet<String>(prefs.getStringSet(NOTIFICATION_IDS, new HashSet<String>()));
        ids.add(String.valueOf(id));
        // commit() writes synchronously, so the id is stored before this method returns.
        prefs.edit().putStringSet(NOTIFICATION_IDS, ids).commit();
    }


    protected void showDialog(final String title, final String message, final String okStr, final String cancelStr,
                              Boolean canCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_currentActivity);
        builder.setMessage(message).setTitle(title);

        // A null label leaves that button out; with both labels null the dialog has no buttons and
        // can only be left by backing out when canCancel is true.
        if (okStr != null) {
            builder.setPositiveButton(okStr, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (m_log) {
                        Log.d(TAG, "okStr clicked");
                    }
                    if (m_listener != null) {
                        m_listener.onDialogReturnResult(true);
                    }
                }
            });
        }

        if (cancelStr != null) {
            builder.setNegativeButton(cancelStr, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (m_log) {
                        Log.d(TAG, "cancelStr clicked");
                    }
                    // With an OK button the negative button reports false; when it is the only
                    // button it calls onDialogReturn instead, so a one-button dialog yields no
                    // boolean.
                    if (m_listener != null && okStr != null) {
                        m_listener.onDialogReturnResult(false);
                    }

                    if (m_listener != null && okStr == null) {
                        m_listener.onDialogReturn();
                    }
                }
            });
        }
        // The cancel listener below only runs when canCancel is true and the user backs out;
        // button clicks do not trigger it.
        builder.setCancelable(canCancel);
        // Backing out is reported just like a click on the negative button: false with an OK
        // button, onDialogReturn without one.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                if (m_log) {
                    Log.d(TAG, "cancel happens.");
                }

                if (m_listener != null && okStr != null) {
                    m_listener.onDialogReturnResult(false);
                }

                if (m_listener != null && okStr == null) {
                    m_listener.onDialogReturn();
                }


            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    public void clearNotifications() {
        if (m_log) {
            Log.i(TAG, "ClearNotifications!");
        }
        NotificationManager notificationManager = (NotificationManager) m_currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notifications of this app already shown; the loop below then cancels alarms
        // that have not fired yet.
        notificationManager.cancelAll();

        AlarmManager am = (AlarmManager) m_currentActivity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(m_currentActivity, NativeReceiver.class);
        // Extras are ignored when matching, so the request code of each id that setNotification
        // kept finds that alarm.
        SharedPreferences prefs = m_currentActivity.getSharedPreferences(NOTIFICATION_SHARED_PREF, Context.MODE_PRIVATE);
        for (String id : prefs.getStringSet(NOTIFICATION_IDS, new HashSet<String>())) {
            // The ids were written by setNotification as String.valueOf of an int, which parseInt
            // reads back; an absent set makes the loop do nothing.
            PendingIntent pi = PendingIntent.getBroadcast(m_currentActivity, Integer.parseInt(id), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.cancel(pi);
        }
        // Removing the key resets the tracked ids, so the next setNotification starts a fresh set.
        prefs.edit().remove(NOTIFICATION_IDS).commit();
    }

    public void clearNotifications(int id) {
        if (m_log) {
            Log.i(TAG, "ClearNotifications!");
        }
        NotificationManager notificationManager = (NotificationManager) m_currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels only this id, both the shown notification (NativeReceiver posts with the same
        // id) and its pending alarm; the stored id set is left as it is.
        notificationManager.cancel(id);

        AlarmManager am = (AlarmManager) m_currentActivity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(m_currentActivity, NativeReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(m_currentActivity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
    }


    /**
     * Get the install source stored in the GA shared preferences
     */
    public String getInstallSource() {
        return m_source;
    }

    /**
     * Get Current Language
     *
     * @return locale string such as en, en_US, zh_TW
     */
    public String getCurrentLanguage() {
        return m_currentActivity.getResources().getConfiguration().locale.toString();
    }

    /**
     * Get Key Hash of the app signature
     *
     * @return Base64 SHA hash of the last signature, or null
     */
    public String getKeyHash() {
        String keyHash = null;

        try {
            String pkgName = m_currentActivity.getApplicationContext().getPackageName();
            PackageInfo info = m_currentActivity.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);

            // keyHash is overwritten on each pass, so with several signatures the last one's hash
            // is returned; with none it stays null.
            for (Signature signature : info.signatures) {
                // "SHA" is the standard Java algorithm name for SHA-1.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT wraps lines and ends the text with a newline, which stays in the
                // returned string.
                keyHash = new String(Base64.encode(md.digest(), Base64.DEFAULT));

                if (m_log) {
                    Log.d(TAG, "Key Hash= " + keyHash);
                }

            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "GetKeyHash NameNotFoundException", e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "GetKeyHash NoSuchAlgorithmException", e);
        } catch (Exception e) {
            // Any other failure, such as a null signatures array, also ends with null returned.
            Log.e(TAG, "GetKeyHash Exception", e);
        }

        return keyHash;
    }
}
