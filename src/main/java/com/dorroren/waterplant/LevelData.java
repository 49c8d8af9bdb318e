/*
 * Holds one mode-2 level. The constructor copies the solved layout of the chosen pack and level,
 * scrambles it with random turns and floods water from the tanks. Taps reach rotateCell, which
 * steps a tile through its family's turn cycle, and hints reach applyHint, which puts back the
 * solved value. Neither one refreshes the water, so updateWaterFlow must run after them before
 * isWatered or isAllConnected is read. Cell kinds and tank positions come from the solved layout;
 * turns and openings come from tiles.
 */
package com.dorroren.waterplant;

import java.util.Random;

/**
 * Puzzle map for mode 2 (mode index 1). Tile values, turn cycles, cell codes and angles are those
 * of WaterPipeMap: the low four bits of a value are its openings (8 up, 4 down, 1 right, 2 left),
 * 0 is an empty cell and a value above 256 is a flower. Water stops at the grid's edge.
 */
public class LevelData extends PlantLayout {

    /**
     * Turn cycles of the tank and of the pipe families A, B and C. A flower turns its opening bit
     * around the tank cycle. A tile's place in its cycle, times 90, is its angle.
     */
    private static final int[][] turnCycles = {{8, 1, 4, 2}, {140, 67, 44, 19}, {9, 5, 6, 10}, {13, 7, 14, 11}};

    /**
     * Indexed [pack][level][row][column]; the solved turn of every tile, fully watered from its
     * tanks. The grid side of each pack is getNumCol(1, pack).
     */
    private static int[][][][] layouts;

    /**
     * The player-turned value of each tile.
     */
    private int[][] tiles;

    /**
     * 1 where water arrived in the last updateWaterFlow(), 0 otherwise.
     */
    private int[][] waterFlow;

    /**
     * Zero-based indexes into layouts; both stay 0 when the constructor rejects its arguments.
     */
    private int packIndex = 0;
    private int levelIndex = 0;

    /**
     * Both arguments count from 1. Out of range, loaded stays false and nothing is laid out.
     */
    public LevelData(int inPack, int inLevel) {
        Logger.logMessage("Map_P2 Constructor CALLED... inPack:" + inPack + ", inLevel:" + inLevel);

        // Cleared first because the flag is shared by all maps, so a rejected pair never leaves it
        // true from an earlier map.
        loaded = false;

        if (inPack < 1 || inPack > packColumns[1]) {
            Logger.logMessage("Map_P2 Constructor, out of Pack");
            return;
        }
        if (inLevel < 1 || inLevel > packRows[1]) {
            Logger.logMessage("Map_P2 Constructor, out of Level");
            return;
        }

        packIndex = inPack - 1;
        levelIndex = inLevel - 1;

        // scramble must run first, because updateWaterFlow reads tiles and scramble creates them.
        // Both read layouts, so loadLayoutData must have run before any LevelData is built.
        scramble();
        updateWaterFlow();

        loaded = true;
    }

    static void loadLayoutData() {
        // Two packs of three levels each, matching packColumns[1] and packRows[1]. Every level of
        // a pack must be square, with the side getNumCol(1, pack) gives: 4, then 5.
        layouts = new int[][][][]{
            // PACK 1: 4x4
            {
                {   {   1,  67,    6,   0},
                    {   0,   0,  140,   0},
                    {   0, 257,   14,   0},
                    {   0,   0,  520,   0}
                },
                {   { 772,   0,    0,    0},
                    {  13,  67,   67,    6},
                    {   8,   0,    0,  140},
                    {   0,   0,    0, 1032}
                },
                {   {   5,  67,    7,    6},
                    { 140,   0, 1288,  140},
                    {   8,   0,    0, 1544},
                    {   0,   0,    0,    0}
                }
            },
            // PACK 2: 5x5
            {
                {   {   1,  67,  67,    7,    6},
                    {   0,   0,   0,  140,  140},
                    {   0,   5,  67,   14,  776},
                    {   0, 264,   0,  140,    0},
                    {   0,   0,   0,  520,    0}
                },
                {   {1796,   0,   0,    0,    0},
                    { 140,   0,   5,   67,    6},
                    {  13,  67,  11,  770,  140},
                    {   8,   0,   0,    0, 1288},
                    {   0,   0,   0,    0,    0}
                },
                {   {   0,   5,  67,    6,    0},
                    {   5,  14,   0,   13, 1794},
                    { 140, 140,   0,    8,    0},
                    { 264, 140,   0,    0,    0},
                    {   0, 520,   0,    0,    0}
                }
            }
        };
    }

    private int gridSize() {
        return getNumCol(1, packIndex);
    }

    private int solvedValue(int row, int col) {
        return layouts[packIndex][levelIndex][row][col];
    }

    /**
     * Index in turnCycles of the family of a value without its flower part.
     */
    private static int familyOf(int value) {
        // Linear search over all sixteen cycle states. A value must have its flower bits removed
        // first; otherwise it matches nothing, logs a warning and gets family 0.
        for (int family = 0; family < turnCycles.length; family++) {
            for (int state : turnCycles[family]) {
                if (state == value) {
                    return family;
                }
            }
        }
        Logger.logWarningWithTag("Map_P2", "ERROR - THERE IS NO SYMBOL TYPE:" + value);
        return 0;
    }

    /**
     * Place of a value in its cycle, 0 to 3. A flower counts by its opening bit.
     */
    private static int turnOf(int value) {
        // Example: a flower 520 is looked up as 520 & 15 = 8, which is turn 0 of the tank cycle,
        // while 67 is turn 1 of pipe A. The value must lie in some cycle for the loop to stop
        // within the four states.
        int low = value > 256 ? value & 15 : value;
        int[] cycle = turnCycles[familyOf(low)];
        int turn = 0;
        while (cycle[turn] != low) {
            turn++;
        }
        return turn;
    }

