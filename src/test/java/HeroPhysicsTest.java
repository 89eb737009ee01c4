/*
 * Loads the game's stages in order until one holds a cell for every kind in PLACES, or the stage
 * numbered StageMap.groups is reached, and plays that stage. Each test then finds a cell by its
 * tile flags, places the hero there with put and advances him itself with tick, checking where he
 * ends up. All tests share the static s and hero, so start must run before any of them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

// The hero on the tiles of the first level that has them all: floors, one-way floors, walls, ceilings, hazards, edges, ledges
public class HeroPhysicsTest {
    private static final String[] PLACES = { "floor", "one-way floor", "wall", "ceiling", "hazard", "edge", "ledge", "low edge" };
    private static StageMap s;
    private static Player2 hero;

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.start();
        GameDriver.toMenu();
        s = GameDriver.stage();
        int level = 0;
        do {
            s.loadStage(++level);
            s.loadTiles();
        } while (!Arrays.stream(PLACES).allMatch(place -> find(place) != null) && level < StageMap.groups);
        GameDriver.playLevel(level);
        GameCanvas.hidden = true; // the test runs the hero's ticks itself
        GameDriver.sleep(200);
        hero = s.hero;
    }

    // A cell {column, row} of each kind of place the tests need
    private static boolean is(String place, int c, int r) {
        switch (place) {
            // As the cases use them, flag 2 marks a solid tile, 1 a one-way floor, the bit 4 a
            // ledge and the bit 8 a hazard; empty counts cells outside the level as filled, since
            // flags gives -1 there, so a floor in column 0 never matches.
            case "floor": return GameDriver.flags(c, r) == 2 && GameDriver.empty(c - 1, r - 4, c + 1, r - 1);
            case "one-way floor": return GameDriver.flags(c, r) == 1 && GameDriver.empty(c, r - 4, c, r - 1) && GameDriver.empty(c, r + 1, c, r + 2);
            // (flags & 10) == 2 asks for the bit 2 without the bit 8: 2 or 3 pass and 10 fails, so
            // both cells under the hero and his left are floor that does not hurt, with the wall
            // tile at c + 1.
            case "wall": return GameDriver.empty(c - 1, r - 1, c, r) && GameDriver.flags(c + 1, r) == 2 && (GameDriver.flags(c, r + 1) & 10) == 2 && (GameDriver.flags(c - 1, r + 1) & 10) == 2;
            case "ceiling": return GameDriver.flags(c, r) == 2 && GameDriver.empty(c, r + 1, c, r + 3);
            case "hazard": return (GameDriver.flags(c, r) & 8) != 0 && GameDriver.empty(c, r - 3, c, r - 1);
            case "edge": return GameDriver.flags(c, r) == 2 && GameDriver.flags(c - 1, r) == 2 && GameDriver.empty(c - 1, r - 2, c + 2, r - 1) && GameDriver.empty(c + 1, r, c + 1, r + 1);
            // A ledge needs room above and, on at least one side, an empty column three rows deep;
            // r < heightTiles - 2 keeps that column inside the level.
            case "ledge": return (GameDriver.flags(c, r) & 4) != 0 && r < s.heightTiles - 2 && GameDriver.flags(c, r - 1) == 0 && (GameDriver.empty(c - 1, r, c - 1, r + 2) || GameDriver.empty(c + 1, r, c + 1, r + 2));
            default: return r >= s.heightTiles - 2 && GameDriver.flags(c, r) > 0 && GameDriver.flags(c, r - 1) == 0 && GameDriver.flags(c + 1, r) == 0;
        }
    }

    /**
     * Scans row by row, so the topmost and then leftmost match wins; null when the stage has none.
     */
    private static int[] find(String place) {
        for (int r = 0; r < s.heightTiles; r++) {
            for (int c = 0; c < s.widthTiles; c++) {
                if (is(place, c, r)) {
                    return new int[] { c, r };
                }
            }
        }
        return null;
    }

    // The hero with his feet on the bottom of cell (c, r), in the given state
    private static void put(int c, int r, int state) {
        // Cells are 16 px and positions 16.16 fixed point, and + binds before <<: c = 3 gives 56
        // << 16, the cell's centre. posY is the top of row r + 1, so put(c, f - 3, 7) starts the
        // feet 32 px above the top of row f.
        hero.posX = c * 16 + 8 << 16;
        hero.posY = r * 16 + 16 << 16;
        hero.velocityX = 0;
        hero.velocityY = 0;
        hero.facing = 1;
        hero.canGrab = false;
        hero.health = hero.maxHealth;
        hero.setState(state);
    }

    // The hero's ticks, as StageMap.update runs them
    private static void tick(int n) {
        while (n-- > 0) {
            hero.update();
            hero.move(true);
        }
    }

    private static void fall(int ticks) {
        // At most ticks ticks, stopping at the first tick that leaves states 6 and 7, the states
        // the tests start a jump or fall in.
        for (int i = 0; i < ticks && (hero.state == 6 || hero.state == 7); i++) {
            tick(1);
        }
    }

    @Test
    public void landsOnASolidFloor() {
        int[] f = find("floor");
        put(f[0], f[1] - 3, 7);
        fall(30);
        assertEquals(8, hero.state);
        assertEquals(f[1] * 16, hero.posY >> 16);
        assertEquals(f[0] * 16 + 8, hero.posX >> 16);
    }

    @Test
    public void oneWayFloorFromAboveAndBelow() {
        int[] f = find("one-way floor");
        put(f[0], f[1] - 3, 7);
        fall(30);
        assertEquals("lands from above", f[1] * 16, hero.posY >> 16);

        put(f[0], f[1] + 2, 6);
        // -917504 is -14 << 16, 14 px upward in the 16.16 fixed point of posY.
        hero.velocityY = -917504; // a jump from below
        int highest = Integer.MAX_VALUE;
        for (int i = 0; i < 40 && (hero.state == 6 || hero.state == 7); i++) {
            tick(1);
            highest = Math.min(highest, hero.posY >> 16);
        }
        assertTrue("passes up through", highest < f[1] * 16);
        assertEquals("and lands on it", f[1] * 16, hero.posY >> 16);

        put(f[0], f[1], 7);
        hero.posY = f[1] * 16 + 8 << 16; // feet below its top: only the top holds
        tick(3);
        assertTrue("falls through", hero.posY >> 16 > f[1] * 16 + 8);
    }

    @Test
    public void stopsAtAWall() {
        int[] f = find("wall");
        // One cell left of the matched one, feet on row f[1] + 1; 15 ticks of RIGHT reach the
        // wall, and 5 more must not move him.
        put(f[0] - 1, f[1], 1);
        GameDriver.down(GameDriver.RIGHT);
        tick(15);
        int x = hero.posX >> 16;
        tick(5);
        GameDriver.up(GameDriver.RIGHT);
        assertEquals(0, hero.velocityX);
        assertEquals(x, hero.posX >> 16);
        assertTrue("beside the wall at " + x, x < (f[0] + 1) * 16 && x >= f[0] * 16);
    }

    @Test
    public void bumpsACeiling() {
        int[] f = find("ceiling");
        put(f[0], f[1] + 3, 6);
        hero.velocityY = -917504;
        for (int i = 0; i < 10 && hero.velocityY < 0; i++) {
            tick(1);
        }
        assertEquals(7, hero.state);
        // posY plus the frame's second value must equal the bottom of the ceiling tile, (f[1] + 1)
        // * 16.
        assertEquals("head under the tile", (f[1] + 1) * 16, (hero.posY >> 16) + hero.getFrame()[1]);
    }

    @Test
    public void hazardTileHurts() {
        int[] f = find("hazard");
        put(f[0], f[1] - 3, 7);
        fall(30);
        assertEquals(hero.maxHealth - 10, hero.health);
        assertTrue(hero.blinkTimer > 0);
    }

    @Test
    public void fallsWhenWalkingOffAnEdge() {
        int[] f = find("edge");
        put(f[0], f[1] - 1, 1);
        GameDriver.down(GameDriver.RIGHT);
        for (int i = 0; i < 20 && hero.state != 7; i++) {
            tick(1);
        }
        GameDriver.up(GameDriver.RIGHT);
        assertEquals(7, hero.state);
        int y = hero.posY;
        tick(3);
        assertTrue("falls", hero.posY > y);
    }

    @Test
    public void ledgeCornersWithRoomBesideAreGrabbable() {
        for (int r = 1; r < s.heightTiles - 2; r++) {
            for (int c = 0; c < s.widthTiles; c++) {
                if ((GameDriver.flags(c, r) & 4) == 0) {
                    continue;
                }
                for (int dir = -1; dir <= 1; dir += 2) {
                    // dir = 1 needs column c - 1 empty in rows r to r + 2, dir = -1 column c + 1;
                    // isSolid must agree for every ledge cell outside row 0 and the bottom two
                    // rows.
                    boolean room = GameDriver.flags(c, r - 1) == 0 && GameDriver.empty(c - dir, r, c - dir, r + 2);
                    assertEquals("ledge " + c + "," + r + " from " + dir, room, s.isSolid(c, r, dir));
                }
            }
        }
        int[] low = find("low edge");
        assertFalse(s.isSolid(low[0], low[1], -1));
    }
}
