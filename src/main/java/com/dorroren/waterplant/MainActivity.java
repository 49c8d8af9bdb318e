/*
 * Runs the app's single screen. onCreate loads the saved colours and completed marks, wires the
 * buttons and shows the menu; a mode button then reads that mode's saved pack and level and asks
 * GameView to build the game. GameView calls back into it as levels clear, fail or end and as
 * hints are bought, and those callbacks update the bar and write progress, best scores and coins
 * to prefs. Pause and resume are handed on to GameView, and each colour button steps through four
 * values and redraws the view.
 */
package com.dorroren.waterplant;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Host of the game: the menu over the game view, the bar with title, score, coins and hint, and
 * the progress, scores, coins and colours kept in EncryptedPrefs. The level state that GameView
 * and Tile read lives in the statics below; levels and plants count from 1, and currentLevel is
 * the pack.
 */
public class MainActivity extends Activity {

    static final String PREFS_NAME = "waterplant";
    /**
     * Stored with the mode appended: pack_2 holds currentLevel of mode 2, and level_2 holds its
     * currentPlant.
     */
    static final String KEY_PACK = "pack_";
    static final String KEY_LEVEL = "level_";
    static final String KEY_BEST = "best_";
    static final String KEY_COINS = "coins";
    static final String KEY_COMPLETED = "completed_";
    static final String KEY_BG_COLOR = "bg_color";
    static final String KEY_BOX_COLOR = "box_color";

    /**
     * 0 until a mode is started, then 1 to 3. Minus one, it indexes packRows, packColumns and
     * modeCompleted.
     */
    static int gameMode = 0;
    static int currentLevel = 0;
    static int currentPlant = 0;
    static int touchCount = 0;
    static boolean touchEnabled = true;
    static int boxColorIndex = 1;
    /**
     * Indexed by mode minus one and filled from completed_1 to completed_3 at start.
     */
    static boolean[] modeCompleted = new boolean[3];

    /**
     * True while a game shows; false on the menu.
     */
    boolean gameRunning = false;
    /**
     * Background colour step, 1 to 4, saved under bg_color.
     */
    int bgColorType = 1;

    private EncryptedPrefs prefs;
    private GameView gameView;
    private View menuView;
    private Button[] modeButtons;
    private Button bgColorButton;
    private Button boxColorButton;
    private Button hintButton;
    private TextView titleView;
    private TextView scoreView;
    private TextView coinsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Both colours default to step 1 on the first start.
        prefs = EncryptedPrefs.getInstance(this, PREFS_NAME);
        bgColorType = prefs.getInt(KEY_BG_COLOR, 1);
        boxColorIndex = prefs.getInt(KEY_BOX_COLOR, 1);
        for (int i = 0; i < modeCompleted.length; i++) {
            modeCompleted[i] = prefs.getBoolean(KEY_COMPLETED + (i + 1), false);
        }

        gameView = (GameView) findViewById(R.id.gameview);
        menuView = findViewById(R.id.layout_menu);
        titleView = (TextView) findViewById(R.id.tv_level_title);
        scoreView = (TextView) findViewById(R.id.tv_score);
        coinsView = (TextView) findViewById(R.id.tv_coins);
        hintButton = (Button) findViewById(R.id.btn_hint);
        bgColorButton = (Button) findViewById(R.id.btn_bg_color);
        boxColorButton = (Button) findViewById(R.id.btn_box_color);
        modeButtons = new Button[]{(Button) findViewById(R.id.btn_mode1),
                (Button) findViewById(R.id.btn_mode2), (Button) findViewById(R.id.btn_mode3)};

