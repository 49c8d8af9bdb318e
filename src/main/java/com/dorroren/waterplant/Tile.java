/*
 * Builds and draws a square board of tiles and maps screen touches to board cells. setScreenSize
 * records a portrait width and height, layoutTiles fills a list with mapSize×mapSize tiles holding
 * pixel rectangles and row-major indices, and draw paints each tile from the PlantLayout passed to
 * setMap. Screen size, tile size, board size, paints and the layout are static and shared by all
 * tiles, so setScreenSize, initTileStaticInfo and setMap must run before layout, drawing or touch
 * handling. The touch helpers find the tile under a pixel and turn its index into row and column.
 * After a rotation or hint they ask the layout to recompute water flow.
 */
package com.dorroren.waterplant;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.ArrayList;

public class Tile
{
    /**
     * Pixel bounds set by layoutTiles; right and bottom are left and top plus tileSize, and
     * findTileIndex treats all four edges as inside.
     */
    int left;
    int top;
    int right;
    int bottom;

    /**
     * setScreenSize swaps these so that width is never larger than height.
     */
    static int screenWidth = 0;
    static int screenHeight = 0;
    /**
     * Side of one tile in pixels, computed in layoutTiles and used by drawBitmap to scale every
     * bitmap.
     */
    static int tileSize;
    /**
     * Tiles per row and per column; an index converts to row = index / mapSize and column = index
     * % mapSize, e.g. index 17 on a 7-wide board is row 2, column 3.
     */
    static int mapSize = 0;
    static Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    static Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Queried for cell type, rotation and watered state; the draw helpers log and skip when it is
     * null, but the touch helpers call it directly, so setMap must come first.
     */
    static PlantLayout map = null;
    private Context context = null;
    /**
     * Reused by every drawBitmap call on this tile and reset each time.
     */
    Matrix matrix = new Matrix();
    /**
     * Row-major position on the board, assigned by layoutTiles; stays -1 until then.
     */
    int index = -1;

    /**
     * Set by useHint and cleared by clearHint; it lives on the tile, so after a new layoutTiles
     * call every tile starts with it false.
     */
    boolean hintUsed = false;

    /**
     * Logs and throws IllegalStateException on a null context.
     */
    public Tile(Context context)
    {
        if (context == null)
        {
            Logger.logMessage("MyTile::MyTile() context is NULL!");
            throw new IllegalStateException("MyTile::MyTile() context is NULL!");
        }

        this.context = context;
    }

    static void setMap(PlantLayout pMap)
    {
        Logger.logWithTag("MyTile","setMap() called.");
        map = pMap;
    }

    /**
     * Sets the shared paint styles, then the fill color from MainActivity.boxColorIndex; call this
     * before drawing, since draw uses both paints.
     */
    static void initTileStaticInfo(Context c)
    {
        Logger.logWithTag("MyTile", "initTileStaticInfo() called.");

        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setStrokeWidth(2);

        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(1);
        outlinePaint.setColor(Color.argb(170, 85, 85, 85));

        setBoxColor(c, MainActivity.boxColorIndex);
    }

    /**
     * Indices 1 to 3 pick their own colors, and any other value, including 0, falls to color 4; a
     * null context leaves the fill color unchanged.
     */
    static void setBoxColor(Context context, int colorIndex)
    {
        if (context != null)
        {
            switch (colorIndex)
            {
                case 1:
                {
                    fillPaint.setColor(ColorUtil.getColorCompat(context, R.color.gameview_box_color_1));
                    break;
                }
                case 2:
                {
                    fillPaint.setColor(ColorUtil.getColorCompat(context, R.color.gameview_box_color_2));
                    break;
                }
                case 3:
                {
                    fillPaint.setColor(ColorUtil.getColorCompat(context, R.color.gameview_box_color_3));
                    break;
                }
                default:
                {
                    fillPaint.setColor(ColorUtil.getColorCompat(context, R.color.gameview_box_color_4));
                    break;
                }
            }
        }
    }