    /**
     * Copies the level's solved layout and turns its tiles as WaterPipeMap does: every fourth
     * non-empty tile 0 to 3 steps, the others 1 to 3. minTouchCount gets the fewest taps that undo
     * it; a pipe A state and the state two turns later have the same openings.
     */
    private void scramble() {
        int size = gridSize();
        tiles = new int[size][size];

        // Unseeded, so each construction scrambles differently.
        Random random = new Random();
        int taps = 0;
        int tileCount = 0;
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                tiles[row][col] = solvedValue(row, col);
                if (tiles[row][col] != 0) {
                    tileCount++;
                    // The first tile counts 1, so it always gets one to three turns; every fourth
                    // tile may get none.
                    int turns = (tileCount % 4 == 0) ? random.nextInt(4) : random.nextInt(3) + 1;
                    // This counts the taps that undo the turns: 3 turns need 1 more tap around the
                    // cycle, 1 turn needs 3 and 0 needs 0. Pipe A repeats its openings after two
                    // steps, so for it 1 or 3 turns cost 1 tap and 2 turns cost nothing.
                    // getCellType reads the solved layout, so the turns below do not affect it.
                    taps += (getCellType(row, col) == 10) ? turns % 2 : (4 - turns) % 4;
                    for (int i = 0; i < turns; i++) {
                        rotateCell(row, col);
                    }
                }
            }
        }
        Logger.logWithTag("Map_P2", "scramble() nRotationForCorrect:" + taps);
        minTouchCount = taps;
    }

    @Override
    public boolean isWatered(int row, int col) {
        return waterFlow[row][col] == 1;
    }

    @Override
    public int getCellType(int row, int col) {
        int value = solvedValue(row, col);
        if (value == 0) {
            return 99;
        }
        // A flower's type follows its multiple of 256: 257 gives 20, and 1796 gives 20 + 7 - 1 =
        // 26.
        if (value > 256) {
            return 20 + value / 256 - 1;
        }
        int family = familyOf(value);
        // Family 0 is the tank, type 1; families 1 to 3 map to 10 to 12, so 140 gives 10 and 13
        // gives 12.
        return family == 0 ? 1 : 9 + family;
    }

    @Override
    public int getRotation(int row, int col) {
        // The angle follows the current tile, not the solved one: a corner now at 6, place 2 in
        // its cycle, reports 180.
        return solvedValue(row, col) == 0 ? 0 : 90 * turnOf(tiles[row][col]);
    }

    @Override
    public void applyHint(int row, int col) {
        // Leaves waterFlow as it was; the caller recomputes the water.
        tiles[row][col] = solvedValue(row, col);
    }

    /**
     * Turns the tile one step in its cycle; a flower keeps its multiple of 256. An empty cell
     * does not turn.
     */
    @Override
    public boolean rotateCell(int row, int col) {
        int value = tiles[row][col];
        if (value == 0) {
            Logger.logWithTag("rotate", "Touched Blank Symbol. Nothing to do.");
            return false;
        }
        // Clearing the low four bits keeps the flower's multiple of 256 while its opening bit
        // turns.
        int flowerPart = value > 256 ? value & ~15 : 0;
        int[] cycle = turnCycles[familyOf(value - flowerPart)];
        // Example: 520 becomes 512 + 1 = 513, its opening moving from up to right, and 140 becomes
        // 67.
        tiles[row][col] = flowerPart + cycle[(turnOf(value) + 1) % 4];
        return true;
    }

    /**
     * Floods from every tank of the layout over the current turns.
     */
    @Override
    public void updateWaterFlow() {
        int size = gridSize();
        // A fresh array drops the water of earlier turns before any flooding.
        waterFlow = new int[size][size];
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                // Tanks are found in the solved layout. Turning never changes a tile's family, so
                // the tanks stay in the same cells.
                if (getCellType(row, col) == 1) {
                    spreadWater(row, col);
                }
            }
        }
    }

    /**
     * Marks the cell and goes on into every neighbour that opens toward it. The visited mark ends
     * the recursion on loops; the range checks stop water at the edge.
     */
    private void spreadWater(int row, int col) {
        if (waterFlow[row][col] == 1) {
            return;
        }
        waterFlow[row][col] = 1;

        int size = gridSize();
        // Both sides must open toward each other: going right needs bit 1 here and bit 2 on the
        // right neighbour. Recursion depth is bounded by the cell count, at most 25.
        if (col + 1 < size && opens(row, col, 1) && opens(row, col + 1, 2)) {
            spreadWater(row, col + 1);
        }
        if (row + 1 < size && opens(row, col, 4) && opens(row + 1, col, 8)) {
            spreadWater(row + 1, col);
        }
        if (col - 1 >= 0 && opens(row, col, 2) && opens(row, col - 1, 1)) {
            spreadWater(row, col - 1);
        }
        if (row - 1 >= 0 && opens(row, col, 8) && opens(row - 1, col, 4)) {
            spreadWater(row - 1, col);
        }
    }

    private boolean opens(int row, int col, int bit) {
        // Tests the bit in the full value. The extra bits of pipe A values and flowers lie above
        // 15, so they never clash with the four opening bits.
        return (tiles[row][col] & bit) == bit;
    }

    @Override
    public boolean isAllConnected() {
        for (int row = 0; row < gridSize(); row++) {
            for (int col = 0; col < gridSize(); col++) {
                // Empty cells are skipped by their solved value. A tank counts too, and it always
                // has water after a flood because the flood starts there.
                if (solvedValue(row, col) != 0 && waterFlow[row][col] == 0) {
                    return false;
                }
            }
        }
        return true;
    }
}
