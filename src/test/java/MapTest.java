/*
 * Walks map 1 and map 2 as the bank writer's scripts lay them out, on one game started for the
 * class. The tests run in name order, each starting where the previous one left the player. Paint
 * hooks sample unit, camera and frame state on every frame, because the changes they look for come
 * and go between polls. Pixel checks read the back buffer against the flat colours the banks fill.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A new game, walking, talking, trigger tiles, the other map and its scene.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest extends GameDriver
{
    /**
     * The colours of the player's picture and of the overlay tile picture.
     */
    static final int PLAYER = 0x3060C0, TILE = 0x70B070;

    @BeforeClass
    public static void startGame() throws Exception
    {
        start();
    }

    @Test
    public void t1NewGameLoadsMapOneAndPlacesItsUnits()
    {
        // 99 shows that starting the new game rewrites flag 200.
        GameScreen.flags[200] = 99;
        newGame();
        assertEquals(0, GameScreen.flags[200]);
        assertEquals(1, GameScreen.mapIndex);
        assertEquals(12, GameScreen.mapWidth);
        for(int k = 0; k <= 4; k++)
            assertEquals(1, get("unitActive", k));
        assertEquals(2, get("unitX", 0));
        assertEquals(2, get("unitY", 0));
    }

    @Test
    public void t2WalkingStepsScrollsAndIsBlocked() throws Exception
    {
        Set<Integer> frames = new HashSet<>();
        Set<Integer> states = new HashSet<>();
        // Sampled on every frame: unit 2 has three animation frames and unit 1 starts out
        // wandering, so both change between polls.
        onPaint = () -> {
            frames.add(get("unitFrame", 2));
            states.add(get("unitState", 1));
        };
        walk(Canvas.DOWN, 1);
        // (40, 56) is the middle of tile (2, 3) with the camera at 0; the over overlay there is
        // drawn on top of the player.
        assertEquals("the overlay at (2, 3) covers the player", TILE, pixel(40, 56));
        walk(Canvas.LEFT, 1);
        // (1, 3) holds the under overlay, so the player covers it.
        assertEquals("the overlay at (1, 3) lies under the player", PLAYER, pixel(24, 56));
        walk(Canvas.RIGHT, 2);
        walk(Canvas.DOWN, 2);
        // From (3, 3) the second step down would enter the wall row at y 5.
        assertEquals("the wall at (3, 5) blocks", 4, get("unitY", 0));
        // Seven steps along row 4 take the player from x 3 to x 10, and the camera ends at column
        // 4.
        walk(Canvas.RIGHT, 7);
        assertEquals(10, get("unitX", 0));
        assertEquals("the camera follows to the map's edge", 4, GameScreen.cameraX);
        walk(Canvas.RIGHT, 2);
        assertEquals("the map's edge blocks", 11, get("unitX", 0));
        onPaint = null;
        assertTrue("unit 2 animates: " + frames, frames.size() > 1);
        assertTrue("unit 1 wanders, then animates: " + states, states.contains(2));
    }

    @Test
    public void t3TalkingShowsDialogBoxes()
    {
        talkTo(1, false);
        // Modes 0 and 1 share one box of two lines. '*' moves on to the mode 2 box and down closes
        // it, so these boxes close on keys other than fire.
        assertEquals(2, GameScreen.messageCount);
        assertEquals("李巴山来了！", GameScreen.messageLines[1]);
        key('*');
        waitUntil(() -> GameScreen.messageCount == 1 && in("showDialog"), "the mode 2 box");
        assertEquals("小心白眉道长。", GameScreen.messageLines[0]);
        press(Canvas.DOWN);
        waitUntil(() -> !in("showDialog"), "the box closed");
        assertTrue(in("runMap"));
    }

    @Test
    public void t4TriggerTileChangesMapAndPlaysItsScene() throws Exception
    {
        int[] cameraMax = {0}, frameMax = {0};
        // Only map 2 frames count; the maxima catch the scroll to column 2 and unit 2's frame 2,
        // which the scene undoes before it ends.
        onPaint = () -> {
            if(GameScreen.mapIndex != 2)
                return;
            cameraMax[0] = Math.max(cameraMax[0], GameScreen.cameraX);
            if(get("unitActive", 2) == 1)
                frameMax[0] = Math.max(frameMax[0], get("unitFrame", 2));
        };
        // Down from (10, 9) lands on map 1's trigger tile, entry 1, which loads map 2.
        game.setUnitPosition(0, 10, 9);
        walk(Canvas.DOWN, 1);
        waitIn("showDialog");
        assertEquals(2, GameScreen.mapIndex);
        // Map 2 clears the units, then its scene places unit 2; unit 1, the elder, is placed only
        // after the scene.
        for(int k = 1; k < 8; k++)
            assertEquals("map 1's unit " + k + " cleared", k == 2 ? 1 : 0, get("unitActive", k));
        assertEquals("fillBackground", 0, pixel(4, 4));
        assertEquals("the portrait", 0xA0C0E0, pixel(40, 24));
        fireUntil(() -> !in("showDialog"), "the scene's dialog closed");
        // Flag 52 stays 0 until the scene's last op stores the timer, so a positive value marks
        // the end; the time spans the 300 ms wait.
        waitUntil(() -> GameScreen.flags[52] > 0, "the scene's end");
        frames(3);
        onPaint = null;
        assertEquals(10, GameScreen.mapWidth);
        assertEquals("walkUnit", 4, get("unitX", 0));
        assertEquals(3, get("unitY", 0));
        assertEquals("scrollCamera", 2, cameraMax[0]);
        assertEquals("setUnitFrame", 2, frameMax[0]);
        assertEquals(0, GameScreen.cameraX);
        assertEquals("setCollision", (byte) 0x80, GameScreen.collision[2][8]);
        assertEquals("clearUnits", 0, get("unitActive", 2));
        assertEquals(1, get("unitActive", 1));
        assertTrue("timer op 70 over the 300 ms wait", GameScreen.flags[52] >= 300);
    }

    @Test
    public void t5TriggerTileLeadsBackToMapOne()
    {
        // From (4, 3), four steps left and one up reach map 2's trigger at (0, 2); map 1's entry
        // then puts the player at (10, 9), sets the camera to 4 and clears flag 50.
        walk(Canvas.LEFT, 4);
        walk(Canvas.UP, 1);
        waitUntil(() -> GameScreen.mapIndex == 1, "map 1");
        frames(2);
        assertEquals(10, get("unitX", 0));
        assertEquals(9, get("unitY", 0));
        assertEquals("setCamera", 4, GameScreen.cameraX);
        assertEquals(0, GameScreen.flags[50]);
    }
}