    /**
     * Returns false and leaves tiles untouched when the screen size or pSize is zero. Example:
     * width 1080, height 1920, mapMargin 20 and pSize 7 give tileSize (1080-40)/7 = 148 and
     * vertical margin (1920-1080)/2 = 420. Tile i=1, j=2 then gets left 148*2+2+20 = 318, right
     * 466, top 148+420+1 = 569 and bottom 717. The added i and j leave one pixel between
     * neighbours.
     */
    static boolean layoutTiles(Context context, ArrayList<Tile> tiles, int pSize, int mapMargin)
    {
        boolean bRet = false;

        if (screenWidth != 0 && screenHeight != 0 && pSize != 0)
        {
            mapSize = pSize;
            tileSize = (screenWidth-(mapMargin*2))/mapSize;
            // Centers the board vertically; relies on setScreenSize having made height at least
            // width, so this is not negative.
            int margin = (screenHeight - screenWidth)/2;

            int tileIdx = 0;
            // Existing tiles, with their hint flags, are discarded and replaced.
            tiles.clear();

            for (int i=0; i<mapSize; i++)
            {
                for (int j=0; j<mapSize; j++)
                {
                    Tile obj = new Tile(context);
                    obj.left = tileSize * j + j;
                    obj.right = obj.left + tileSize;
                    obj.top = tileSize * i + margin + i;
                    obj.bottom = obj.top + tileSize;
                    obj.left += mapMargin;
                    obj.right += mapMargin;

                    obj.index = tileIdx++;
                    tiles.add(obj);
                }
            }

            bRet = true;

            // Bitmaps are resized only once tileSize is known; draw does nothing until GameView
            // reports the resize done.
            GameView.resizeBitmaps(tileSize);
        }

        return bRet;
    }

    /**
     * Drawing background, then symbol, then outline puts the outline on top of the bitmaps.
     */
    public void draw(Canvas canvas)
    {
        if (GameView.bitmapsResized)
        {
            drawBackground(canvas);
            drawSymbol(canvas);
            drawOutline(canvas);
        }
        else
        {
            Logger.logMessage("MyTile::drawForeGround IS IGNORED because mResizeDone false!!!");
        }
    }

