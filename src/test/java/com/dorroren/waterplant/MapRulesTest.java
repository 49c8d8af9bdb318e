/*
 * Tests, under Robolectric, the rules shared by the three PlantLayout subclasses. Each test builds
 * maps through build and often solves them through solved, which applies every cell's hint and
 * then recomputes the flow. The tests then check rotations, watering, edge behaviour, the scramble
 * count and the loaded flag. PlantLayout.loaded and getMinTouchCount are read statically and
 * follow the most recent construction, so each check must come right after the build it concerns.
 */
package com.dorroren.waterplant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the three maps share through PlantLayout: turns, water, the scramble count and the
 * level bounds. Mode index 0 is WaterPipeMap, 1 LevelData and 2 PlantLevelMap.
 */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {

    /**
     * Reloads every family's layout data before each test, so the constructors below always have
     * data to read.
     */
    @Before
    public void loadLayouts() {
        WaterPipeMap.loadLayoutData();
        LevelData.loadLayoutData();
        PlantLevelMap.loadLayoutData();
    }

    /**
     * Any mode index other than 0 or 1 falls through to PlantLevelMap.
     */
    private static PlantLayout build(int modeIndex, int pack, int level) {
        if (modeIndex == 0) {
            return new WaterPipeMap(pack, level);
        } else if (modeIndex == 1) {
            return new LevelData(pack, level);
        }
        return new PlantLevelMap(pack, level);
    }

    private static PlantLayout solved(int modeIndex, int pack, int level) {
        PlantLayout map = build(modeIndex, pack, level);
        // getNumCol takes a zero-based pack index while the constructors take one-based packs,
        // hence pack - 1; the grid is side by side.
        int side = PlantLayout.getNumCol(modeIndex, pack - 1);
        for (int row = 0; row < side; row++) {
            for (int col = 0; col < side; col++) {
                // Hints are applied to every cell, empty ones included, before a single flow
                // update.
                map.applyHint(row, col);
            }
        }
        // The flow is recomputed only once all rotations are final, because isWatered and
        // isAllConnected reflect the last update.
        map.updateWaterFlow();
        return map;
    }

    /**
     * Applies times quarter turns, for example 3 turns for 270 degrees, then refreshes the flow so
     * the watering checks see the new openings.
     */
    private static void turn(PlantLayout map, int row, int col, int times) {
        for (int i = 0; i < times; i++) {
            map.rotateCell(row, col);
        }
        map.updateWaterFlow();
    }

    @Test
    public void aTurnStepsEachFamilysCycleAndAnEmptyCellDoesNotTurn() {
        for (int modeIndex = 0; modeIndex < 3; modeIndex++) {
            PlantLayout map = build(modeIndex, 2, 2);
            int side = PlantLayout.getNumCol(modeIndex, 1);
            for (int row = 0; row < side; row++) {
                for (int col = 0; col < side; col++) {
                    int start = map.getRotation(row, col);
                    // Type 99 is the empty cell: it refuses to turn and its rotation stays 0.
                    if (map.getCellType(row, col) == 99) {
                        assertFalse(map.rotateCell(row, col));
                        assertEquals(0, map.getRotation(row, col));
                        continue;
                    }
                    // Four taps must close the cycle: from a start of 270, step 1 gives 0 and step
                    // 4 gives 270 again.
                    for (int step = 1; step <= 4; step++) {
                        assertTrue(map.rotateCell(row, col));
                        assertEquals("mode index " + modeIndex + " at " + row + "," + col,
                                (start + 90 * step) % 360, map.getRotation(row, col));
                    }
                }
            }
        }
    }

    @Test
    public void everySolvedLayoutIsAllWatered() {
        for (int modeIndex = 0; modeIndex < 3; modeIndex++) {
            for (int pack = 1; pack <= PlantLayout.packColumns[modeIndex]; pack++) {
                for (int level = 1; level <= PlantLayout.packRows[modeIndex]; level++) {
                    PlantLayout map = solved(modeIndex, pack, level);
                    String where = "mode index " + modeIndex + ", pack " + pack + ", level " + level;
                    // The flag is checked for every pack and level, so a layout that fails to load
                    // is reported with its position.
                    assertTrue(where, PlantLayout.loaded);
                    assertTrue(where, map.isAllConnected());
                    int side = PlantLayout.getNumCol(modeIndex, pack - 1);
                    for (int row = 0; row < side; row++) {
                        for (int col = 0; col < side; col++) {
                            // A solved map waters exactly the non-empty cells.
                            assertEquals(where, map.getCellType(row, col) != 99, map.isWatered(row, col));
                        }
                    }
                }
            }
        }
    }

    @Test
    public void waterStopsAtTheEdgeInWaterPipeMapAndLevelData() {
        // WaterPipeMap pack 1 level 1, row 2: pipe B, two pipes A and a flower. Turned to open
        // left, the pipe B faces across the edge the flower turned to open right.
        PlantLayout map = solved(0, 1, 1);
        // Three quarter turns on the first cell and two on the flower break the link between them.
        turn(map, 2, 0, 3);
        turn(map, 2, 3, 2);
        assertTrue(map.isWatered(2, 0));
        assertFalse(map.isWatered(2, 3));
        assertFalse(map.isAllConnected());

        // LevelData pack 2 level 1, row 0: the tank turned to open left, the pipe B in the last
        // column turned to open up and right.
        map = solved(1, 2, 1);
        // Two quarter turns each on the tank and the last-column pipe.
        turn(map, 0, 0, 2);
        turn(map, 0, 4, 2);
        assertTrue(map.isWatered(0, 0));
        assertFalse(map.isWatered(0, 1));
        assertFalse(map.isWatered(0, 4));
    }

    @Test
    public void waterWrapsFromTheLastColumnToTheFirstInPlantLevelMap() {
        // Pack 1 level 1, row 1: pipe A, a tank opening left, an empty cell, a flower and pipe A.
        // The tank's water reaches the flower only across the edge.
        PlantLayout map = solved(2, 1, 1);
        assertTrue(map.isWatered(1, 4));
        assertTrue(map.isWatered(1, 3));
        assertFalse(map.isWatered(1, 2));
        assertTrue(map.isAllConnected());
    }

    @Test
    public void minTouchCountIsTheTapsThatBringTheScrambleBack() {
        for (int modeIndex = 0; modeIndex < 3; modeIndex++) {
            PlantLayout map = build(modeIndex, 2, 3);
            int side = PlantLayout.getNumCol(modeIndex, 1);
            int taps = 0;
            for (int row = 0; row < side; row++) {
                for (int col = 0; col < side; col++) {
                    if (map.getCellType(row, col) != 99) {
                        int scrambled = map.getRotation(row, col);
                        map.applyHint(row, col);
                        // Counts the quarter turns from the scrambled rotation to the hinted one,
                        // kept in 0..3. For example, scrambled 270 and solved 90 give (90 - 270) /
                        // 90 = -2, then +4 and %4 give 2.
                        int turns = ((map.getRotation(row, col) - scrambled) / 90 + 4) % 4;
                        // Pipe A has the same openings two turns on.
                        taps += map.getCellType(row, col) == 10 ? turns % 2 : turns;
                    }
                }
            }
            // The expected count is the sum over all non-empty cells, compared with the static
            // count of the last build.
            assertEquals("mode index " + modeIndex, taps, PlantLayout.getMinTouchCount());
        }
    }

    @Test
    public void aPackOrLevelOutOfRangeLeavesNothingLoaded() {
        for (int modeIndex = 0; modeIndex < 3; modeIndex++) {
            int packs = PlantLayout.packColumns[modeIndex];
            int levels = PlantLayout.packRows[modeIndex];
            // Pack 0, one pack past the last, level 0 and one level past the last.
            int[][] outOfRange = {{0, 1}, {packs + 1, 1}, {1, 0}, {1, levels + 1}};
            for (int[] packLevel : outOfRange) {
                // A valid build first sets loaded to true, so the false that follows can only come
                // from the out-of-range build.
                build(modeIndex, 1, 1);
                assertTrue(PlantLayout.loaded);
                build(modeIndex, packLevel[0], packLevel[1]);
                assertFalse("mode index " + modeIndex + " at " + packLevel[0] + "/" + packLevel[1], PlantLayout.loaded);
            }
        }
    }
}
