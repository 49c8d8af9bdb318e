/*
 * Draws and runs one pipe-connection puzzle board as an Android view hosted by MainActivity, whose
 * static level, mode and touch fields it reads and writes directly. createGame picks a PlantLayout
 * subclass by game mode, hands it to Tile and has Tile fill pipeList; onDraw then paints a
 * scrolling striped background, a gray frame and each tile. A down tap goes to Tile as a normal
 * tap, a confirmed override of a hinted tile, or a hint, and each of these ends in
 * checkConnections, which may set levelComplete or levelFailed. Those static flags drive the rest:
 * a frame drawn after completion starts a 1.5 second hold before the clear popup, a frame drawn
 * after failure opens the fail popup, and the popup buttons reset the flags and rebuild a level.
 * updateViewSize must run after layout and before createGame, and drawing, tapping and the hold
 * only act while gameCreated is true.
 */
package com.dorroren.waterplant;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Every place that reaches the host casts the stored Context to MainActivity, so this view must be
 * created with a MainActivity as its context.
 */
public class GameView extends View {

    //==================================================================================================
    // MEMBER VARIABLE
    //==================================================================================================
    // CLASS VARIABLES.
    public static Bitmap waterTankBitmap;
    /**
     * The bitmaps are static, so every GameView shares them and each new view's initView decodes
     * them again, replacing the previous set.
     */
    public static Bitmap baseBitmap;
    public static Bitmap flower1BlueBitmap, flower1GrayBitmap;
    public static Bitmap flower2BlueBitmap, flower2GrayBitmap;
    public static Bitmap flower3BlueBitmap, flower3GrayBitmap;
    public static Bitmap flower4BlueBitmap, flower4GrayBitmap;
    public static Bitmap flower5BlueBitmap, flower5GrayBitmap;
    public static Bitmap flower6BlueBitmap, flower6GrayBitmap;
    public static Bitmap flower7BlueBitmap, flower7GrayBitmap;
    public static Bitmap pipeABlueBitmap, pipeAGrayBitmap;
    public static Bitmap pipeBBlueBitmap, pipeBGrayBitmap;
    public static Bitmap pipeCBlueBitmap, pipeCGrayBitmap;

    /**
     * Gates drawing in onDraw, the redraw in the scroll loop, down taps and each hold-timer tick.
     */
    static volatile boolean gameCreated = false;
    /**
     * Copied from getWidth and getHeight by updateViewSize; while either is 0, createGame refuses
     * to build a level.
     */
    static volatile int viewWidth = 0;
    static volatile int viewHeight = 0;
    /**
     * Set by checkConnections once gameLogic reports every pipe connected; it blocks taps through
     * canInteract, makes drawGame start the hold timer, and is cleared again by resetClearState.
     */
    public static boolean levelComplete = false;
    /**
     * Set when a tap leaves the board unconnected and the touch score has reached 0; drawGame then
     * opens the fail popup, and resetFailState clears it.
     */
    public static boolean levelFailed = false;
    /**
     * True from showAllCompletePopup until continueAfterAllComplete, and blocks taps through
     * canInteract for that whole time.
     */
    public static boolean allComplete = false;
    /**
     * Set after a coin is spent in the hint popup and cleared by showHintFeedback, so exactly one
     * down tap is handled as a hint.
     */
    public static boolean hintMode = false;


    /**
     * True from the first hold tick until resetHoldTimer; while it is true holdRunnable keeps
     * reposting itself.
     */
    static volatile boolean holdTimerStarted = false;
    /**
     * Once true, later resizeBitmaps calls return without scaling anything.
     */
    public static boolean bitmapsResized = false;
    // INSTANCE VARIABLES.
    Paint backgroundPaint;
    /**
     * Translucent gray fill (alpha 187 of 255) for the frame painted around the tile grid.
     */
    Paint boxAreaPaint;

    /**
     * Measured in onDraw as the milliseconds spent in one draw, from which fps is derived; for
     * example 4 ms gives 1000 / 4 = 250.
     */
    long frameTime;
    long fps;
    /**
     * Stays null until createGame runs with game mode 1, 2 or 3; checkConnections asks it whether
     * the board is solved.
     */
    PlantLayout gameLogic = null;
    Context context = null;
    /**
     * Filled by Tile.layoutTiles; drawGame paints it in order, and drawBoxArea treats its first
     * tile as the grid's top-left corner and its last as the bottom-right.
     */
    ArrayList<Tile> pipeList = new ArrayList<Tile>();