    private void drawSymbol(Canvas canvas)
    {
        int nType;
        int nRotate;

        if (map == null)
        {
            Logger.logMessage("MyTile::drawForeGround ERROR - MAP IS NULL!");
        }
        else
        {
            int col = index % mapSize;
            int row = index / mapSize;

            // The rotation is passed to Matrix.postRotate, so it is in degrees.
            nRotate = map.getRotation(row, col);
            nType = map.getCellType(row, col);
            int x = left;
            int y = top;

            // Type 1 and types 20–26 draw the base bitmap rotated, with an unrotated overlay on
            // top; for 20–26 isWatered picks the blue or gray overlay. Types 10–12 draw one
            // rotated bitmap chosen the same way. Type 99 draws nothing here, and any other type
            // is only logged.
            switch (nType)
            {
                case 1:
                {
                    drawBitmap(canvas, GameView.baseBitmap, nRotate, x, y);
                    drawBitmap(canvas, GameView.waterTankBitmap, 0, x, y);
                    break;
                }
                case 20:
                {
                    if (map.isWatered(row, col))
                    {
                        drawBitmap(canvas, GameView.baseBitmap, nRotate, x, y);
                        drawBitmap(canvas, GameView.flower1BlueBitmap, 0, x, y);
                    }
                    else
                    {
                        drawBitmap(canvas, GameView.baseBitmap, nRotate, x, y);
                        drawBitmap(canvas, GameView.flower1GrayBitmap, 0, x, y);
                    }
                    break;
                }
                case 21:
                {
                    if (map.isWatered(row, col))
                    {
                        drawBitmap(canvas, GameView.baseBitmap, nRotate, x, y);
                        drawBitmap(canvas, GameView.flower2BlueBitmap, 0, x, y);
                    }
                    else
                    {
                        drawBitmap(canvas, GameView.baseBitmap, nRotate, x, y);
                        drawBitmap(canvas, GameView.flower2GrayBitmap, 0, x, y);
                    }
                    break;
                }
                case 22:
                {
                    if (map.isWatered(row, col))
                    {
                        drawBitmap(canvas, GameView.baseBitmap, nRotate, x, y);
                        drawBitmap(canvas, GameView.flower3BlueBitmap, 0, x, y);
                    }
                    else
                    {
                        drawBitmap(canvas, GameView.baseBitmap, nRotate, x, y);
                        drawBitmap(canvas, GameView.flower3GrayBitmap, 0, x, y);
                    }
                    break;
                }
                case 23:
                {
                    if (map.isWatered(row, col))
                    {
                        drawBitmap(canvas, GameView.baseBitmap, nRotate, x, y);
                        drawBitmap(canvas, GameView.flower4BlueBitmap, 0, x, y);
                    }
                    else
                    {
                        drawBitmap(canvas, GameView.baseBitmap, nRotate, x, y);
                        drawBitmap(canvas, GameView.flower4GrayBitmap, 0, x, y);
                    }
                    break;
                }
                case 24:
                {
                    if (map.isWatered(row, col))
                    {
                        drawBitmap(canvas, GameView.baseBitmap, nRotate, x, y);
                        drawBitmap(canvas, GameView.flower5BlueBitmap, 0, x, y);
                    }
                    else
                    {
                        drawBitmap(canvas, GameView.baseBitmap, nRotate, x, y);
                        drawBitmap(canvas, GameView.flower5GrayBitmap, 0, x, y);
                    }
                    break;
                }
                case 25:
                {
                    if (map.isWatered(row, col))
                    {
                        drawBitmap(canvas, GameView.baseBitmap, nRotate, x, y);
                        drawBitmap(canvas, GameView.flower6BlueBitmap, 0, x, y);
                    }
                    else
                    {
                        drawBitmap(canvas, GameView.baseBitmap, nRotate, x, y);
                        drawBitmap(canvas, GameView.flower6GrayBitmap, 0, x, y);
                    }
                    break;
                }
                case 26:
                {
                    if (map.isWatered(row, col))
                    {
                        drawBitmap(canvas, GameView.baseBitmap, nRotate, x, y);
                        drawBitmap(canvas, GameView.flower7BlueBitmap, 0, x, y);
                    }
                    else
                    {
                        drawBitmap(canvas, GameView.baseBitmap, nRotate, x, y);
                        drawBitmap(canvas, GameView.flower7GrayBitmap, 0, x, y);
                    }
                    break;
                }
                case 99:
                {
                    break;
                }
                case 10:
                {
                    if (map.isWatered(row, col))
                    {
                        drawBitmap(canvas, GameView.pipeABlueBitmap, nRotate, x, y);
                    }
                    else
                    {
                        drawBitmap(canvas, GameView.pipeAGrayBitmap, nRotate, x, y);
                    }
                    break;
                }
                case 11:
                {
                    if (map.isWatered(row, col))
                    {
                        drawBitmap(canvas, GameView.pipeBBlueBitmap, nRotate, x, y);
                    }
                    else
                    {
                        drawBitmap(canvas, GameView.pipeBGrayBitmap, nRotate, x, y);
                    }
                    break;
                }
                case 12:
                {
                    if (map.isWatered(row, col))
                    {
                        drawBitmap(canvas, GameView.pipeCBlueBitmap, nRotate, x, y);
                    }
                    else
                    {
                        drawBitmap(canvas, GameView.pipeCGrayBitmap, nRotate, x, y);
                    }
                    break;
                }
                default:
                {
                    Logger.logMessage("MyTile::drawForeGround() SWITCH-DEFAULT Symbol Type:"+ nType +" ------ THIS SHOULD BE CHECKED!");
                    break;
                }
            }
        }
    }
    /**
     * Every cell type, 99 included, gets the same filled rectangle.
     */
    private void drawBackground(Canvas canvas)
    {
        if (map == null)
        {
            Logger.logMessage("MyTile::drawBGTile ERROR - MAP IS NULL!");
        }
        else
        {
            int col = index % mapSize;
            int row = index / mapSize;
            if (map.getCellType(row, col) == 99)
            {
                canvas.drawRect(left, top, right, bottom, fillPaint);
            }
            else
            {
                canvas.drawRect(left, top, right, bottom, fillPaint);
            }

        }
    }

    /**
     * Outlines every type except 99, including unknown types that reach default.
     */
    private void drawOutline(Canvas canvas)
    {
        if (map == null)
        {
            Logger.logMessage("MyTile::drawOneBoxOutline ERROR - MAP IS NULL!");
        }
        else
        {
            int col = index % mapSize;
            int row = index / mapSize;

            int nType = map.getCellType(row, col);
            switch (nType)
            {
                case 1:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 10:
                case 11:
                case 12:
                {
                    canvas.drawRect(left, top, right, bottom, outlinePaint);
                    break;
                }
                case 99:
                {
                    break;
                }

                default:
                {
                    canvas.drawRect(left, top, right, bottom, outlinePaint);
                    break;
                }
            }

        }
    }

    /**
     * Scales the bitmap so its width equals tileSize, rotates it about the center of the scaled
     * square, then moves it to (x, y); postScale, postRotate and postTranslate apply in that
     * order. Example: a 200-pixel bitmap on a 148-pixel tile gives scale 0.74 and pivot 0.74*100 =
     * 74. Width is used for both pivots, so bitmaps are treated as square.
     */
    private void drawBitmap(Canvas canvas, Bitmap bitmap, int rotate, int x, int y)
    {
        int bitmapOriginalWidth =bitmap.getWidth();
        float scale = 1.0f * tileSize / bitmapOriginalWidth;

        matrix.reset();
        matrix.postScale(scale,scale);
        float px = scale * (bitmapOriginalWidth/2);
        float py = scale * (bitmapOriginalWidth/2);

        matrix.postRotate(rotate, px, py);

        //Translate
        matrix.postTranslate(x, y);
        canvas.drawBitmap(bitmap, matrix, null);
    }

