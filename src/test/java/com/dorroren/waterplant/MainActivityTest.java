/*
 * Drives the game through its real views under Robolectric. Each test clears the statics and the
 * prefs singleton, seeds prefs where needed, launches MainActivity, presses mode buttons, taps
 * tile centres and reads the popups the game shows. Map hints set up nearly solved boards quickly,
 * and the main looper is idled so that posted work and the 1.5 s clear hold can run. The checks
 * cover titles, scores, coins, hints, failing, clearing, the last level, restarts and stored
 * colours.
 */
package com.dorroren.waterplant;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SPEC's jobs 1 to 11, played through MainActivity as Robolectric starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", instrumentedPackages = "com.dorroren.waterplant")
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private GameView gameView;

    /**
     * The game keeps its state in statics, which outlive a test's application.
     */
    @Before
    public void resetStatics() throws Exception {
        // The prefs singleton keeps the previous test's application, so it is cleared by
        // reflection and rebuilt on the next getInstance.
        Field instance = EncryptedPrefs.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // These match the fields' initial values in MainActivity. Tests also call this method
        // mid-test so that the next launch acts like a fresh process.
        MainActivity.gameMode = 0;
        MainActivity.currentLevel = 0;
        MainActivity.currentPlant = 0;
        MainActivity.touchCount = 0;
        MainActivity.touchEnabled = true;
        MainActivity.boxColorIndex = 1;
        Arrays.fill(MainActivity.modeCompleted, false);
        GameView.gameCreated = false;
        GameView.levelComplete = false;
        GameView.levelFailed = false;
        GameView.allComplete = false;
        GameView.hintMode = false;
        GameView.holdTimerStarted = false;
    }

    private static EncryptedPrefs prefs() {
        // Uses the same name as the activity, so values put here before launch are what onCreate
        // and startMode read.
        return EncryptedPrefs.getInstance(RuntimeEnvironment.getApplication(), MainActivity.PREFS_NAME);
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        gameView = (GameView) activity.findViewById(R.id.gameview);
        // Runs the work that onCreate posted, including the view-size update.
        idle(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void startMode(int mode) {
        activity.findViewById(mode == 1 ? R.id.btn_mode1 : mode == 2 ? R.id.btn_mode2 : R.id.btn_mode3).performClick();
        idle(0);
    }

    private int side() {
        // pipeList holds one Tile per cell of a square grid, so 25 tiles give a side of 5.
        return (int) Math.sqrt(gameView.pipeList.size());
    }

    private PlantLayout map() {
        return gameView.gameLogic;
    }

    private void touch(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent; the tests expect a tap to register from it alone.
        gameView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /**
     * Taps the tile's centre, then draws a frame as the screen would.
     */
    private void tap(int row, int col) {
        // Row-major: cell (1, 0) on a side of 4 is tile 4.
        Tile tile = gameView.pipeList.get(row * side() + col);
        touch((tile.left + tile.right) / 2f, (tile.top + tile.bottom) / 2f);
        frame();
    }

    private void frame() {
        // Each frame is drawn into a throwaway bitmap of the view's size.
        gameView.draw(new Canvas(Bitmap.createBitmap(gameView.getWidth(), gameView.getHeight(), Bitmap.Config.ARGB_8888)));
        idle(0);
    }

    /**
     * Sets every tile but the last one through the map's own hint, then taps the last one until
     * the level joins.
     */
    private void solveByTaps() {
        int last = 0;
        for (int i = 0; i < side() * side(); i++) {
            // Finds the last non-empty cell in row-major order.
            if (map().getCellType(i / side(), i % side()) != 99) {
                last = i;
            }
        }
        // The last tile gets no hint, so the level's join is found through a real tap.
        for (int i = 0; i < last; i++) {
            map().applyHint(i / side(), i % side());
        }
        // Hints leave the water stale, so it is recomputed before the taps.
        map().updateWaterFlow();
        // Four taps pass through every turn of the last tile, so one of them is its solved turn.
        for (int taps = 0; taps < 4 && !GameView.levelComplete; taps++) {
            tap(last / side(), last % side());
        }
        assertTrue(GameView.levelComplete);
    }

    /**
     * Solves the level and waits out the 1.5 s hold; returns the clear popup.
     */
    private PopupWindow clearLevel() {
        solveByTaps();
        // 1.7 s covers the 1.5 s hold with room to spare before the popup is looked for.
        idle(1700);
        return shownPopupWith(R.id.btn_nor_clear_next);
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * A popup is told apart by a view id that its content holds.
     */
    private static PopupWindow shownPopupWith(int viewId) {
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        assertTrue(popup.getContentView().findViewById(viewId) != null);
        return popup;
    }

    private static void click(PopupWindow popup, int viewId) {
        popup.getContentView().findViewById(viewId).performClick();
        idle(0);
    }

    private static String text(PopupWindow popup, int viewId) {
        return ((TextView) popup.getContentView().findViewById(viewId)).getText().toString();
    }

    private String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private boolean menuShown() {
        return activity.findViewById(R.id.layout_menu).getVisibility() == View.VISIBLE;
    }

    @Test
    public void startOpensOnTheMenuOverTheGameView() {
        launch();
        assertTrue(menuShown());
        assertEquals("Mode 1", text(R.id.btn_mode1));
        assertEquals("Coins 0", text(R.id.tv_coins));
        // No game is built until a mode is chosen, yet the view already has its laid-out width.
        assertFalse(GameView.gameCreated);
        assertTrue(gameView.getWidth() > 0);
    }

    @Test
    public void eachModeStartsItsSavedLevelScrambledWithTitleScoreAndCoins() {
        // Seeds mode 3 at pack 2, level 4 before launch; modes 1 and 2 start at their defaults.
        prefs().putInt("pack_3", 2);
        prefs().putInt("level_3", 4);
        launch();
        Class<?>[] maps = {WaterPipeMap.class, LevelData.class, PlantLevelMap.class};
        // Grid sides from getNumCol: mode 1 pack 1 is 4, mode 2 pack 1 is 4 and mode 3 pack 2 is
        // 5.
        int[] sides = {4, 4, 5};
        for (int mode = 1; mode <= 3; mode++) {
            startMode(mode);
            assertFalse(menuShown());
            assertTrue(GameView.gameCreated);
            assertSame(maps[mode - 1], map().getClass());
            assertEquals(sides[mode - 1] * sides[mode - 1], gameView.pipeList.size());
            assertEquals(mode == 3 ? "Mode 3, pack 2, level 4" : "Mode " + mode + ", pack 1, level 1", text(R.id.tv_level_title));
            // A fresh level starts at 0 touches and a score of 200.
            assertEquals("Touches 0, score 200", text(R.id.tv_score));
            assertEquals("Coins 0", text(R.id.tv_coins));

            // The first tile always takes one to three turns.
            int first = 0;
            while (map().getCellType(first / side(), first % side()) == 99) {
                first++;
            }
            // The hint must change the angle even for a pipe A turned twice, whose openings match
            // the solved turn but whose angle is 180 degrees off.
            int scrambled = map().getRotation(first / side(), first % side());
            map().applyHint(first / side(), first % side());
            assertNotEquals(scrambled, map().getRotation(first / side(), first % side()));

            // Back in a running game returns to the menu, ready for the next mode.
            activity.onBackPressed();
            assertTrue(menuShown());
        }
    }

    @Test
    public void aTapTurnsTheTileRecomputesWaterAndCounts() {
        launch();
        startMode(1);
        // Pack 1 level 1: a tank at (1,0) opening down in its solved turn onto the pipe B below.
        map().applyHint(2, 0);
        // With the pipe below set, only the tank's turn decides whether (2,0) gets water.
        int rotation = map().getRotation(1, 0);
        tap(1, 0);
        // One tap adds 90 degrees and wraps, so 270 becomes 0.
        assertEquals((rotation + 90) % 360, map().getRotation(1, 0));
        assertEquals(1, MainActivity.touchCount);
        assertEquals("Touches 1, score " + gameView.getCurrnetTouchScore(), text(R.id.tv_score));
        // The tank opens down at 180, so water reaches (2,0); one more tap, to 270, cuts it off.
        while (map().getRotation(1, 0) != 180) {
            tap(1, 0);
        }
        assertTrue(map().isWatered(2, 0));
        tap(1, 0);
        assertFalse(map().isWatered(2, 0));

        int touches = MainActivity.touchCount;
        // Touches that turn nothing, here at cell (0,0) and at pixel (1,1), must leave both the
        // angle and the count alone.
        tap(0, 0);
        touch(1, 1);
        assertEquals(0, map().getRotation(0, 0));
        assertEquals(touches, MainActivity.touchCount);
    }

    @Test
    public void aClearedLevelShowsItsScoresAndNextGoesOnToTheNextPack() {
        // Seeds mode 2 at the default pack 1 and at level 3, the pack's last level, so Next must
        // cross into pack 2.
        prefs().putInt("level_2", 3);
        launch();
        startMode(2);
        PopupWindow popup = clearLevel();
        int score = gameView.getCurrnetTouchScore();
        assertEquals("Mode 2, pack 1, level 3\nLevel clear!", text(popup, R.id.tv_popup_clear_title));
        // With no earlier best, the first score is new: it is marked as such and stored, and the
        // clear earns one coin.
        assertEquals("Best score 0", text(popup, R.id.tv_popup_best_score));
        assertEquals("Score " + score, text(popup, R.id.tv_popup_current_score));
        assertEquals(View.VISIBLE, popup.getContentView().findViewById(R.id.tv_popup_clearlevel_newscore).getVisibility());
        assertEquals(score, activity.getBestScore(2, 1, 3));
        assertEquals("Coins 1", text(R.id.tv_coins));

        click(popup, R.id.btn_nor_clear_next);
        assertFalse(popup.isShowing());
        assertEquals(2, MainActivity.currentLevel);
        assertEquals(1, MainActivity.currentPlant);
        // Pack 2 of mode 2 has a side of 5, so it has 25 tiles.
        assertEquals(25, gameView.pipeList.size());
        assertEquals("Mode 2, pack 2, level 1", text(R.id.tv_level_title));
        assertTrue(gameView.canInteract());
    }

    @Test
    public void retryReplaysTheClearedLevelAndBackToMenuLeavesTheNextOneWaiting() {
        launch();
        startMode(1);
        // Retry stays on level 1 and starts it over with no touches.
        click(clearLevel(), R.id.btn_nor_clear_retry);
        assertEquals(1, MainActivity.currentPlant);
        assertFalse(GameView.levelComplete);
        assertEquals(0, MainActivity.touchCount);

        PopupWindow popup = clearLevel();
        assertEquals(View.GONE, popup.getContentView().findViewById(R.id.tv_popup_clearlevel_newscore).getVisibility());
        // Back to menu after a clear still moves on to level 2 and saves it under level_1.
        click(popup, R.id.btn_nor_clear_backmenu);
        assertFalse(popup.isShowing());
        assertTrue(menuShown());
        assertEquals(2, MainActivity.currentPlant);
        assertEquals(2, prefs().getInt("level_1", 0));
    }

    /**
     * Pack 1 level 1 cannot join while its pipe B at (2,0), always scrambled, stays untouched:
     * taps on the tank only waste the score down to 0.
     */
    private PopupWindow failLevel() {
        for (int taps = 0; taps < 100 && !GameView.levelFailed; taps++) {
            tap(1, 0);
        }
        assertEquals(0, gameView.getCurrnetTouchScore());
        return shownPopupWith(R.id.btn_nor_fail_retry);
    }

    @Test
    public void aScoreOfZeroFailsTheLevelAndRetryOrBackToMenuFollow() {
        launch();
        startMode(1);
        PopupWindow popup = failLevel();
        // A failed level sends command 2, which disables the hint button; retry sends 1, which
        // enables it again.
        assertFalse(activity.findViewById(R.id.btn_hint).isEnabled());

        click(popup, R.id.btn_nor_fail_retry);
        assertFalse(popup.isShowing());
        assertFalse(GameView.levelFailed);
        assertEquals(0, MainActivity.touchCount);
        assertTrue(activity.findViewById(R.id.btn_hint).isEnabled());
        assertEquals(1, MainActivity.currentPlant);

        click(failLevel(), R.id.btn_nor_fail_backmenu);
        assertTrue(menuShown());
        assertFalse(latestPopup().isShowing());
    }

    private void buyHint() {
        activity.findViewById(R.id.btn_hint).performClick();
        // Opens the hint popup and pays with a coin; at least one coin is needed for hint mode to
        // start.
        click(shownPopupWith(R.id.btnHintByStar), R.id.btnHintByStar);
    }

    @Test
    public void aHintSpendsACoinAndSetsTheNextPipeTouched() {
        launch();
        startMode(1);
        activity.findViewById(R.id.btn_hint).performClick();
        PopupWindow popup = shownPopupWith(R.id.btnHintByStar);
        click(popup, R.id.btnHintByStar);
        // With no coins, the purchase only shows a toast and hint mode stays off.
        assertEquals("No coins left.", ShadowToast.getTextOfLatestToast());
        assertFalse(GameView.hintMode);
        // The ad option only shows its toast and closes the popup.
        click(popup, R.id.btnHintByAd);
        assertEquals("HINT BY AD", ShadowToast.getTextOfLatestToast());
        assertFalse(popup.isShowing());

        prefs().putInt("coins", 1);
        buyHint();
        assertEquals("Touch one pipe to set it right.", ShadowToast.getTextOfLatestToast());
        assertFalse(latestPopup().isShowing());
        assertEquals("Coins 0", text(R.id.tv_coins));
        assertTrue(GameView.hintMode);
        // Tapping the tank in hint mode ends the mode without a hint, and the coin stays spent.
        tap(1, 0);
        assertEquals("Touch a pipe.", ShadowToast.getTextOfLatestToast());
        assertFalse(GameView.hintMode);

        // Pipe B at (2,0) joins up and right in its solved turn, 0 degrees.
        prefs().putInt("coins", 2);
        buyHint();
        tap(2, 0);
        assertEquals("Hint applied.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, map().getRotation(2, 0));
        // A hint does not count as a touch.
        assertEquals(0, MainActivity.touchCount);

        buyHint();
        // A second hint on the same pipe is refused; coins were seeded to 2 so that both purchases
        // could be made.
        tap(2, 0);
        assertEquals("A hint was already used on this pipe.", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btn_hint).performClick();
        // The close button dismisses the hint popup without buying anything.
        click(latestPopup(), R.id.btnHintClose);
        assertFalse(latestPopup().isShowing());
    }

    @Test
    public void aHintedTileTurnsOnlyAfterYes() {
        prefs().putInt("coins", 1);
        launch();
        startMode(1);
        buyHint();
        // The hint sets (2,0) to its solved angle, 0.
        tap(2, 0);

        // Tapping a hinted tile asks first, and No leaves its angle as it was.
        tap(2, 0);
        PopupWindow popup = shownPopupWith(R.id.btn_ignore_yes);
        click(popup, R.id.btn_ignore_no);
        assertFalse(popup.isShowing());
        assertEquals(0, map().getRotation(2, 0));

        // The same popup object is answered Yes this time, and the tile turns once.
        tap(2, 0);
        click(popup, R.id.btn_ignore_yes);
        assertFalse(popup.isShowing());
        assertEquals(90, map().getRotation(2, 0));
        // After Yes, the tile turns freely with no further question.
        tap(2, 0);
        assertFalse(popup.isShowing());
        assertEquals(180, map().getRotation(2, 0));
    }

    @Test
    public void theModesLastLevelShowsAllCompleteWhoseButtonResetsTheMode() throws Exception {
        // Seeds the last level of mode 2, pack 2 of 2 and level 3 of 3, so Next finds no further
        // level.
        prefs().putInt("pack_2", 2);
        prefs().putInt("level_2", 3);
        launch();
        startMode(2);
        click(clearLevel(), R.id.btn_nor_clear_next);
        PopupWindow popup = shownPopupWith(R.id.btn_ac_btm);
        assertTrue(GameView.allComplete);
        // With allComplete set, the hint button stays off.
        assertFalse(activity.findViewById(R.id.btn_hint).isEnabled());

        click(popup, R.id.btn_ac_btm);
        assertFalse(popup.isShowing());
        assertTrue(menuShown());
        assertEquals("Mode 2 (completed)", text(R.id.btn_mode2));
        assertEquals("Mode 1", text(R.id.btn_mode1));

        // Clearing the statics and the prefs singleton and launching again acts as a restart: the
        // completed mark is read back, and the mode starts over at pack 1, level 1.
        resetStatics();
        launch();
        assertEquals("Mode 2 (completed)", text(R.id.btn_mode2));
        startMode(2);
        assertEquals("Mode 2, pack 1, level 1", text(R.id.tv_level_title));
    }

    @Test
    public void progressBestScoresAndCoinsSurviveARestartEncrypted() throws Exception {
        launch();
        startMode(1);
        click(clearLevel(), R.id.btn_nor_clear_backmenu);
        int best = activity.getBestScore(1, 1, 1);
        assertTrue(best > 0);

        // After the restart, the coin, the best score and the saved level 2 are read back.
        resetStatics();
        launch();
        assertEquals("Coins 1", text(R.id.tv_coins));
        assertEquals(best, activity.getBestScore(1, 1, 1));
        startMode(1);
        assertEquals("Mode 1, pack 1, level 2", text(R.id.tv_level_title));

        // Reads the raw SharedPreferences file of the same name directly: no key may contain a
        // plain key name, and no value may be a bare number or boolean.
        Map<String, ?> stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).getAll();
        assertFalse(stored.isEmpty());
        for (Map.Entry<String, ?> entry : stored.entrySet()) {
            assertFalse(entry.getKey(), entry.getKey().matches(".*(coins|level_|pack_|best_|completed_).*"));
            assertFalse(entry.getValue().toString(), entry.getValue().toString().matches("\\d+|true|false"));
        }
    }

    @Test
    public void theColourStepsAreAppliedAndStored() throws Exception {
        launch();
        // One press on each button moves both colours from 1 to 2, and the tile paint follows at
        // once.
        activity.findViewById(R.id.btn_bg_color).performClick();
        activity.findViewById(R.id.btn_box_color).performClick();
        assertEquals(2, activity.bgColorType);
        assertEquals(activity.getColor(R.color.gameview_box_color_2), Tile.fillPaint.getColor());
        assertEquals("Tile colour 2", text(R.id.btn_box_color));

        resetStatics();
        launch();
        assertEquals(2, activity.bgColorType);
        assertEquals(2, MainActivity.boxColorIndex);
        // Three presses go 2, 3, 4 and back to 1, showing the step wrapping.
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.btn_bg_color).performClick();
        }
        assertEquals(1, activity.bgColorType);
        assertEquals("Background colour 1", text(R.id.btn_bg_color));
    }

    @Test
    public void backShowsTheMenuInAGameCutsTheClearHoldShortAndLeavesFromTheMenu() {
        launch();
        // The cut-short hold counts 1.5 s from time 0; Robolectric's clock starts near 0.
        idle(2000);
        startMode(1);
        solveByTaps();
        idle(200);
        // 200 ms into the 1.5 s hold, the timer is still running, so Back cuts the hold short
        // instead of leaving the game.
        assertTrue(GameView.holdTimerStarted);
        activity.onBackPressed();
        idle(100);
        // The clear popup comes up at once, and the menu stays hidden.
        PopupWindow popup = shownPopupWith(R.id.btn_nor_clear_next);
        assertFalse(menuShown());

        click(popup, R.id.btn_nor_clear_next);
        // After Next, a plain Back shows the menu; Back on the menu finishes the activity.
        activity.onBackPressed();
        assertTrue(menuShown());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Once the activity is gone, the background scroll no longer reposts itself.
        controller.pause().stop().destroy();
        idle(0);
        // Zero means that no task is left queued on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