    // Effect for backround lines.
    private int scrollOffset = 0;
    /**
     * Milliseconds between background steps; with the 4 px step and the reset below -20 the offset
     * cycles 0, -4, -8, -12, -16, -20 and back to 0, one cycle every 12 seconds.
     */
    private int scrollDelay = 2000;
    private Handler scrollHandler = new Handler();
    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {

            if (gameCreated) {
                scrollOffset = scrollOffset - 4; // Move the background lines.

                // The offset passes -20 when it reaches -24 and is put back to 0 before the
                // redraw, so 0 follows -20; because the lines are 20 px apart, that wrap keeps the
                // motion looking continuous.
                if (scrollOffset < -20) // Start over after a few steps.
                    scrollOffset = 0;

                refreshView();
            }

            // Reposts whether or not a game exists, so the loop keeps ticking until the view leaves
            // its window. Only the redraw is skipped while gameCreated is false.
            scrollHandler.postDelayed(this, scrollDelay);
        }
    };
    private boolean scrollEnabled = true;
    private Paint popupPaint;
    private long lastTouchTime = 0;
    private PopupWindow ignorePopup = null;

    // Fail related members.
    boolean failPopupShown = false;
    /**
     * Built on the first failure by createFailPopup and reused for later failures.
     */
    private PopupWindow failPopup = null;
    private View failPopupView = null;

    // Clear related members.
    boolean clearPopupShown = false;
    /**
     * Built on the first clear by createClearPopup and reused; its texts are refilled by
     * fillClearPopup each time it is shown.
     */
    private PopupWindow clearPopup = null;
    private View clearPopupView = null;

    // Hint related.
    private PopupWindow hintPopup = null;
    /**
     * Holds the prompt shown after a hint is bought, so showHintFeedback can cancel it before
     * showing the result of the hint tap.
     */
    private Toast feedbackToast = null;

    /**
     * showIgnorePopup stores the tapped x and y pixel positions here, and the Yes button of the
     * ignore popup replays the tap at that point.
     */
    private int selectedRow;
    private int selectedCol;

    private float touchDownX;
    private float touchDownY;

    // All complete.
    private PopupWindow allCompletePopup = null;

    /**
     * Drives the pause between completing a level and showing the clear popup.
     */
    private Handler holdHandler = new Handler();
    /**
     * The first tick sets holdTimerStarted, which keeps this runnable reposting every 100 ms until
     * checkHoldTimer resets the flag on timeout or when no game exists.
     */
    private Runnable holdRunnable = new Runnable() {
        @Override
        public void run() {
            checkHoldTimer();

            if (holdTimerStarted) {
                holdHandler.postDelayed(this, 100);
            }
        }
    };
    /**
     * Moment of the first hold tick; 0 means not started.
     */
    private long holdStartTime = 0;

    //==================================================================================================
    // CONSTRUCTOR
    //==================================================================================================
    public GameView(Context context) {
        super(context);

        Logger.logMessage("GameView()");
        // All three constructors end in initView, so a view built in code and one inflated from
        // XML get the same paints, popups, level data and bitmaps.
        initView(context);
    }

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Logger.logMessage("GameView(Context context, AttributeSet attrs)");
        initView(context);
    }

    public GameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Logger.logMessage("GameView(Context context, AttributeSet attrs, int defStyle) ");
        initView(context);
    }

    //==================================================================================================
    // INITIALIZATION
    //==================================================================================================
    private void initView(Context context) {
        Logger.logMessage("GameView init() called.");

        // Kept for toasts, popups and the casts to MainActivity used throughout the view.
        this.context = context;

        // SET THE PAINTS.
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        boxAreaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boxAreaPaint.setStyle(Paint.Style.FILL);
        boxAreaPaint.setStrokeWidth(0);
        boxAreaPaint.setColor(Color.argb(187, 121, 121, 121));

        popupPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The ignore and hint popups are built up front; the fail, clear and all-complete popups
        // are built only when first needed.
        createIgnorePopup();
        createHintPopup();

        // LOAD THE LAYOUT DATA OF EVERY MODE.
        PlantLevelMap.loadLayoutData();
        // Layout data for all three mode classes is loaded here, so createGame can build a level
        // in any mode without loading first.
        LevelData.loadLayoutData();
        WaterPipeMap.loadLayoutData();

        // RGB_565 decoding, below, means the bitmaps carry no alpha channel.
        loadBitmaps();
        // The scroll loop starts as soon as the view exists; it redraws only once gameCreated is
        // true and stops in onDetachedFromWindow.
        scheduleScroll(0); // Start immediately.
    }


    private void scheduleScroll(int delay) {
        // Posts the same Runnable object each time, so removeCallbacks with that object cancels
        // any pending step.
        scrollHandler.postDelayed(scrollRunnable, delay);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this removal the handler would keep reposting the runnable and holding this view
        // after its window is gone.
        super.onDetachedFromWindow();
        // The activity is gone, so the scroll loop stops with it.
        scrollHandler.removeCallbacks(scrollRunnable);
    }

    //==================================================================================================
    // LEVEL SETUP
    //==================================================================================================
    public void updateViewSize() {

        // Must run after layout. Before that getWidth() and getHeight() return 0 and createGame
        // refuses to start.
        Logger.logWithTag("GameView", "initGameViewWH, Width:" + getWidth() + " Height:" + getHeight());
        // The sizes are static, so every GameView shares the last values read here.
        viewWidth = getWidth();
        viewHeight = getHeight();
    }

    public boolean createGame() {
        Logger.logWithTag("GameView", "createGame() ------------ START -----------");

        // Stays false unless PlantLayout reports its data loaded and Tile.layoutTiles succeeds.
        boolean gameOk = false;

        // Starting from 0 touches makes the new level's score begin at the full 200.
        MainActivity.touchCount = 0;

        // SET PLANT MAP. SCORE, NAV BUTTONS AND NUM OF GRASS
        if ((MainActivity.currentLevel == 0) || (MainActivity.currentPlant == 0)) {
            // Level and plant numbers are 1-based (getNumCol below receives currentLevel - 1), so
            // 0 means nothing was chosen and no level is built.
            Logger.logMessage("GameView::createGame() plant or level is zero.");
            Toast.makeText(context, "NEED TO SELECT GMAE LEVEL", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Reads the size again so a later call can succeed once layout has happened.
        if ((viewHeight == 0) || (viewWidth == 0)) {
            Toast.makeText(context, "GameView Width or Height wasn't set yet. Please try again.", Toast.LENGTH_SHORT).show();
            updateViewSize();
            return false;
        }

        // Mode 1 uses WaterPipeMap, 2 LevelData and 3 PlantLevelMap; any other mode leaves
        // gameLogic as it was, which is null before the first build.
        if (MainActivity.gameMode == 1) {
            gameLogic = new WaterPipeMap(MainActivity.currentLevel, MainActivity.currentPlant);
        } else if (MainActivity.gameMode == 2) {
            gameLogic = new LevelData(MainActivity.currentLevel, MainActivity.currentPlant);
        } else if (MainActivity.gameMode == 3) {
            gameLogic = new PlantLevelMap(MainActivity.currentLevel, MainActivity.currentPlant);
        }

        // Tile gets the map, its static info and the screen size before layoutTiles places the
        // tiles, since the layout call comes last.
        if (PlantLayout.loaded) {
            Tile.setMap(gameLogic);
            Tile.initTileStaticInfo(context);
            Tile.setScreenSize(viewWidth, viewHeight);
            // The mode and level are passed 0-based; for example mode 2, level 5 asks
            // PlantLayout.getNumCol(1, 4) for the column count.
            gameOk = Tile.layoutTiles(context, pipeList, PlantLayout.getNumCol(MainActivity.gameMode - 1, MainActivity.currentLevel - 1), getBoxAreaSidePadding());
        }

        // Cancels any hold tick left from the previous level, so its clear popup cannot appear
        // over the new board.
        resetHoldTimer();
        refreshView();
        Logger.logWithTag("GameView", "createGame() ------------ END -----------");

        return gameOk;
    }

    //==================================================================================================
    // GAME LOGIC
    //==================================================================================================
    public int getCurrnetTouchScore() {

        // The score starts at 200 and loses 5 for each touch beyond PlantLayout.getMinTouchCount().
        // For example, 30 touches with an index of 10 give 200 - 20*5 = 100, and 40 extra touches
        // bring it to 0.
        int nMaxScore = 200;
        int nTouchScore = nMaxScore;
        int nUsedTouch = PlantLayout.getMinTouchCount();
        if (MainActivity.touchCount > nUsedTouch) {
            nTouchScore = nMaxScore - ((MainActivity.touchCount - nUsedTouch) * 5);
        }

        // Keeps the score from going negative; for example 50 touches beyond the minimum give 200
        // - 250 = -50, which becomes 0.
        if (nTouchScore < 0)
            nTouchScore = 0;

        if (nTouchScore > nMaxScore)
            nTouchScore = 0;

        return nTouchScore;
    }

    //==================================================================================================
    // VIEW CALLBACKS
    //==================================================================================================
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // GET START TIME.
        long startFrameTime = System.currentTimeMillis();   //set the time the frame render started.

        // DRAW MAIN GAME VIEW AFTER GAMEVIEW WIDTH AND HEIGHT ARE CALCULATED.
        if (gameCreated) {
            // Before a game exists onDraw paints nothing, not even the background.
            drawGame(canvas);                              //draw the new frame and update the screen
        }

        // GET END TIME TO CHECK PERFORMANCE.
        frameTime = System.currentTimeMillis() - startFrameTime;
        // A frame faster than 1 ms measures as 0; the check avoids dividing by zero and leaves fps
        // at its last value.
        if (frameTime > 0) {
            fps = 1000 / frameTime;
        }
    }

    //==================================================================================================
    // DRAWING GAME
    //==================================================================================================
    public void drawGame(Canvas canvas) {

        // Background first, then the frame, then the tiles, so the tiles end up on top.
        drawBackground(canvas);
        drawBoxArea(canvas);

        // Any other code that locks the same list waits until every tile has been drawn.
        synchronized (pipeList) {
            int i;
            for (i = 0; i < pipeList.size(); i++) {

                if (pipeList != null) {
                    pipeList.get(i).draw(canvas);
                }
            }
        }

        // Called on every frame while the level is complete; startHoldTimer only posts while the
        // timer has not started, and clearPopupShown stops the calls once the popup is up.
        if ((levelComplete == true) && (clearPopupShown == false)) {
            Logger.logWithTag("GameView", "START_HoldOnTimer will be calling ................................ ");
            startHoldTimer();
        }

        // FOR SHOWING FAIL POPUP MESSAGE
        if (levelFailed == true) {
            // Runs on every frame while the level is failed; showFailPopup acts only the first
            // time because of failPopupShown.
            showFailPopup();
        }
    }

    /**
     * Fills four strips around the grid: full-width bands above and below it, each one padding
     * tall, and side strips between the grid's top and bottom edges.
     */
    private void drawBoxArea(Canvas canvas) {
        int nTopPadding = 0;

        int nLeft = 0;
        int nTop = 0;
        int nRight = 0;
        int nBottom = 0;

        if (pipeList != null) {
            // For example, with a first tile at left 40 and top 200, a last tile at right 1040 and
            // bottom 1200, padding 32 and width 1080, the top band covers y 168 to 200 and the
            // right strip covers x 1040 to 1080.
            nLeft = pipeList.get(0).left;
            nTop = pipeList.get(0).top;

            nRight = pipeList.get(pipeList.size() - 1).right;
            nBottom = pipeList.get(pipeList.size() - 1).bottom;

            // GET THE PADDING OF THE BOX AREA.
            nTopPadding = getBoxAreaTopBottomPadding();
            getBoxAreaSidePadding();

            // DRAW TOP BOX AREA.
            canvas.drawRect(0, nTop - nTopPadding, viewWidth, nTop, boxAreaPaint);

            // DRAW BOTTOM BOX AREA.
            canvas.drawRect(0, nBottom, viewWidth, nBottom + nTopPadding, boxAreaPaint);

            // DRAW LEFT BOX AREA.
            canvas.drawRect(0, nTop, nLeft, nBottom, boxAreaPaint);

            // DRAW RIGHT BOX AREA.
            canvas.drawRect(nRight, nTop, viewWidth, nBottom, boxAreaPaint);
        }
    }

    /**
     * Every mode uses gameview_side_padding for the bands above and below the grid except mode 4,
     * which gets none.
     */
    public int getBoxAreaTopBottomPadding() {    // Bottom == Top
        int nTopPadding = 0;

        switch (MainActivity.gameMode) {
            case 1:
                nTopPadding = (int) getResources().getDimension(R.dimen.gameview_side_padding);
                break;

            case 2:
                nTopPadding = (int) getResources().getDimension(R.dimen.gameview_side_padding);
                break;

            case 3:
                nTopPadding = (int) getResources().getDimension(R.dimen.gameview_side_padding);
                break;

            case 4:
                nTopPadding = 0;
                break;

            default:
                nTopPadding = (int) getResources().getDimension(R.dimen.gameview_side_padding);
                break;
        }

        return nTopPadding;
    }

    /**
     * Only modes 1 and 2 get side padding; createGame passes this value to Tile.layoutTiles, so it
     * shapes the tile layout as well as the frame.
     */
    public int getBoxAreaSidePadding() {
        int nSidePadding = 0;

        switch (MainActivity.gameMode) {
            case 1:
                nSidePadding = (int) getResources().getDimension(R.dimen.gameview_side_padding);
                break;

            case 2:
                nSidePadding = (int) getResources().getDimension(R.dimen.gameview_side_padding);
                break;
            default:
                nSidePadding = 0;
                break;
        }

        return nSidePadding;
    }

    /**
     * Asks MainActivity to refresh; called before coin use, from every hint button and on
     * clearing.
     */
    private void refreshHost() {
        ((MainActivity) context).refresh();
    }

    /**
     * Forwards a numeric event code to MainActivity: this view sends 10 on a tap on a playable
     * tile, 100 on completion, 2 on failure and 1 when the fail state is reset.
     */
    private void notifyHost(int command) {
        ((MainActivity) context).onGameEvent(command);
    }

    /**
     * Only logs; the scroll and hold loops are not paused or resumed here.
     */
    public void resumeGame() {
        Logger.logMessage("GameView resume() called.");
    }

    public void pauseGame() {
        Logger.logMessage("GameView pause() called.");
    }


    //==================================================================================================
    // User Interaction
    //==================================================================================================
    private boolean createIgnorePopup() {

        // Asks whether to tap a tile that already holds a hint; it is shown by showIgnorePopup and
        // reused for every such tap.
        View contentView = View.inflate(context, R.layout.popup_ignore_usedhit, null);
        contentView.setFocusable(true);

        int nWidth = (int) getResources().getDimension(R.dimen.popup_ignore_width);
        int nHeight = (int) getResources().getDimension(R.dimen.popup_ignore_height);

        // A focusable popup that dismisses itself when ACTION_OUTSIDE reaches the interceptor
        // below.
        ignorePopup = new PopupWindow(contentView, nWidth, nHeight, true);
        ignorePopup.setBackgroundDrawable(new ColorDrawable());
        ignorePopup.setOutsideTouchable(true);
        ignorePopup.setFocusable(true);

        ignorePopup.setTouchInterceptor(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    ignorePopup.dismiss();
                    return true;
                }
                return false;
            }
        });

        // Assign elements to variable.
        Button btnYes = (Button) contentView.findViewById(R.id.btn_ignore_yes);
        Button btnNo = (Button) contentView.findViewById(R.id.btn_ignore_no);

        // Yes Button.
        btnYes.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // The replayed tap does not go through increaseTouchScore, so confirming the
                // override of a hinted tile does not add to the touch count.
                Tile.clearHint(pipeList, selectedRow, selectedCol);
                Tile.onTouch(pipeList, selectedRow, selectedCol);

                // Check Number of hint used, Check pipe connections, and Calculate Score.
                checkConnections();
                ignorePopup.dismiss();
            }
        });

        // No Button.
        btnNo.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                ignorePopup.dismiss();
            }
        });

        return true;
    }

    private void showIgnorePopup(int x, int y) {

        // Stores the point here so the Yes button, which runs later, can replay the tap at it.
        selectedRow = x;
        selectedCol = y;

        ignorePopup.showAtLocation(GameView.this, Gravity.CENTER, 0, 0);
    }

    /**
     * Failure is detected only through the score; for example, with a minimum touch count of 10
     * the level fails on a tap that leaves the board unconnected once 50 touches are counted.
     */
    private void checkConnections() {

        if (gameLogic.isAllConnected()) {
            Logger.logWithTag("GameView", "All pipes were connected!!! ");

            // Give feedback to the player.
            levelComplete = true;

            notifyHost(100);
        } else {
            Logger.logWithTag("GameView", "All pipes were NOT connected... ");

            int _currentTouchScore = getCurrnetTouchScore();

            // Only an unconnected board with a zero score fails; a board solved on the last
            // scoring touch still completes.
            if (_currentTouchScore == 0) {
                levelFailed = true;
            }
        }

        refreshView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getActionMasked();

        Logger.logWithTag("GameView", "onTouchEvent() ---------------- START ---------------- ");

        // hintMode is checked on its own because buying a hint turns touchEnabled off, which makes
        // canInteract false.
        if (canInteract() || hintMode) {

            switch (action) {
                case (MotionEvent.ACTION_DOWN):

                    // Only a down tap needs a built board; move, up and outside events are just
                    // logged.
                    if (!gameCreated) {
                        Logger.logWithTag("GameView", "The game is not created yet.");
                        break;
                    }

                    int x = (int) motionEvent.getX();
                    int y = (int) motionEvent.getY();

                    // The host is told before the tap is applied, so it sees the event even when
                    // the tap opens the ignore popup or is used as a hint.
                    if (Tile.isPlayable(pipeList, x, y)) {
                        notifyHost(10);
                    }

                    // In normal mode a hinted tile asks for confirmation through the ignore popup
                    // instead of taking the tap.
                    if (hintMode == false) {
                        if (Tile.isHinted(pipeList, x, y) == false) {
                            Tile.onTouch(pipeList, x, y);

                            // Notify host for increasing score.
                            if (Tile.isPlayable(pipeList, x, y)) {
                                increaseTouchScore();
                            }
                        } else {
                            // The confirmation path returns here and still runs checkConnections
                            // below, before the player has answered.
                            showIgnorePopup(x, y);
                        }
                    } else {
                        Logger.logWithTag("GameView", "-------- START OF HINT MODE ---------");

                        // Tile.useHint's result is mapped to a feedback code: 1 stays 1, -1 to -3
                        // become 2, -4 becomes 3, and anything else becomes 0, which shows the
                        // cancel message.
                        int hr = Tile.useHint(pipeList, x, y);

                        switch (hr) {
                            case 1:
                                ((MainActivity) context).onHintApplied();
                                hr = 1;
                                break;

                            case -3:
                            case -2:
                            case -1:
                                hr = 2;
                                break;

                            case -4:
                                hr = 3;
                                break;
                            default:
                                Logger.logWarning("------ THIS SHOULD BE CHECKED!");
                                hr = 0;
                                break;
                        }

                        // showHintFeedback also ends hint mode and re-enables touches, so each
                        // bought hint covers one tap whatever its result.
                        showHintFeedback(hr);

                        Logger.logWithTag("GameView", "-------- END OF HINT MODE ---------");
                    }

                    // Check Number of hint used, Check pipe connections, and Calculate Score.
                    checkConnections();
                    break;
                case (MotionEvent.ACTION_MOVE):
                    Log.d("GameView", "Action was MOVE");
                    break;

                case (MotionEvent.ACTION_UP):
                    // On ACTION_UP the positions are only compared against the touch-down fields
                    // and logged; the board is not changed.
                    float upX = motionEvent.getX();
                    float upY = motionEvent.getY();

                    Log.d("GameView", "Action was UP");

                    if (touchDownX < upX) {
                        Log.d("GameView", "Left to Right swipe performed");
                    }

                    if (touchDownX > upX) {
                        Log.d("GameView", "Right to Left swipe performed");
                    }

                    if (touchDownY < upY) {
                        Log.d("GameView", "Up to Down swipe performed");
                    }

                    if (touchDownY > upY) {
                        Log.d("GameView", "Down to Up swipe performed");
                    }
                    break;

                case (MotionEvent.ACTION_OUTSIDE):
                    Log.d("GameView", "Movement occurred outside bounds of current screen element");
                    break;

                default:
                    break;
            }
        } else {
            Logger.logWithTag("GameView", "Cannot be executed becuase Level Compelete is in processing.");

        }
        return super.onTouchEvent(motionEvent);
    }

    /**
     * Taps count only while touches are enabled and no all-complete, clear or fail state is
     * active.
     */
    public boolean canInteract() {
        if ((MainActivity.touchEnabled == true) && (allComplete == false) && (levelComplete == false) && (levelFailed == false)) {
            return true;
        }

        return false;
    }

    /**
     * Outside hint mode it returns false without showing anything; otherwise it shows the message
     * for the feedback code and returns true.
     */
    public boolean showHintFeedback(int nFeedback) {

        // CHECK BASIC REQUIREMENTS.
        if (hintMode == false)
            return false;

        // CANCLE PREVISOR FEEFDBACK TOAST.
        if (feedbackToast != null) {
            // Drops the purchase prompt so the result message is not queued behind it; the new
            // toast is not stored, so only the prompt can be cancelled this way.
            feedbackToast.cancel();
        }

        // SHOW HINT FEEDBACK SHOW.
        if (nFeedback == 1)
            Toast.makeText(context, getResources().getString(R.string.cap_toast_hint_applied), Toast.LENGTH_SHORT).show();
        else if (nFeedback == 2)
            Toast.makeText(context, getResources().getString(R.string.cap_toast_touch_a_pipe), Toast.LENGTH_SHORT).show();
        else if (nFeedback == 3)
            Toast.makeText(context, getResources().getString(R.string.cap_toast_already_used), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(context, getResources().getString(R.string.cap_toast_simple_cancel), Toast.LENGTH_SHORT).show();

        // SET THE VIEW MODE TO NORMAL MODE.
        hintMode = false;
        // Undoes the touchEnabled change made when the hint was bought.
        MainActivity.touchEnabled = true;

        return true;
    }

    private void increaseTouchScore() {
        // Caps the count at 400; the score already reaches 0 forty touches past the minimum, so
        // the cap only bounds the counter.
        if (MainActivity.touchCount >= 400) {
            MainActivity.touchCount = 400;
        } else {
            MainActivity.touchCount++;
        }

        ((MainActivity) context).updateScoreView();
    }

    //==================================================================================================
    // FOR FAIL SCREEN
    //==================================================================================================
    private void showFailPopup() {
        // failPopupShown makes the host notice and the popup show once per failure, even though
        // drawGame calls this on every frame.
        if (failPopupShown == false) {

            failPopupShown = true;
            notifyHost(2);

            if (failPopup == null) {
                createFailPopup();
            }
            failPopup.showAtLocation(GameView.this, Gravity.CENTER, 0, 0);

        }
    }

    private void createFailPopup() {
        // PopupWindow.setElevation exists only from API 21, so older versions build the same popup
        // without a shadow.
        if (Build.VERSION.SDK_INT >= 21) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            failPopupView = layoutInflater.inflate(R.layout.popup_fail_level, (ViewGroup) findViewById(R.id.layout_main), false);
            failPopup = new PopupWindow(failPopupView, (int) getResources().getDimension(R.dimen.popup_normal_fail_width), (int) getResources().getDimension(R.dimen.popup_normal_fail_height));
            failPopup.setElevation(5.0f);
        } else {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            failPopupView = layoutInflater.inflate(R.layout.popup_fail_level, (ViewGroup) findViewById(R.id.layout_main), false);
            failPopup = new PopupWindow(failPopupView, (int) getResources().getDimension(R.dimen.popup_normal_fail_width), (int) getResources().getDimension(R.dimen.popup_normal_fail_height));
        }

        View btnRetry = failPopupView.findViewById(R.id.btn_nor_fail_retry);
        btnRetry.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                Logger.logMessage("START OF [RETRY] Button");
                // Clears the fail flags and touch count first, so createGame rebuilds the same
                // level from a zero count and the host's score view shows the reset.
                resetFailState();
                createGame();
                ((MainActivity) context).refreshLevelInfo();
                ((MainActivity) context).updateScoreView();
                Logger.logMessage("END OF [RETRY] Button");
            }
        });

        View btnBackMenu = failPopupView.findViewById(R.id.btn_nor_fail_backmenu);
        btnBackMenu.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                backToMenuFromFail();
            }
        });

        // Show the popup over the game view.

        GameView gv = (GameView) findViewById(R.id.gameview);
        failPopup.showAtLocation(gv, Gravity.CENTER, 0, 0);
    }

    public void backToMenuFromFail() {
        // Resetting before leaving means a frame drawn later cannot reopen the fail popup.
        resetFailState();
        ((MainActivity) context).gameRunning = false;
        ((MainActivity) context).showMenu();

        if (failPopup != null) {
            failPopup.dismiss();
        }
    }

    private void resetFailState() {

        // Both the Retry and Back Menu paths reach this, so the popup is closed on either.
        if (failPopup != null) {
            failPopup.dismiss();
        }

        MainActivity.touchCount = 0;
        levelFailed = false;
        failPopupShown = false;

        // Code 1 reaches the host once per reset.
        notifyHost(1);
    }

    //==================================================================================================
    // FOR CLEAR SCREEN
    //==================================================================================================
    private void showClearPopup() {
        // clearPopupShown stops the hold timer from showing the popup again until resetClearState
        // runs.
        if (clearPopupShown == false) {
            clearPopupShown = true;

            if (clearPopup == null) {
                createClearPopup();
            }

            // The best score is read here before the host's onLevelCleared runs, so whatever that
            // call changes does not affect the text shown.
            fillClearPopup();

            ((MainActivity) context).onLevelCleared();
            clearPopup.showAtLocation(GameView.this, Gravity.CENTER, 0, 0);

        }
    }

    private void fillClearPopup() {
        if (clearPopupView == null) {
            Logger.logWarningWithTag("GameView", "error setupPopupContents() view is null!");
            return;
        }

        // The new-score label shows only when the current score is strictly higher; for example
        // best 150 and current 160 show it, while an equal 160 hides it.
        int nBestScore = ((MainActivity) context).getBestScore(MainActivity.gameMode, MainActivity.currentLevel, MainActivity.currentPlant);
        int nCurrScore = getCurrnetTouchScore();

        String sScore = ((MainActivity) context).getLevelTitle();
        sScore += "\n";
        sScore += getResources().getString(R.string.cap_nor_clear_title);
        TextView tvClear = (TextView) clearPopupView.findViewById(R.id.tv_popup_clear_title);
        tvClear.setText(sScore);

        sScore = getResources().getString(R.string.cap_nor_clear_best_score);
        // Locale.US keeps the number in ASCII digits whatever the device language.
        sScore += String.format(Locale.US, " %d", nBestScore);
        TextView tvBestScore = (TextView) clearPopupView.findViewById(R.id.tv_popup_best_score);
        tvBestScore.setText(sScore);

        sScore = getResources().getString(R.string.cap_nor_clear_curr_score);
        sScore += String.format(Locale.US, " %d", nCurrScore);
        TextView tvCurrNScore = (TextView) clearPopupView.findViewById(R.id.tv_popup_current_score);
        tvCurrNScore.setText(sScore);

        TextView tvNewScore = (TextView) clearPopupView.findViewById(R.id.tv_popup_clearlevel_newscore);
        if (nBestScore < nCurrScore) {
            tvNewScore.setVisibility(View.VISIBLE);
        } else {
            tvNewScore.setVisibility(View.GONE);
        }
    }


    private void createClearPopup() {

        if (Build.VERSION.SDK_INT >= 21) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            clearPopupView = layoutInflater.inflate(R.layout.popup_clear_level, (ViewGroup) findViewById(R.id.layout_main), false);
            clearPopup = new PopupWindow(clearPopupView, (int) getResources().getDimension(R.dimen.popup_normal_clear_width), (int) getResources().getDimension(R.dimen.popup_normal_clear_height));
            clearPopup.setElevation(5.0f);
        } else {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            clearPopupView = layoutInflater.inflate(R.layout.popup_clear_level, (ViewGroup) findViewById(R.id.layout_main), false);
            clearPopup = new PopupWindow(clearPopupView, (int) getResources().getDimension(R.dimen.popup_normal_clear_width), (int) getResources().getDimension(R.dimen.popup_normal_clear_height));
        }

        View btnRetry = clearPopupView.findViewById(R.id.btn_nor_clear_retry);
        btnRetry.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                Logger.logMessage("START OF [RETRY] Button");

                resetClearState();

                // moveToNextLevel still runs, then currentLevel and currentPlant are put back, so
                // createGame rebuilds the level just cleared.
                int nLevel = MainActivity.currentLevel;
                int nPlant = MainActivity.currentPlant;

                ((MainActivity) context).moveToNextLevel();

                MainActivity.currentLevel = nLevel;
                MainActivity.currentPlant = nPlant;

                createGame();
                ((MainActivity) context).refreshLevelInfo();
                ((MainActivity) context).updateScoreView();

                Logger.logMessage("END OF [RETRY] Button");
            }
        });

        View btnNext = clearPopupView.findViewById(R.id.btn_nor_clear_next);
        btnNext.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                Logger.logMessage("START OF [NEXT] Button");

                resetClearState();

                // When no next level exists, the current mode is marked completed at index
                // gameMode - 1 and the all-complete popup opens instead of a new board.
                if (((MainActivity) context).moveToNextLevel() == true) {
                    createGame();
                } else {
                    MainActivity.modeCompleted[MainActivity.gameMode - 1] = true;
                    showAllCompletePopup();
                }

                ((MainActivity) context).refreshLevelInfo();
                ((MainActivity) context).updateScoreView();
                ((MainActivity) context).getLevelTitle();

                Logger.logMessage("END OF [NEXT] Button");
            }
        });

        View btnBackMenu = clearPopupView.findViewById(R.id.btn_nor_clear_backmenu);
        btnBackMenu.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                backToMenuFromClear();
            }
        });

        // Show the popup over the game view.

        GameView gv = (GameView) findViewById(R.id.gameview);
        clearPopup.showAtLocation(gv, Gravity.CENTER, 0, 0);
    }

    public void backToMenuFromClear() {
        // The level is advanced and built before the menu opens, so the board behind the menu is
        // the next level.
        resetClearState();

        ((MainActivity) context).moveToNextLevel();
        createGame();

        ((MainActivity) context).showMenu();

        if (clearPopup != null) {
            clearPopup.dismiss();
        }
    }

    private void resetClearState() {
        // Clearing levelComplete and the touch count re-enables taps through canInteract and
        // restarts the score at 200.
        if (clearPopup != null) {
            clearPopup.dismiss();
        }

        MainActivity.touchCount = 0;
        levelComplete = false;
        clearPopupShown = false;
        refreshHost();
    }

    //==================================================================================================
    // HINT RELATED
    //==================================================================================================
    private void createHintPopup() {

        // Offers a hint paid with a coin, an ad button and a close button; it is built once in
        // initView.
        View contentView = View.inflate(context, R.layout.popup_hint, null);
        contentView.setFocusable(true);

        int nWidth = (int) getResources().getDimension(R.dimen.popup_hint_width);
        int nHeight = (int) getResources().getDimension(R.dimen.popup_hint_height);

        // MAKE POP MENU OBJECT.
        hintPopup = new PopupWindow(contentView, nWidth, nHeight, true);
        hintPopup.setBackgroundDrawable(new ColorDrawable());
        hintPopup.setOutsideTouchable(true);
        hintPopup.setFocusable(true);

        // SET HANDLER FOR OUTSIDE TOUCH DISMISS.
        hintPopup.setTouchInterceptor(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    hintPopup.dismiss();
                    return true;
                }
                return false;
            }
        });

        // ASSIGN VIEW
        Button btnByStar = (Button) contentView.findViewById(R.id.btnHintByStar);
        Button btnByAd = (Button) contentView.findViewById(R.id.btnHintByAd);
        Button btnClose = (Button) contentView.findViewById(R.id.btnHintClose);

        // SET HANDLER FOR BUTTONS.
        btnByStar.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {

                // REFRESH HOST CALL BEFORE USE COIN.
                refreshHost();
                // CHECK THE COIN HERE.
                if (((MainActivity) context).useCoin() == true) {
                    // The prompt is stored so showHintFeedback can cancel it when the hint tap is
                    // handled.
                    feedbackToast = Toast.makeText(context, getResources().getString(R.string.cap_toast_hint_touch_onepipe), Toast.LENGTH_SHORT);
                    feedbackToast.show();

                    // With touchEnabled false canInteract fails, so the next down tap gets through
                    // only because hintMode is set, and it goes to Tile.useHint.
                    hintMode = true;
                    MainActivity.touchEnabled = false;
                    hintPopup.dismiss();
                } else {
                    Toast.makeText(context, getResources().getString(R.string.cap_toast_noavail_coins), Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnByAd.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                refreshHost();
                feedbackToast = Toast.makeText(context, "HINT BY AD", Toast.LENGTH_SHORT);
                feedbackToast.show();

                hintPopup.dismiss();
            }
        });

        btnClose.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {

                refreshHost();
                hintPopup.dismiss();
            }
        });
    }

    /**
     * The popup is normally built in initView; the null check covers a call made without it.
     */
    public boolean showHintPopup() {
        if (hintPopup == null) {
            Logger.logMessage("showHintPopup: INIT HINT POPUP");
            createHintPopup();
        }

        hintPopup.showAtLocation(GameView.this, Gravity.CENTER, 0, 0);

        return true;
    }

    //==================================================================================================
    //  ALL COMPLETED RELATED
    //==================================================================================================
    private boolean createAllCompletePopup() {

        // Built without the focus and outside-touch settings of the hint and ignore popups, so
        // outside taps are not used to dismiss it.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = layoutInflater.inflate(R.layout.popup_all_complete, (ViewGroup) findViewById(R.id.layout_main), false);

        int nWidth = (int) getResources().getDimension(R.dimen.popup_all_complete_width);
        int nHeight = (int) getResources().getDimension(R.dimen.popup_all_complete_height);

        allCompletePopup = new PopupWindow(contentView, nWidth, nHeight);

        Button btnBottom = (Button) contentView.findViewById(R.id.btn_ac_btm);
        btnBottom.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {

                continueAfterAllComplete();
            }
        });

        return true;
    }

    public void continueAfterAllComplete() {

        // Clearing the flag first lets the rebuilt board accept taps again once the menu is left.
        allComplete = false;

        if (allCompletePopup != null) {
            allCompletePopup.dismiss();
        }

        ((MainActivity) context).resetLevels();
        createGame();

        ((MainActivity) context).showMenu();
    }

    private void showAllCompletePopup() {
        // Set before the popup is built, so taps are blocked even if no popup appears.
        allComplete = true;

        if (allCompletePopup == null) {
            createAllCompletePopup();
        }

        if (allCompletePopup != null) {
            GameView gv = (GameView) findViewById(R.id.gameview);

            allCompletePopup.showAtLocation(gv, Gravity.CENTER, 0, 0);
        }
    }


    //==================================================================================================
    // HOLD ON TO CHECK TIME
    //      - In level complete case, we'll give user extra time to see the completed plant so it can
    //          get some fun.
    //==================================================================================================
    public void startHoldTimer() {
        // Posts the first tick 100 ms out; the runnable keeps itself going after that.
        if (holdTimerStarted == false) {
            holdHandler.postDelayed(holdRunnable, 100);     // Check after 0.1 sec.
        }
    }

    public void stopHoldTimer() {
        Logger.logWithTag("GameView", "REMOVE_HoldOnTimer() called...");

        if (holdHandler != null) {
            holdHandler.removeCallbacks(holdRunnable);
        }
    }


    /**
     * Each tick after the first compares the clock with holdStartTime; for example a first tick at
     * T shows the clear popup on the first tick at or after T + 1500, about 15 ticks later.
     */
    private void checkHoldTimer() {

        // If the game was torn down during the hold, the timer stops without showing a popup.
        if (gameCreated == false) {
            resetHoldTimer();
            return;
        }

        // holdStartTime is taken from the first tick, not from startHoldTimer, so the 1.5 seconds
        // count from about 100 ms after the level was completed.
        if (holdTimerStarted == false) {    // The first moment of call for timer
            Logger.logWithTag("GameView", "checkTimeForHoldOnTimer() CALLED FIRST TIME");
            holdTimerStarted = true;
            holdStartTime = System.currentTimeMillis();
        }

        long time = System.currentTimeMillis();
        // resetHoldTimer runs before showClearPopup, so the runnable stops reposting once the
        // popup is up.
        if ((holdStartTime + 1500) <= time) {

            Logger.logWithTag("GameView", "checkTimeForHoldOnTimer() TIME-OUT!!!");

            resetHoldTimer();
            showClearPopup();
        }
    }

    /**
     * Only the start time is cleared; holdTimerStarted stays true, so the next tick finds 0 + 1500
     * already passed and shows the clear popup at once.
     */
    public void stopHoldTimerOnBack() {
        Logger.logWithTag("GameView", "stopHoldOnTimerByBackPressed() -------> STOP TIMER BY BACK PRESSED!");

        holdStartTime = 0;
    }

    private void resetHoldTimer() {
        // Clearing the flag stops a tick already running from reposting, and stopHoldTimer removes
        // any pending one.
        holdTimerStarted = false;
        holdStartTime = 0;

        stopHoldTimer();
    }

    //==================================================================================================
    // LOADING
    //==================================================================================================
    public void loadBitmaps() {
        Logger.logMessage("loadBitmapData() called.");

        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 stores 16 bits per pixel with no alpha, half the memory of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        waterTankBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ws_water_tank, options);
        baseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ws_base, options);

        flower1BlueBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ws_flower_1_blue, options);
        flower1GrayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ws_flower_1_gray, options);

        flower2BlueBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ws_flower_2_blue, options);
        flower2GrayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ws_flower_2_gray, options);

        flower3BlueBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ws_flower_3_blue, options);
        flower3GrayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ws_flower_3_gray, options);

        flower4BlueBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ws_flower_4_blue, options);
        flower4GrayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ws_flower_4_gray, options);

        flower5BlueBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ws_flower_5_blue, options);
        flower5GrayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ws_flower_5_gray, options);

        flower6BlueBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ws_flower_6_blue, options);
        flower6GrayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ws_flower_6_gray, options);

        flower7BlueBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ws_flower_7_blue, options);
        flower7GrayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ws_flower_7_gray, options);

        pipeABlueBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ws_pipe_a_blue, options);
        pipeAGrayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ws_pipe_a_gray, options);

        pipeBBlueBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ws_pipe_b_blue, options);
        pipeBGrayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ws_pipe_b_gray, options);

        pipeCBlueBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ws_pipe_c_blue, options);
        pipeCGrayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ws_pipe_c_gray, options);
    }

    public static void resizeBitmaps(int nOneSideLength) {
        Logger.logMessage("resizeBitmapData() called,  nOneSideLength:" + nOneSideLength);

        // Runs only once: it scales the water tank, the base, the first flower pair and the three
        // pipe pairs into squares of side nOneSideLength, without filtering, and leaves flowers 2
        // to 7 at their decoded size.
        if (bitmapsResized == false) {

            waterTankBitmap = Bitmap.createScaledBitmap(waterTankBitmap, nOneSideLength, nOneSideLength, false);
            baseBitmap = Bitmap.createScaledBitmap(baseBitmap, nOneSideLength, nOneSideLength, false);

            flower1BlueBitmap = Bitmap.createScaledBitmap(flower1BlueBitmap, nOneSideLength, nOneSideLength, false);
            flower1GrayBitmap = Bitmap.createScaledBitmap(flower1GrayBitmap, nOneSideLength, nOneSideLength, false);
            pipeABlueBitmap = Bitmap.createScaledBitmap(pipeABlueBitmap, nOneSideLength, nOneSideLength, false);
            pipeAGrayBitmap = Bitmap.createScaledBitmap(pipeAGrayBitmap, nOneSideLength, nOneSideLength, false);
            pipeBBlueBitmap = Bitmap.createScaledBitmap(pipeBBlueBitmap, nOneSideLength, nOneSideLength, false);
            pipeBGrayBitmap = Bitmap.createScaledBitmap(pipeBGrayBitmap, nOneSideLength, nOneSideLength, false);
            pipeCBlueBitmap = Bitmap.createScaledBitmap(pipeCBlueBitmap, nOneSideLength, nOneSideLength, false);
            pipeCGrayBitmap = Bitmap.createScaledBitmap(pipeCGrayBitmap, nOneSideLength, nOneSideLength, false);

            bitmapsResized = true;


            Logger.logMessage("resizeBitmapData() Done.");
        }
    }

    private void drawBackground(Canvas canvas) {

        // Background colour types 1 to 3 pick their own colours; any other value falls back to
        // colour 4.
        if (((MainActivity) context).bgColorType == 1)
            backgroundPaint.setColor(ColorUtil.getColorCompat(context, R.color.gameview_bg_color_1));
        else if (((MainActivity) context).bgColorType == 2)
            backgroundPaint.setColor(ColorUtil.getColorCompat(context, R.color.gameview_bg_color_2));
        else if (((MainActivity) context).bgColorType == 3)
            backgroundPaint.setColor(ColorUtil.getColorCompat(context, R.color.gameview_bg_color_3));
        else
            backgroundPaint.setColor(ColorUtil.getColorCompat(context, R.color.gameview_bg_color_4));

        // Covers the whole view with the chosen colour before the stripes are drawn over it.
        canvas.drawRect(0, 0, viewWidth, viewHeight, backgroundPaint);   //set background

        // The same paint is reused for the stripes, which is why the background colour has to be
        // set again at the start of each frame.
        backgroundPaint.setColor(Color.argb(30, 220, 220, 220));    // Line color.
        backgroundPaint.setStrokeWidth(4);

        // save and restore keep the rotation and scaling below from applying to the frame and
        // tiles drawn afterwards.
        canvas.save();
        // Rotating by -45 degrees about the centre makes the lines diagonal, and stretching them 2
        // by 1.5 lets them reach the corners the rotation would leave bare.
        canvas.rotate(-45, viewWidth / 2, viewHeight / 2);
        canvas.scale(2.0f, 1.5f, viewWidth / 2, viewHeight / 2);

        int nStartPaddingY = (int) (viewHeight * 0.1);

        // Lines are 20 px apart over 90 percent of the height, starting 10 percent down; for a
        // height of 2000 they start at 200 and i runs 0 to 1780, giving 90 lines, all shifted by
        // scrollOffset.
        for (int i = 0; i < (viewHeight * 0.9); i+=20) {
            canvas.drawLine(0, nStartPaddingY + i + scrollOffset,
                    viewWidth, nStartPaddingY + i + scrollOffset, backgroundPaint);
        }

        canvas.restore();
    }

    //==================================================================================================
    // REFRESH VIEW
    //==================================================================================================
    public void refreshView() {
        // Only schedules a redraw; onDraw runs later on the UI thread, so several calls before the
        // next frame produce a single draw.
        invalidate();                       // Request a redraw.
    }
}
