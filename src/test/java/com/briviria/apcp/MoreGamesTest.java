/*
 * Tests the More Games screen: caching the game list and its images, showing it, opening a clicked
 * game, closing, rotation and a second run. connectAndCache connects and waits for
 * onMoreGamesCachedReady. show checks showMoreGames, waits for the view tracking event and builds
 * MoreGamesActivity from the intent the SDK started. showsTheGames then waits until each cell has
 * its name and banner. NAMES has to match the count and order of games in the server's default
 * content. The listener's calls are cleared at some points, so later assertions see only the
 * callbacks that follow.
 */
package com.briviria.apcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.briviria.apcp.MoreGames.MoreGamesActivity;
import com.briviria.apcp.MoreGames.MoreGamesManager;
import com.briviria.apcp.properties.ClientProperties;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.Arrays;

public class MoreGamesTest extends SdkTestSupport {
    /**
     * Grid order; index 1 is the game whose deep link and target id g1002 are checked.
     */
    private static final String[] NAMES = {"Star Racer", "Puzzle Garden", "Castle Keep"};

    @Test
    public void showMoreGamesShowsTheGamesOpensAClickedOneAndCachesAgainWhenClosed() throws Exception {
        connectAndCache();
        ActivityController<MoreGamesActivity> screen = show();
        MoreGamesActivity activity = screen.get();
        GridView grid = showsTheGames(activity);
        // bitmap throws if the view holds no BitmapDrawable, so this checks that the header and
        // close images were decoded.
        assertNotNull(bitmap(activity.findViewById(R.id.briviria_logo)));
        assertNotNull(bitmap(activity.findViewById(R.id.CloseButton)));

        // Clicks position 1 with id 0, the second game.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        Intent opened = app().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("puzzlegarden://open", opened.getDataString());
        // The click event names the clicked game as targetGameId.
        request("/v1/tracking", "\"event\":\"click\",\"gameId\":\"" + GAME_ID + "\",\"targetGameId\":\"g1002\"");

        activity.findViewById(R.id.CloseButton).performClick();
        idleFor(600); // the slide-out
        assertTrue(activity.isFinishing());
        // Cleared so the list holds only the callbacks from destruction on.
        listener.calls.clear();
        screen.pause().stop().destroy();
        idle();
        // An exact list: the close comes first, then the recaching's ready, and nothing else.
        assertEquals(Arrays.asList("onMoreGamesClosed", "onMoreGamesCachedReady"), listener.calls);
    }

    @Test
    public void aGameWhoseDeepLinkCannotOpenOpensItsStorePageOrElseItsWebPage() throws Exception {
        connectAndCache();
        app().checkActivities(true); // only what is registered below can be opened
        // Deep links are not registered, so they cannot open and the fallbacks are used.
        resolvable("market://details?id=com.example.puzzlegarden");
        resolvable("https://www.example.com/castlekeep");
        GridView grid = showsTheGames(show().get());
        // The third game has no store page registered, so it falls through to its web page.
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        assertEquals("https://www.example.com/castlekeep", app().getNextStartedActivity().getDataString());
        // The second game's store page is registered, so it opens before its web page is tried.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        assertEquals("market://details?id=com.example.puzzlegarden", app().getNextStartedActivity().getDataString());
        // Events go out in order: one for the web page would come before the store's.
        request("/v1/tracking", "\"targetGameId\":\"g1002\"");
        // Once g1002's event has arrived, any event for g1003 would already be listed.
        assertFalse(server.requests().toString().contains("\"targetGameId\":\"g1003\""));
    }

