/*
 * Robolectric tests that play the host game through APCPromo, using the shared game, listener and
 * server from SdkTestSupport. Each test checks what reaches the test server and the listener
 * around the session lifecycle, the consent gate, network failures, the install referrer, the
 * event queues and logging. Network failures come from pointing the https proxy at a closed port
 * and restoring it in a finally block. Background results are awaited with waitUntil, idle and
 * latches rather than fixed sleeps, except where a sleep shows that nothing was sent.
 */
package com.briviria.apcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Log;

import com.briviria.apcp.Analytics.AnalyticsThread;
import com.briviria.apcp.Analytics.SessionEndService;
import com.briviria.apcp.Operation.APCPOperationQueue;
import com.briviria.apcp.log.DeviceLog;
import com.briviria.apcp.properties.ClientProperties;
import com.briviria.apcp.properties.SdkProperties;
import com.briviria.apcp.requestcontent.InitRequestContent;
import com.briviria.apcp.requestcontent.SessionTokenRequestContent;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class CoreJobsTest extends SdkTestSupport {
    @Test
    public void connectSendsTheGameAndItsReferrerAndGetsASession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The referrer broadcast goes out before connecting, so the init body is expected to carry
        // it next to the custom id and language set below.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=broadcast"));
        idle();
        APCPromo.setCustomId("player-7");
        APCPromo.setCustomLang("de");
        connectGame();
        String init = request("/v1/init", null).body;
        assertTrue(init, init.contains("\"gameId\":\"game-42\"") && init.contains("\"installReferrer\":\"utm_source=broadcast\"")
                && init.contains("\"customId\":\"player-7\"") && init.contains("\"lang\":\"de\""));
        String token = ClientProperties.getSessionToken();
        assertTrue(token, token.startsWith("session-"));
        // The moregame request must carry the token the init answer set.
        request("/v1/moregame", "\"sessionToken\":\"" + token + "\"");
        assertEquals("promo=winter", APCPromo.getDeepLinkData());
        APCPromo.removeDeepLinkData();
        // After removal the deep link data reads as an empty string, not null.
        assertEquals("", APCPromo.getDeepLinkData());
    }

    @Test
    public void initializeChecksItsArgumentsAndRunsOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        APCPromo.initialize(activity, "", listener);
        APCPromo.initialize(activity, GAME_ID, listener);
        APCPromo.initialize(activity, GAME_ID, listener);
        // The expected list shows three results. The empty id fails without counting as a start,
        // the first valid call reports nothing at once, and the repeat is refused.
        assertEquals("[onInitFailed:Invalid Game Id, onInitFailed:INITIALIZED_ALREADY_CALLED]", listener.calls.toString());
    }

    @Test
    public void connectNeedsConsentAndLogsInOnce() {
        startGame();
        APCPromo.setConsent(false);
        APCPromo.connect();
        // A connect refused for missing consent can be repeated once consent is given. A connect
        // after onInitDone is refused as already logged in.
        waitUntil(() -> listener.has("onInitFailed:Consent is not given yet!"), "consent failure");
        APCPromo.setConsent(true);
        APCPromo.connect();
        waitUntil(() -> listener.has("onInitDone"), "onInitDone");
        APCPromo.connect();
        waitUntil(() -> listener.has("onInitFailed:already logged in."), "already logged in");
    }

    @Test
    public void consentDialogShowsItsTextsOpensThePolicyAndStoresConsent() {
        Activity activity = startGame();
        APCPromo.setConsent(false);
        APCPromo.showConsentDialog("https://www.example.com/privacy");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.Content), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.Important), shadowOf(dialog).getTitle().toString());
        // The positive button opens the policy URL as an activity and leaves the dialog open. Only
        // the neutral Accept button stores consent and closes it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("https://www.example.com/privacy", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.Accept), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(listener.has("onConsentDialogResult:true") && APCPromo.isConsentGiven() && !dialog.isShowing());

        APCPromo.setConsent(false);
        APCPromo.showConsentDialog("https://www.example.com/privacy");
        idle();
        // The test expects a cancelled dialog to store consent as well.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertTrue(APCPromo.isConsentGiven());
    }

    @Test
    public void sessionEndsOnStopRestartsAfterTimeoutAndEndsFromTheServiceAfterDestroy() throws Exception {
        connectGame();
        String first = ClientProperties.getSessionToken();
        game.pause().stop();
        // Stopping the game ends the session, seen as a session_end request with the first token.
        request("/v1/session_end", "\"sessionToken\":\"" + first + "\"");
        // A zero-minute timeout makes the next start count as expired, so a second session with a
        // new token is opened and onInitDone is counted twice.
        ClientProperties.setTimeoutMinutes(0);
        game.start();
        waitUntil(() -> listener.calls.stream().filter("onInitDone"::equals).count() == 2, "a new session");
        String second = ClientProperties.getSessionToken();
        assertNotEquals(first, second);

        game.resume().pause().stop();
        server.clear();
        game.destroy();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SessionEndService.class.getName(), service.getComponent().getClassName());
        // The stored token is cleared before the service is built, so the session_end below checks
        // that the service still sends the second token, not ClientProperties' current value.
        ClientProperties.setSessionToken("");
        SessionEndService ending = Robolectric.buildService(SessionEndService.class, service).create().get();
        request("/v1/session_end", "\"sessionToken\":\"" + second + "\"");
        // Called after the request is checked; the test only needs this call not to throw.
        ending.onStartCommand(null, 0, 2); // how the system restarts a sticky service
    }

    @Test
    public void initFailsWhenItsRetriesRunOut() throws Exception {
        startGame();
        APCPromo.setConsent(true);
        String proxyPort = closeTheProxy();
        try {
            APCPromo.connect();
            // An interrupt cuts a retry's wait short.
            waitUntil(() -> {
                // The condition is re-run while waiting, so each poll interrupts the init thread
                // again until a failure is reported.
                Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("APCPInitializeThread")).forEach(Thread::interrupt);
                return listener.calls.stream().anyMatch(call -> call.startsWith("onInitFailed:"));
            }, "onInitFailed");
        } finally {
            System.setProperty("https.proxyPort", proxyPort);
        }
        // Once its retries run out, init leaves the SDK uninitialized.
        assertFalse(APCPromo.isInitialized());
    }

    @Test
    public void pushTokenGivenBeforeInitIsSentAfterIt() throws Exception {
        startGame();
        APCPromo.updatePushToken("push-1");
        // The sleep gives an early send time to show up; none is expected before consent and
        // connect.
        Thread.sleep(200);
        assertEquals(0, server.count("/notification/update-token"));
        APCPromo.setConsent(true);
        APCPromo.connect();
        // The token given before init is sent after connecting. A later update is sent at once
        // with the current session token.
        request("/notification/update-token", "\"pushToken\":\"push-1\"");
        APCPromo.updatePushToken("push-2");
        assertTrue(request("/notification/update-token", "\"pushToken\":\"push-2\"").body
                .contains("\"sessionToken\":\"" + ClientProperties.getSessionToken() + "\""));
    }

    @Test
    public void playStoreInstallReferrerIsStored() throws Exception {
        // The test plays the Play Store: its package and its install referrer service.
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        playStore.versionCode = 80837300;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playStore);
        ServiceInfo serviceInfo = new ServiceInfo();
        serviceInfo.packageName = playStore.packageName;
        serviceInfo.name = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
        ComponentName service = new ComponentName(playStore.packageName, serviceInfo.name);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateService(serviceInfo);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // The stub's c method answers every call with a bundle holding install_referrer.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle answer = new Bundle();
                        answer.putString("install_referrer", "utm_source=play");
                        return answer;
                    }
                });
        startGame();
        idle();
        assertEquals("utm_source=play", ClientProperties.getInstallReferrer());
    }

    @Test
    public void failedEventIsRetried() throws Exception {
        APCPromo.setAutoCacheMoreGame(false);
        connectGame();
        String proxyPort = closeTheProxy();
        // With the proxy closed, the session_end sent on stop fails. It is still uncounted after
        // the proxy is restored, and is then expected to arrive through a retry.
        game.pause().stop();
        Thread.sleep(1000);
        System.setProperty("https.proxyPort", proxyPort);
        assertEquals(0, server.count("/v1/session_end"));
        request("/v1/session_end", ClientProperties.getSessionToken());
    }

    /** Points the https proxy at a closed port, so every request fails; returns the port to restore. */
    private static String closeTheProxy() throws Exception {
        String proxyPort = System.getProperty("https.proxyPort");
        // Port 0 gets a free port. Closing the socket when the try ends leaves nothing listening
        // there, so every connection to the proxy is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        return proxyPort;
    }

    @Test
    public void anEventAddedAsItsQueueEndsIsStillSent() throws Exception {
        APCPromo.setDebugMode(true); // the queues log their end
        PrintStream stream = ShadowLog.stream;
        try {
            // Each queue is run in turn, matched with the line it logs when its thread finishes.
            addAsTheQueueEnds(body -> APCPOperationQueue.addNewOperation(SdkProperties.getAnalyticsUrl(), body), "Operation Thread Done!");
            addAsTheQueueEnds(AnalyticsThread::addNewOperation, "Analytics Thread Done!");
        } finally {
            ShadowLog.stream = stream;
            APCPromo.setDebugMode(false);
        }
    }

    /** Holds the queue's thread at its end while the second event is added. */
    private void addAsTheQueueEnds(Consumer<String> queue, String end) throws Exception {
        server.clear();
        CountDownLatch ending = new CountDownLatch(1), added = new CountDownLatch(1);
        // The replaced log stream blocks the queue thread inside the very log call that announces
        // its end. It counts down ending, then waits for added.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                if (line.contains(end)) {
                    ending.countDown();
                    try {
                        // If added never counts down, the wait gives up after 20 seconds and the
                        // thread goes on.
                        added.await(20, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        };
        queue.accept("{\"event\":\"first\"}");
        assertTrue(ending.await(20, TimeUnit.SECONDS));
        // Added while the thread is held at its end. The check below needs this second event sent,
        // not lost to a thread about to exit.
        queue.accept("{\"event\":\"second\"}");
        added.countDown();
        request("/v1/tracking", "\"event\":\"second\"");
    }

    @Test
    public void debugModeShowsDebugLinesAndProductionHidesThem() {
        APCPromo.setDebugMode(true);
        DeviceLog.debug("shown in debug");
        APCPromo.setDebugMode(false);
        DeviceLog.debug("hidden in production");
        DeviceLog.info("shown in production");
        StringBuilder lines = new StringBuilder();
        // Each line is read back as its type and message, so the checks cover both the Log level
        // constant and the text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("APCPromo"))
            lines.append(item.type).append(' ').append(item.msg).append('\n');
        assertTrue(lines.toString(), lines.indexOf(Log.DEBUG + " shown in debug") >= 0 && lines.indexOf(Log.INFO + " shown in production") >= 0);
        assertFalse(lines.toString(), lines.toString().contains("hidden in production"));
        assertEquals("1.6.6", APCPromo.getVersion());
        assertTrue(APCPromo.isSupported());
        APCPromo.setStagingServer();
        // Switching to the staging server changes the URLs SdkProperties hands out.
        assertEquals("https://staging.sdk-host.example:8889/v1/init", SdkProperties.getInitUrl());
    }

    @Test
    public void requestSaysWhatFailed() {
        startGame();
        // An unknown path gets 404, which makeRequest reports before any parsing.
        SessionTokenRequestContent unknown = new SessionTokenRequestContent(SdkProperties.getDefaultUrl() + "/unknown");
        unknown.makeRequest();
        assertTrue(unknown.getErrorMessage(), unknown.getErrorMessage().startsWith("Request failed with status 404"));
        // The analytics answer is valid JSON without sessionToken, so readData throws and init
        // reports an invalid answer with no data.
        InitRequestContent noToken = new InitRequestContent(SdkProperties.getAnalyticsUrl());
        noToken.makeRequest();
        assertTrue(noToken.getErrorMessage(), noToken.getErrorMessage().startsWith("Invalid answer"));
        assertNull(noToken.getData());
        // The base class reads nothing, so the same answer succeeds and getData holds its parsed
        // JSON.
        SessionTokenRequestContent ok = new SessionTokenRequestContent(SdkProperties.getAnalyticsUrl());
        ok.makeRequest();
        assertNull(ok.getErrorMessage());
        assertEquals("ok", ok.getData().optString("status"));
    }
}