        for (int i = 0; i < modeButtons.length; i++) {
            // A fresh final per pass lets each listener start its own mode, 1 to 3.
            final int mode = i + 1;
            modeButtons[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    startMode(mode);
                }
            });
        }

        bgColorButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Steps 1, 2, 3, 4 and back to 1, because 4 % 4 + 1 = 1.
                bgColorType = bgColorType % 4 + 1;
                prefs.putInt(KEY_BG_COLOR, bgColorType);
                updateColorButtons();
                gameView.refreshView();
            }
        });

        boxColorButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                boxColorIndex = boxColorIndex % 4 + 1;
                prefs.putInt(KEY_BOX_COLOR, boxColorIndex);
                // Tile's paint takes the new colour before the redraw below.
                Tile.setBoxColor(MainActivity.this, boxColorIndex);
                updateColorButtons();
                gameView.refreshView();
            }
        });

        hintButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                gameView.showHintPopup();
            }
        });

        // The view has its size only after the first layout pass, which runs before posted work.
        gameView.post(new Runnable() {
            public void run() {
                gameView.updateViewSize();
            }
        });

        // The menu shows first; no game exists until a mode button is pressed.
        updateColorButtons();
        showMenu();
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        gameView.pauseGame();
    }

    @Override
    protected void onResume() {
        super.onResume();
        gameView.resumeGame();
    }

    /**
     * On the menu, leaves the app. While the clear hold runs, cuts it short; in a game, shows the
     * menu with the game waiting behind it.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        if (!gameRunning) {
            super.onBackPressed();
        } else if (GameView.holdTimerStarted) {
            gameView.stopHoldTimerOnBack();
        } else {
            showMenu();
        }
    }

    /**
     * Starts the mode at its saved pack and level, the first ones the first time.
     */
    private void startMode(int mode) {
        gameMode = mode;
        // Defaults of 1 give pack 1, level 1 to a mode never played.
        currentLevel = prefs.getInt(KEY_PACK + mode, 1);
        currentPlant = prefs.getInt(KEY_LEVEL + mode, 1);

        menuView.setVisibility(View.GONE);
        // Set before createGame so that onBackPressed treats the screen as a game from here on.
        gameRunning = true;

        GameView.gameCreated = gameView.createGame();
        refreshLevelInfo();
        updateScoreView();
    }

    public void showMenu() {
        gameRunning = false;
        for (int i = 0; i < modeButtons.length; i++) {
            // Labels are rebuilt each time so that a mode completed in play shows its mark.
            modeButtons[i].setText(getString(modeCompleted[i] ? R.string.menu_mode_completed : R.string.menu_mode, i + 1));
        }
        menuView.setVisibility(View.VISIBLE);
    }

    private void updateColorButtons() {
        bgColorButton.setText(getString(R.string.menu_bg_color, bgColorType));
        boxColorButton.setText(getString(R.string.menu_box_color, boxColorIndex));
    }

    /**
     * Re-reads the coins and updates the bar.
     */
    public void refresh() {
        coinsView.setText(getString(R.string.coins_format, prefs.getInt(KEY_COINS, 0)));
        updateScoreView();
    }

    /**
     * 1 fail reset, 2 failed, 10 playable tile touched, 100 all joined: the hint button works
     * only while the level is in play.
     */
    public void onGameEvent(int command) {
        Logger.logWithTag("MainActivity", "onGameEvent() command:" + command);
        // Commands 1 and 10 enable the button; 2, 100 and any other value disable it.
        hintButton.setEnabled(command == 1 || command == 10);
    }

    public void onHintApplied() {
        refresh();
    }

    public void updateScoreView() {
        scoreView.setText(getString(R.string.score_format, touchCount, gameView.getCurrnetTouchScore()));
    }

    /**
     * Called whenever a level was built or the mode ended: the title follows the level, and the
     * hint button works again unless the mode is complete.
     */
    public void refreshLevelInfo() {
        titleView.setText(getLevelTitle());
        hintButton.setEnabled(!GameView.allComplete);
    }

    public String getLevelTitle() {
        return getString(R.string.level_title, gameMode, currentLevel, currentPlant);
    }

    public int getBestScore(int mode, int level, int plant) {
        return prefs.getInt(bestScoreKey(mode, level, plant), 0);
    }

    private static String bestScoreKey(int mode, int level, int plant) {
        // Example: mode 2, pack 1, level 3 is stored under best_2_1_3.
        return KEY_BEST + mode + "_" + level + "_" + plant;
    }

    /**
     * Keeps the higher best score and earns one coin.
     */
    public void onLevelCleared() {
        int score = gameView.getCurrnetTouchScore();
        // Only a strictly higher score is stored, so an equal score leaves the best as it is and a
        // score of 0 is never stored.
        if (score > getBestScore(gameMode, currentLevel, currentPlant)) {
            prefs.putInt(bestScoreKey(gameMode, currentLevel, currentPlant), score);
        }
        // Every clear pays a coin, replays included.
        prefs.putInt(KEY_COINS, prefs.getInt(KEY_COINS, 0) + 1);
        refresh();
    }

    /**
     * Steps to the next level of the pack, then to the first level of the next pack, and saves
     * it. False, with nothing changed, after the mode's last level.
     */
    public boolean moveToNextLevel() {
        int modeIndex = gameMode - 1;
        // Example for mode 2, with three levels in each of two packs: pack 1 level 3 goes to pack
        // 2 level 1, and pack 2 level 3 returns false.
        if (currentPlant < PlantLayout.packRows[modeIndex]) {
            currentPlant++;
        } else if (currentLevel < PlantLayout.packColumns[modeIndex]) {
            currentLevel++;
            currentPlant = 1;
        } else {
            return false;
        }
        saveProgress();
        return true;
    }

    /**
     * Puts the mode back to its first level and stores its completed mark.
     */
    public void resetLevels() {
        currentLevel = 1;
        currentPlant = 1;
        saveProgress();
        // Writes the in-memory mark as it stands, so the mark must be set before this call for it
        // to persist.
        prefs.putBoolean(KEY_COMPLETED + gameMode, modeCompleted[gameMode - 1]);
    }

    public boolean useCoin() {
        int coins = prefs.getInt(KEY_COINS, 0);
        // Returns false and leaves the bar unchanged when no coin is left.
        if (coins == 0) {
            return false;
        }
        prefs.putInt(KEY_COINS, coins - 1);
        refresh();
        return true;
    }

    private void saveProgress() {
        // Keyed by the current gameMode, so it needs a started mode.
        prefs.putInt(KEY_PACK + gameMode, currentLevel);
        prefs.putInt(KEY_LEVEL + gameMode, currentPlant);
    }
}