    @Test
    public void theScreenTurnsWithAHeaderItCannotDecodeAndWithoutTheGameActivity() throws Exception {
        connectAndCache();
        // With invalid data refused, the three bytes written below decode to no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Overwrites the cached landscape header file that the screen reads after turning.
        Files.write(new File(MoreGamesManager.getInstance().getGameData().gameTheme.getHeaderLPath()).toPath(), new byte[]{1, 2, 3});
        ActivityController<MoreGamesActivity> screen = show();
        setStatic(ClientProperties.class, "_activity", new WeakReference<Activity>(null)); // the game's activity is gone
        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange();
        assertNull(bitmap(screen.get().findViewById(R.id.briviria_logo))); // turned to the landscape header
        // The screen stays open despite the undecodable header and the missing game activity.
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void showMoreGamesBeforeTheDataIsReadyReturnsFalseAndCachesIt() {
        // Nothing is cached at connect, so the data is not ready yet.
        APCPromo.setAutoCacheMoreGame(false);
        connectGame();
        assertFalse(APCPromo.isMoreGameReady());
        // Returns false and starts no screen, but makes the SDK cache the data, as the wait below
        // shows.
        assertFalse(APCPromo.showMoreGames());
        assertNull(app().getNextStartedActivity());
        waitUntil(() -> listener.has("onMoreGamesCachedReady"), "onMoreGamesCachedReady");
        assertTrue(APCPromo.isMoreGameReady());
    }

    @Test
    public void aSecondRunFindsTheImagesAlreadyKept() throws Exception {
        connectAndCache();
        // Three image downloads on the first run.
        assertEquals(3, images());
        waitForThread("APCPInitializeThread"); // else connect would not start a new init
        resetSdk(); // a new run of the game, with the same app files
        listener.calls.clear();
        connectAndCache();
        // resetSdk cleared the server's requests, so this counts only the second run; the game
        // list is still fetched.
        assertEquals(1, server.count("/v1/moregame"));
        // No image is downloaded again; the files from the first run are used.
        assertEquals(0, images());
    }

    @After
    public void eventsSent() {
        waitForThread("OperationThread");
    }

    private void connectAndCache() {
        connectGame();
        waitUntil(() -> listener.has("onMoreGamesCachedReady"), "onMoreGamesCachedReady");
    }

    /** showMoreGames as a game calls it, then the screen started from the intent it asked for. */
    private ActivityController<MoreGamesActivity> show() throws Exception {
        assertTrue(APCPromo.isMoreGameReady());
        assertTrue(APCPromo.showMoreGames());
        // The view event is sent when showMoreGames is called, before the screen is built.
        request("/v1/tracking", "\"type\":\"moregame\",\"event\":\"view\",\"gameId\":\"" + GAME_ID + "\"");
        Intent intent = app().getNextStartedActivity();
        assertEquals(MoreGamesActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MoreGamesActivity.class, intent).setup();
    }

    /** One cell per game, with its name and, once downloaded, its banner. */
    private static GridView showsTheGames(MoreGamesActivity activity) {
        GridView grid = activity.findViewById(R.id.gridView);
        // Lets the grid lay out its cells before they are counted.
        idle();
        assertEquals(NAMES.length, grid.getChildCount());
        for (int i = 0; i < NAMES.length; i++) {
            View cell = grid.getChildAt(i);
            assertEquals(NAMES[i], ((TextView) cell.findViewById(R.id.game_name)).getText().toString());
            ImageView banner = cell.findViewById(R.id.game_banner);
            // Banners load in the background; waitUntil idles the main looper between checks.
            waitUntil(() -> banner.getDrawable() != null, "banner of " + NAMES[i]);
            assertNotNull(bitmap(banner));
        }
        return grid;
    }

    private static Object bitmap(View view) {
        // Throws ClassCastException for a non-bitmap drawable and NullPointerException when the
        // view has no drawable.
        return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
    }

    private static void resolvable(String url) {
        // With checkActivities on, only intents that have a ResolveInfo like this one can be
        // started.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.viewer";
        info.activityInfo.name = "Viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    /** Image downloads (server.count matches path ends). */
    private static long images() {
        // Matches a path prefix, since server.count only matches path ends.
        return server.requests().stream().filter(r -> r.path.startsWith("/v1/images/")).count();
    }

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }
}
