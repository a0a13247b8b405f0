/*
 * Plays an example game that embeds the SDK: GameActivity sets it up in onCreate, connects in
 * onStart and reacts to the callbacks by showing More Games as soon as it is cached and the
 * main_menu interstitial once. play starts the server, builds the activity and then stands in for
 * Android, building each screen the SDK started, pressing back and destroying it, for at most two
 * screens. It then waits for two tracking requests and a push token update, prints each request
 * and asserts that both close callbacks arrived. Each callback is printed and added to the static
 * callbacks list, which play reads.
 */
package com.briviria.apcp.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.briviria.apcp.APCPromo;
import com.briviria.apcp.IAPCPromoListener;
import com.briviria.apcp.SdkTestSupport;
import com.briviria.apcp.stub.PromoServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The example: a short game that embeds the SDK as a game does. Run it with the README's example
 * command; it plays the game under Robolectric against the stand-in server and prints each
 * listener callback and each request the server answered.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    /**
     * Static so the test method can read what the activity recorded.
     */
    static final List<String> callbacks = new ArrayList<String>();

    public static class GameActivity extends Activity implements IAPCPromoListener {
        /**
         * Keeps the interstitial from being shown again when main_menu is cached again after its
         * close.
         */
        private boolean interstitialShown = false;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The server and the locations are set before initialize, consent and the push token
            // after it.
            APCPromo.setStagingServer();
            APCPromo.setInterstitialLocationList(new String[]{"main_menu", "level_end"});
            APCPromo.initialize(this, "example-game", this);
            APCPromo.setConsent(true);
            APCPromo.updatePushToken("example-push-token");
        }

        @Override
        protected void onStart() {
            super.onStart();
            // onStart runs on every start; the check keeps a restart from connecting again.
            if (!APCPromo.isInitialized())
                APCPromo.connect();
        }

        private void print(String callback) {
            System.out.println("listener: " + callback);
            callbacks.add(callback);
        }

        public void onInitDone() {
            print("onInitDone, deep link data: " + APCPromo.getDeepLinkData());
        }

        public void onInitFailed(String error) {
            print("onInitFailed " + error);
        }

        public void onConsentDialogResult(boolean isAccepted) {
            print("onConsentDialogResult " + isAccepted);
        }

        public void onMoreGamesCachedReady() {
            // Shows More Games from inside the ready callback and prints whether the show
            // succeeded.
            print("onMoreGamesCachedReady, showMoreGames: " + APCPromo.showMoreGames());
        }

        public void onMoreGamesCachedError(String error) {
            print("onMoreGamesCachedError " + error);
        }

        public void onMoreGamesClosed() {
            print("onMoreGamesClosed");
        }

        public void onInterstitialCachedReady(String location) {
            // The game shows one interstitial, at its main menu.
            boolean show = !interstitialShown && location.equals("main_menu");
            // showInterstitial is called only when show is true: the first main_menu ready prints
            // its result, while level_end or a later main_menu prints just the location.
            print("onInterstitialCachedReady " + location + (show ? ", showInterstitial: " + APCPromo.showInterstitial(location) : ""));
            // Once true it stays true, so the second main_menu ready shows nothing.
            interstitialShown |= show;
        }

        public void onInterstitialCachedError(String location, String error) {
            print("onInterstitialCachedError " + location + " " + error);
        }

        public void onInterstitialClosed(String location) {
            print("onInterstitialClosed " + location);
        }
    }

    @Test
    public void play() throws Exception {
        // Resets the SDK's statics, which may hold state from an earlier test in the same sandbox.
        SdkTestSupport.freshSdk();
        PromoServer server = PromoServer.start(PromoServer.defaultContent());
        try {
            // setup runs onCreate and onStart, so initialize and connect both happen here.
            Robolectric.buildActivity(GameActivity.class).setup();
            // Android starts the screens the SDK asks for; here the run does, and closes each one.
            for (int shown = 0; shown < 2; shown++) {
                Intent started = waitForStartedActivity();
                // No screen started within the wait, so the loop stops early.
                if (started == null)
                    break;
                // The screen's class is looked up from the component the SDK put in the intent.
                ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                        Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
                System.out.println("shown: " + screen.get().getClass().getSimpleName() + " " + started.getExtras());
                screen.get().onBackPressed();
                // One second of main looper time lets the closing animation and delayed work
                // finish before destruction.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                screen.pause().stop().destroy();
            }
            // waitFor returns without failing when time runs out, so a shortfall shows up in the
            // printed requests and the assertion below.
            waitFor(() -> server.count("/v1/tracking") >= 2 && server.count("/notification/update-token") >= 1);
            for (PromoServer.Request request : server.requests())
                System.out.println("server: " + request);
            assertTrue(callbacks.toString(), callbacks.contains("onMoreGamesClosed") && callbacks.contains("onInterstitialClosed main_menu"));
        } finally {
            // The server is stopped even when the run fails.
            server.stop();
        }
    }

    private static Intent waitForStartedActivity() throws InterruptedException {
        Intent started = null;
        // Up to 1000 tries 20 ms apart, stopping at the first started intent, otherwise returning
        // null.
        for (int i = 0; i < 1000 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Thread.sleep(20);
        }
        return started;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Stops as soon as the condition holds or after 1000 tries, without failing.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