    /**
     * Linear search that returns the first tile whose inclusive bounds contain the point, or -1.
     * Because layoutTiles adds tiles in index order, the list position equals the tile's index.
     */
    private static int findTileIndex(ArrayList<Tile> tiles, int x, int y)
    {
        int idx = -1;
        for (int i=0; i<tiles.size(); i++)
        {
            if (x >= tiles.get(i).left && x <= tiles.get(i).right &&
                y >= tiles.get(i).top && y <= tiles.get(i).bottom)
            {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /* return
        -1: touch invalid.
        other: valid, arrayList index of the touch item.
    */
    static int onTouch(ArrayList<Tile> tiles, int x, int y)
    {
        int idx = findTileIndex(tiles, x, y);
        if (idx == -1)
        {
            Logger.logMessage("Touched outside of the tiles.");
        }
        else
        {
            int col = idx % mapSize;
            int row = idx / mapSize;

            if (map.rotateCell(row, col))
                map.updateWaterFlow();
        }

        return idx;
    }

    /* return
        -1: touch outside of the tiles.
        -2: empty cell.
        -3: cell that takes no hint.
        -4: hint already used on this tile.
         1: hint applied.
    */
    static int useHint(ArrayList<Tile> tiles, int x, int y)
    {
        // Starts at -1 so a touch outside every tile returns it unchanged.
        int nRetCode = -1;
        int idx = findTileIndex(tiles, x, y);
        if (idx != -1)
        {
            int col = idx % mapSize;
            int row = idx / mapSize;
            int nType = map.getCellType(row, col);

            // Types 1 and 20–26 give -3 and type 99 gives -2; every other type, 10–12 included,
            // reaches 0 and may take a hint.
            switch (nType)
            {
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 1:
                {
                    nRetCode = -3;
                    break;
                }
                case 99:
                {
                    nRetCode = -2;
                    break;
                }

                default:
                {
                    nRetCode = 0;
                    Logger.logMessage("MyTile::checkUsingHint() SWITCH-DEFAULT Symbol Type:" + nType);

                    break;
                }
            }

            // A tile takes one hint until clearHint runs; a second attempt returns -4 without
            // touching the layout.
            if (nRetCode == 0)
            {
                if (tiles.get(idx).hintUsed)
                {
                    nRetCode = -4;
                }
                else
                {
                    tiles.get(idx).hintUsed = true;
                    map.applyHint(row, col);

                    map.updateWaterFlow();
                    nRetCode = 1;
                }
            }
        }

        Logger.logMessage("MyTile::checkUsingHint() nRetCode:" + nRetCode);
        return nRetCode;
    }

    /**
     * Returns false for a point outside every tile.
     */
    static boolean isHinted(ArrayList<Tile> tiles, int x, int y)
    {
        boolean bRetCode = false;

        int idx = findTileIndex(tiles, x, y);
        if (idx != -1)
        {
            bRetCode = tiles.get(idx).hintUsed;
        }

        return bRetCode;
    }

    /**
     * Does nothing for a point outside every tile.
     */
    static void clearHint(ArrayList<Tile> tiles, int x, int y)
    {
        int idx = findTileIndex(tiles, x, y);
        if (idx != -1)
        {
            tiles.get(idx).hintUsed = false;
        }
    }

    /**
     * True for any cell type other than 99; false outside the board.
     */
    static boolean isPlayable(ArrayList<Tile> tiles, int x, int y)
    {
        boolean bRetCode = false;
        int col, row;

        int idx = findTileIndex(tiles, x, y);
        if (idx != -1)
        {
            col = idx % mapSize;
            row = idx / mapSize;

            int type = map.getCellType(row, col);
            if (type != 99)
                bRetCode = true;
        }

        return bRetCode;
    }

    /**
     * Swaps the values so width never exceeds height, e.g. 1920×1080 is stored as width 1080 and
     * height 1920, which the vertical margin in layoutTiles relies on.
     */
    static void setScreenSize(int width, int height)
    {
        Logger.logMessage("MyTile::setScreenSize()  called, Width:" + width + " Height:" + height);
        screenWidth = width;
        screenHeight = height;

        if (screenWidth > screenHeight)
        {
            int tmp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = tmp;
        }
    }
}
