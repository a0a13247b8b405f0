/*
 * Tests the interstitial part of the SDK under Robolectric, with the game, listener and recording
 * server set up by SdkTestSupport. connect lists three locations and, with auto caching on, waits
 * until main_menu and level_end report ready; shop is listed but never cached. show asserts that
 * showInterstitial returned true and started InterstitialActivity with the location as its
 * "locationKey" extra, then builds that activity from the same intent, because Robolectric only
 * records started activities. readyAgain waits for a second ready callback for a location, which
 * shows it was cached again after being shown. After each test, eventsSent waits for the event
 * thread to end.
 */
package com.briviria.apcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.briviria.apcp.Interstitial.InterstitialActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.droidsonroids.gif.GifDrawable;

public class InterstitialTest extends SdkTestSupport {
    @Test
    public void onlyTheSpecialLocationsOfTheListAreCachedAndShown() {
        connect(true);
        // Both hold because connect already waited for their ready callbacks.
        assertTrue(APCPromo.isInterstitialReady("main_menu") && APCPromo.isInterstitialReady("level_end"));
        // shop is in the list but was never cached, so it cannot be shown.
        assertFalse(APCPromo.showInterstitial("shop"));
        // A location outside the list is refused in the same way.
        assertFalse(APCPromo.showInterstitial("nowhere"));
        // Exactly two interstitial requests means shop was never fetched and neither refused show
        // fetched anything.
        assertEquals(2, server.count("/v1/interstitial"));
    }

    @Test
    public void mainMenuShowsItsGifScaledToTheScreenAndAClickOpensItsDeepLink() throws Exception {
        connect(true);
        InterstitialActivity activity = show("main_menu").get();
        // Portrait, wider than 9:16: the frame's design height (960) fills the screen's.
        float scale = activity.getResources().getDisplayMetrics().heightPixels / 960f;
        // assertSize truncates, so with a 1920-pixel-high screen the scale is 2 and the frame must
        // be exactly 1080 by 1920, the content 960 by 1440 and the close button 128 by 128.
        assertSize(activity.findViewById(R.id.FrameImg), 540 * scale, 960 * scale);
        assertSize(activity.findViewById(R.id.ContentGifImg), 480 * scale, 720 * scale);
        assertSize(activity.findViewById(R.id.CloseButtonImage), 64 * scale, 64 * scale);
        View content = activity.findViewById(R.id.ContentGifImg);
        assertTrue(((ImageView) content).getDrawable() instanceof GifDrawable);
        // request waits up to 20 seconds for a tracking request carrying this game and
        // interstitial id.
        request("/v1/tracking", "\"event\":\"view\",\"gameId\":\"" + GAME_ID + "\",\"interstitialId\":\"int-main-1\"");

        // The click goes to the content image, not to the frame around it.
        content.performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("starracer://promo/main", opened.getDataString());
        request("/v1/tracking", "\"event\":\"click\",\"gameId\":\"" + GAME_ID + "\",\"interstitialId\":\"int-main-1\"");
        // Opening the deep link also finishes the interstitial.
        assertTrue(activity.isFinishing());
        // After the show, main_menu is fetched again and reports ready a second time.
        readyAgain("main_menu");
    }

    @Test
    public void theCloseButtonSlidesItOutAndItIsCachedAgain() throws Exception {
        connect(true);
        ActivityController<InterstitialActivity> screen = show("main_menu");
        screen.get().findViewById(R.id.CloseButton).performClick();
        // Advances the main looper 600 ms so the slide-out animation ends before finishing is
        // checked.
        idleFor(600);
        assertTrue(screen.get().isFinishing());
        assertTrue(listener.has("onInterstitialClosed:main_menu"));
        readyAgain("main_menu");
        // One request from the first caching and one from the recaching after the close.
        assertEquals(2, server.requests().stream()
                .filter(r -> r.path.endsWith("/v1/interstitial") && r.body.contains("\"location\":\"main_menu\"")).count());
        assertTrue(APCPromo.isInterstitialReady("main_menu"));
        // Closing starts no activity, unlike a click on the content.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Runs the rest of the lifecycle so the activity is destroyed before the test ends.
        screen.pause().stop().destroy();
    }

    @Test
    public void levelEndShowsItsLandscapeGifAndTurnsToItsPortraitPngAsAStillBitmap() {
        connect(true);
        // Set before show so the activity is created in landscape.
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<InterstitialActivity> screen = show("level_end");
        ImageView content = screen.get().findViewById(R.id.ContentGifImg);
        assertTrue(content.getDrawable() instanceof GifDrawable);
        RuntimeEnvironment.setQualifiers("+port");
        // The same ImageView is read afterwards, so the portrait image must replace the drawable
        // in that view.
        screen.configurationChange();
        Drawable still = content.getDrawable();
        assertFalse(still instanceof GifDrawable);
        // The cast throws if the still image is any other kind of Drawable.
        assertNotNull(((BitmapDrawable) still).getBitmap());
    }

    @Test
    public void aSpecialLocationNotCachedYetIsNotShown() {
        // Without auto caching nothing is fetched when the game connects.
        connect(false);
        waitForThread("APCPInitializeThread"); // the locations are set up after onInitDone
        assertFalse(APCPromo.showInterstitial("main_menu"));
        // Caches only main_menu, so level_end stays not ready.
        APCPromo.cacheInterstitial("main_menu");
        waitUntil(() -> listener.has("onInterstitialCachedReady:main_menu"), "main_menu ready");
        assertTrue(APCPromo.isInterstitialReady("main_menu"));
        assertFalse(APCPromo.isInterstitialReady("level_end"));
    }

    @After
    public void eventsSent() {
        waitForThread("OperationThread");
    }

    /** Three locations, two of them special; More Games off, so no other work is left running. */
    private void connect(boolean autoCache) {
        APCPromo.setAutoCacheMoreGame(false);
        APCPromo.setAutoCacheInterstitial(autoCache);
        APCPromo.setInterstitialLocationList(new String[]{"main_menu", "level_end", "shop"});
        connectGame();
        // The ready callbacks come only when auto caching is on.
        if (autoCache)
            waitUntil(() -> listener.has("onInterstitialCachedReady:main_menu")
                    && listener.has("onInterstitialCachedReady:level_end"), "both special locations ready");
    }

    private ActivityController<InterstitialActivity> show(String location) {
        assertTrue(APCPromo.showInterstitial(location));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InterstitialActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(location, intent.getStringExtra("locationKey"));
        // setup runs create, start and resume.
        return Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
    }

    private void readyAgain(String location) {
        // Counts exact matches in the recorded calls, so 2 means the first caching plus one more.
        waitUntil(() -> listener.calls.stream().filter(("onInterstitialCachedReady:" + location)::equals).count() == 2,
                location + " ready again");
    }

    private static void assertSize(View view, float width, float height) {
        // Layout params are ints, so the expected float sizes are truncated the same way.
        assertEquals((int) width, view.getLayoutParams().width);
        assertEquals((int) height, view.getLayoutParams().height);
    }
}
