package com.briviria.apcp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.briviria.apcp.ImageManager.ImageManager;
import com.briviria.apcp.Interstitial.InterstitialManager;
import com.briviria.apcp.MoreGames.MoreGamesManager;
import com.briviria.apcp.PushNotification.PushNotManager;
import com.briviria.apcp.properties.SdkProperties;
import com.briviria.apcp.stub.PromoServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the game for the tests: a plain activity that calls the SDK, a listener that records each
 * callback, and the stand-in server. The SDK keeps its state in statics, which live as long as
 * Robolectric's sandbox, so each test starts from a fresh SDK.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestSupport {
    protected static final String GAME_ID = "game-42";
    protected static PromoServer server;
    protected final RecordingListener listener = new RecordingListener();
    protected ActivityController<Activity> game;

    @AfterClass
    public static void stopServer() {
        server.stop();
        server = null;
    }

    @Before
    public void resetSdk() throws Exception {
        // Started inside the test, where Robolectric's security providers are in place.
        if (server == null)
            server = PromoServer.start(PromoServer.defaultContent());
        server.clear();
        freshSdk();
    }

    /** The SDK as a new process of the game finds it. */
    public static void freshSdk() throws Exception {
        setStatic(APCPromo.class, "_configurationInitialized", false);
        for (Class<?> singleton : new Class<?>[]{MoreGamesManager.class, InterstitialManager.class, PushNotManager.class, ImageManager.class})
            setStatic(singleton, "mInstance", null);
        SdkProperties.setInitialized(false);
        APCPromo.setAutoCacheMoreGame(true);
        APCPromo.setAutoCacheInterstitial(true);
        APCPromo.setInterstitialLocationList(null);
    }

    protected static void setStatic(Class<?> type, String field, Object value) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Starts the game's activity and initializes the SDK from it, against the staging server. */
    protected Activity startGame() {
        game = Robolectric.buildActivity(Activity.class).setup();
        APCPromo.setStagingServer();
        APCPromo.initialize(game.get(), GAME_ID, listener);
        idle();
        return game.get();
    }

    /** startGame, consent and connect, waiting for onInitDone. */
    protected Activity connectGame() {
        Activity activity = startGame();
        APCPromo.setConsent(true);
        APCPromo.connect();
        waitUntil(() -> listener.has("onInitDone"), "onInitDone");
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets animations and delayed UI work run. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the UI thread's queue until the condition holds; background work goes on meanwhile. */
    protected static void waitUntil(BooleanSupplier condition, String what) {
        long deadline = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** Waits for the SDK's thread of that name (init, event queue) to end. */
    protected static void waitForThread(String name) {
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals(name)), name + " to end");
    }

    protected PromoServer.Request request(String path, String bodyPart) throws InterruptedException {
        PromoServer.Request request = server.waitFor(path, bodyPart, 20000);
        assertNotNull("no request to " + path + " with " + bodyPart + " in " + server.requests(), request);
        return request;
    }

    /** Records each callback as its name, followed by ":" and its arguments. */
    public static class RecordingListener implements IAPCPromoListener {
        public final List<String> calls = new CopyOnWriteArrayList<String>();

        public boolean has(String call) {
            return calls.contains(call);
        }

        public void onInitDone() { calls.add("onInitDone"); }
        public void onInitFailed(String error) { calls.add("onInitFailed:" + error); }
        public void onConsentDialogResult(boolean accepted) { calls.add("onConsentDialogResult:" + accepted); }
        public void onMoreGamesCachedReady() { calls.add("onMoreGamesCachedReady"); }
        public void onMoreGamesCachedError(String error) { calls.add("onMoreGamesCachedError:" + error); }
        public void onMoreGamesClosed() { calls.add("onMoreGamesClosed"); }
        public void onInterstitialCachedReady(String location) { calls.add("onInterstitialCachedReady:" + location); }
        public void onInterstitialCachedError(String location, String error) { calls.add("onInterstitialCachedError:" + location + ":" + error); }
        public void onInterstitialClosed(String location) { calls.add("onInterstitialClosed:" + location); }
    }
}
