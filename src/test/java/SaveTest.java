/*
 * Drives one game through its pause menu. A save writes record 1 of the "game" store, and help
 * opens and closes. A load puts the unit and flag 60 back, and quitting then choosing continue on
 * the title restores them again, so every check rests on the first save.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

// The pause menu saves, loads, helps and quits; continue restores the save.
public class SaveTest extends GameDriver
{
    /**
     * Opens the pause menu with '*' and waits for its loop, then moves down item times from the
     * first entry before FIRE, so item 2 is the third entry.
     */
    static void pauseMenu(int item)
    {
        key('*');
        waitUntil(() -> looping("showPauseMenu"), "the pause menu");
        for(int k = 0; k < item; k++)
            tap(Canvas.DOWN);
        press(Canvas.FIRE);
    }

    @Test
    public void pauseMenuSavesLoadsAndQuitsAndContinueRestores() throws Exception
    {
        start();
        newGame();
        walk(Canvas.DOWN, 1);
        GameScreen.flags[60] = 1234;
        pauseMenu(2);
        frames(3);
        RecordStore store = RecordStore.openRecordStore("game", false);
        // The record must already exist, since the store is opened without create, and it must
        // hold 623 bytes.
        assertEquals(623, store.getRecord(1).length);
        store.closeRecordStore();
        tap(Canvas.DOWN);
        tap(Canvas.DOWN);
        press(Canvas.FIRE);
        waitIn("showHelp");
        key('#');
        waitUntil(() -> looping("showPauseMenu"), "back from help");
        key('#');
        waitUntil(() -> looping("runMap"), "the map");

        // Moving the unit and clearing the flag make the load's effect visible.
        game.setUnitPosition(0, 6, 6);
        GameScreen.flags[60] = 0;
        pauseMenu(3);
        waitUntil(() -> looping("runMap"), "the map");
        assertEquals("load", 3, get("unitY", 0));
        assertEquals(1234, GameScreen.flags[60]);

        pauseMenu(5);
        titleReady();
        GameScreen.flags[60] = 0;
        tap(Canvas.RIGHT);
        press(Canvas.FIRE);
        waitUntil(() -> looping("runMap"), "the saved game");
        assertEquals("continue", 2, get("unitX", 0));
        assertEquals(3, get("unitY", 0));
        assertEquals(1234, GameScreen.flags[60]);
    }
}
