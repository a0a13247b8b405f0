/*
 * Tests CommonPlugin's native helpers under Robolectric: dialogs reporting to an ICommonListener,
 * a toast, a share chooser, scheduled local notifications and the activity they open, the install
 * referrer, the locale and the key hash. Before each test, startGame builds a fresh activity and
 * plugin whose listener adds "true" or "false" for dialog results and "return" for a plain return
 * to results. The helpers idle the main looper after each action so posted work runs before the
 * asserts, and read the AlarmManager and NotificationManager shadows to see what was scheduled and
 * posted.
 */
package com.briviria.common;

import static android.app.Notification.*;
import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static java.util.stream.Collectors.toSet;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.os.Looper;
import java.security.MessageDigest;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Plays the Unity game: a plain activity and a listener recording results. */
@RunWith(RobolectricTestRunner.class)
public class CommonPluginTest {
    /**
     * Registered as the launcher activity in the trampoline test.
     */
    public static class GameActivity extends Activity {}

    private final List<String> results = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity game;
    private CommonPlugin plugin;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new CommonPlugin(game, new ICommonListener() {
            // A result is recorded as its text, so the lists below compare against "true" and
            // "false".
            public void onDialogReturnResult(boolean result) { results.add("" + result); }
            public void onDialogReturn() { results.add("return"); }
        });
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private AlertDialog dialog(String ok, boolean canCancel) {
        // The cancel text is always "No"; ok may be null to test a dialog with no OK result.
        plugin.callDialog("Title", "Message", ok, "No", canCancel);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog d, int button) { d.getButton(button).performClick(); idle(); }

    private static void back(AlertDialog d) { d.onBackPressed(); idle(); }

    @Test
    public void dialogShowsTextsAndOkReportsTrue() {
        AlertDialog d = dialog("Yes", true);
        assertEquals("Title", shadowOf(d).getTitle().toString());
        assertEquals("Message", shadowOf(d).getMessage().toString());
        assertEquals("Yes", d.getButton(BUTTON_POSITIVE).getText().toString());
        assertEquals("No", d.getButton(BUTTON_NEGATIVE).getText().toString());
        // OK reports true through onDialogReturnResult.
        click(d, BUTTON_POSITIVE);
        assertEquals(List.of("true"), results);
    }

    @Test
    public void cancelReportsFalseOrReturnWithoutOk() {
        click(dialog("Yes", true), BUTTON_NEGATIVE);
        click(dialog(null, true), BUTTON_NEGATIVE);
        // With an OK text, cancel reports false; with a null OK text it reports a plain return.
        assertEquals(List.of("false", "return"), results);
    }

    @Test
    public void backCancelsLikeCancelOnlyWhenCancancel() {
        AlertDialog stuck = dialog("Yes", false);
        back(stuck);
        // When it cannot be cancelled, back leaves the dialog up and records nothing, so results
        // holds only the two later entries.
        assertTrue(stuck.isShowing());
        back(dialog("Yes", true));
        back(dialog(null, true));
        assertEquals(List.of("false", "return"), results);
    }

