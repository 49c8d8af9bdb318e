/*
 * Declares what GameView asks of a puzzle map for each cell: its kind, its angle and whether it
 * has water, plus turning, hinting, reflooding and the joined check. It also holds the per-mode
 * pack counts and grid sides that the maps and MainActivity's level stepping read.
 */
package com.dorroren.waterplant;

/**
 * Base of the three puzzle maps: WaterPipeMap (mode index 0), LevelData (1) and PlantLevelMap
 * (2). Rows and columns are 0-based. The state below is static and belongs to the map built
 * last, the one GameView plays.
 */
public abstract class PlantLayout {

    /**
     * True once a map's constructor has laid out its level; out-of-range arguments leave it false.
     */
    static boolean loaded = false;

    /**
     * Packs per mode index.
     */
    static final int[] packColumns = {14, 2, 12};

    /**
     * Levels per pack, per mode index.
     */
    static final int[] packRows = {25, 3, 25};

    /**
     * Side of the square grid, per mode index and pack index.
     */
    private static final int[][] gridSides = {
            {4, 4, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7, 8},
            {4, 5},
            {5, 5, 5, 6, 6, 6, 7, 7, 7, 8, 8, 8}};

    /**
     * Fewest taps that bring the last scramble back to the solved layout.
     */
    static int minTouchCount = 0;

    static int getMinTouchCount() {
        return minTouchCount;
    }

    /**
     * No range check is made. getNumCol(1, 1) is 5, and a pack index at or past
     * packColumns[modeIndex] throws, since each row holds exactly that many sides.
     */
    static int getNumCol(int modeIndex, int packIndex) {
        return gridSides[modeIndex][packIndex];
    }

    /**
     * True when water reached the cell in the last updateWaterFlow().
     */
    public abstract boolean isWatered(int row, int col);

    /**
     * 1 tank, 10/11/12 pipe families A/B/C, 20 to 26 flowers, 99 empty.
     */
    public abstract int getCellType(int row, int col);

    /**
     * Clockwise angle of the tile's current turn: 0, 90, 180 or 270.
     */
    public abstract int getRotation(int row, int col);

    /**
     * Puts the tile back to its solved turn.
     */
    public abstract void applyHint(int row, int col);

    /**
     * Turns the tile one step; false when nothing turned.
     */
    public abstract boolean rotateCell(int row, int col);

    /**
     * Recomputes the water from the tiles' current turns; isWatered and isAllConnected answer from
     * its last run.
     */
    public abstract void updateWaterFlow();

    /**
     * True when every non-empty tile has water.
     */
    public abstract boolean isAllConnected();
}