    @Test
    public void toastShowsText() {
        plugin.callToast("Saved");
        idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareStartsChooserOfPlainTextSend() {
        // Arguments are subject, body and the chooser's title.
        plugin.callShareDialog("Subject", "Body", "Share via");
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private ShadowAlarmManager alarms() { return shadowOf(app.getSystemService(AlarmManager.class)); }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    @Test
    public void alarmPostsNotificationThatOpensTrampoline() throws Exception {
        // Sets the app's icon, since "no_such_icon" below names no resource and the app icon is
        // expected instead.
        int icon = app.getApplicationInfo().icon = android.R.drawable.sym_def_app_icon; // game's icon
        long before = System.currentTimeMillis();
        plugin.setNotification("Lives", "Full again", 60, "lives", 7, "no_such_icon");
        long after = System.currentTimeMillis();
        ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // A 60-second delay must put the alarm 60000 ms after the call, within the window measured
        // around it.
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= after + 60000);

        // Sends the alarm's PendingIntent, as the alarm going off would.
        alarm.operation.send();
        idle();
        // The notification is posted under the id given to setNotification.
        Notification n = notifications().getNotification(7);
        assertEquals("Lives", n.extras.getCharSequence(EXTRA_TITLE).toString());
        assertEquals("Full again", n.extras.getCharSequence(EXTRA_TEXT).toString());
        assertEquals("local", n.getChannelId());
        assertEquals(icon, n.getSmallIcon().getResId());
        // Tapping the notification opens NativeNotification, not the game directly.
        assertEquals(NativeNotification.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void trampolineStartsLaunchActivityAndFinishes() {
        ComponentName launcher = new ComponentName(app, GameActivity.class);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // A MAIN and LAUNCHER filter lets the app's launch intent resolve to GameActivity.
        pm.addIntentFilterForActivity(launcher, main);

        NativeNotification tramp = Robolectric.buildActivity(NativeNotification.class,
                new Intent(app, NativeNotification.class)).setup().get();
        assertEquals(launcher, shadowOf(tramp).getNextStartedActivity().getComponent());
        // It starts the launcher activity and finishes at once.
        assertTrue(tramp.isFinishing());
    }

    /** Each id gets an alarm, and its delivery posts the notification. */
    private void notify(int... ids) throws Exception {
        // Each id gets its own notification with a 60-second delay.
        for (int id : ids) plugin.setNotification("T" + id, "M", 60, "k", id, "icon");
        // Fires every scheduled alarm so each notification is posted.
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) a.operation.send();
        idle();
    }

    private Set<Integer> alarmIds() {
        // The alarm's PendingIntent request code is expected to be the notification id.
        return alarms().getScheduledAlarms().stream().map(a -> shadowOf(a.operation).getRequestCode()).collect(toSet());
    }

    private Set<Integer> notificationIds() {
        return Arrays.stream(notifications().getActiveNotifications()).map(n -> n.getId()).collect(toSet());
    }

    @Test
    public void clearNotificationsByIdThenAll() throws Exception {
        notify(0, 3, 5);
        plugin.clearNotifications(3);
        // Clearing id 3 removes both its notification and its alarm, leaving 0 and 5.
        assertEquals(Set.of(0, 5), notificationIds());
        assertEquals(Set.of(0, 5), alarmIds());
        // With no ids, everything scheduled and posted is cleared.
        plugin.clearNotifications();
        assertEquals(Set.of(), notificationIds());
        assertEquals(Set.of(), alarmIds());
    }

    @Test
    public void installSourceIsReferrerStoredBeforePlugin() {
        // Nothing has been stored yet, so the source is empty.
        assertEquals("", plugin.getInstallSource());
        game.getSharedPreferences("GA_SHARED_PREF", 0).edit().putString("REFERRER_SOURCE", "ga").commit();
        // A plugin built after the value is stored reads it; the existing one is not asked here.
        assertEquals("ga", new CommonPlugin(game, null).getInstallSource());
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName()).putExtra("referrer", "utm_source=ads"));
        idle();
        // The plugin built before the broadcast still reports what it found when it was created.
        assertEquals("", plugin.getInstallSource());
        // A new plugin sees the referrer from the broadcast in place of the stored "ga".
        assertEquals("utm_source=ads", new CommonPlugin(game, null).getInstallSource());
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    public void currentLanguageIsDeviceLocale() {
        // Language and country are joined with an underscore.
        assertEquals("fr_CA", plugin.getCurrentLanguage());
    }

    @Test
    public void keyHashIsSha1OfLastSignatureOrNull() throws Exception {
        // The package has no signatures yet, so there is no hash.
        assertNull(plugin.getKeyHash());
        Signature last = new Signature(new byte[]{4, 5, 6});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3}), last};
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(last.toByteArray());
        // Base64 of the SHA-1 of the last signature, followed by a newline; the first signature is
        // ignored.
        assertEquals(Base64.getEncoder().encodeToString(sha1) + "\n", plugin.getKeyHash());
    }
}
