/*
 * Plays map 1's three battles on one game started for the class, meeting units 2, 4 and 3 and
 * sending keys through the host as a player would. The tests share state and run in name order:
 * t1's win sets the martial art, t2 raises it to level 1 and escapes, and t3 ends in a loss that
 * goes back to the title, so none can run alone. Timed presses come from onPaint hooks that fire
 * inside the paint of the wanted frame.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The three battles of map 1, the martial art, and the ending after a loss.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameDriver
{
    /**
     * The same flag the scripts write a battle's result into: map 1's outcome entry reads 8 as a
     * win, 6 as an escape and 7 as a loss.
     */
    static final int OUTCOME = 201;

    @BeforeClass
    public static void startGame() throws Exception
    {
        start();
        newGame();
    }

    /**
     * Closes the dialog boxes between battle steps with fire until the game thread's frame loop is
     * inside the named method.
     */
    static void closeDialogsUntil(String method)
    {
        fireUntil(() -> looping(method), method);
    }

    @Test
    public void t1FirstBattleTeachesTimingAndAWinGivesTheMartialArt()
    {
        // Unit 2 runs map 1's entry 3, the first battle.
        talkTo(2, false);
        closeDialogsUntil("chooseCommand");
        command(0);
        closeDialogsUntil("chooseCommand");
        assertEquals("the tutorial is shown once", 0, get("tutorialPending"));
        assertEquals("the tutorial's attack hits for 3", 27, get("partyHp", 1));
        assertEquals("attack costs 10 MP", 90, get("playerMp"));
        assertEquals("the enemy's turn", 15, get("playerHp"));
        set("partyHp", 1, 3);
        // With enemy 1 now at 3 HP, a press on frame 5 of the swing lands a 3-point hit that
        // defeats it.
        fireWhen(() -> get("partyAction", 2) == 1 && get("partyTimer", 2) == 5);
        command(0);
        // The defeat blink can end between polls, so the battle's end also stops the wait; the
        // blink is read at once, before the dialogs are closed.
        waitUntil(() -> in("blinkDefeated") || !in("runBattle"), "the enemy's defeat");
        boolean blinked = in("blinkDefeated");
        closeDialogsUntil("runMap");
        assertTrue(blinked);
        assertEquals(8, GameScreen.flags[OUTCOME]);
        assertEquals("setSkill", 0, get("martialArt"));
        assertEquals(TextData.skillHp[0][0], get("playerHp"));
    }

    @Test
    public void t2EscapeBattleLevelsUpTheMartialArtAndTheStatusPageShowsIt() throws Exception
    {
        // Cleared so that the 6 asserted below comes from this battle, not from t1's 8.
        GameScreen.flags[OUTCOME] = 0;
        // One more hit makes 4, the count for level 1.
        setByte("hitCount", 3);
        // Unit 4 is two tiles wide, so the player is placed to its right at x 8 + 2 = 10 and walks
        // left.
        talkTo(4, true);
        closeDialogsUntil("chooseCommand");
        fireWhen(() -> get("partyAction", 2) == 1 && get("partyTimer", 2) == 5);
        command(0);
        closeDialogsUntil("chooseCommand");
        assertEquals("level 1 after 4 hits", 1, get("martialArt"));
        command(4);
        waitUntil(() -> in("showDialog"), "the escape told");
        assertEquals(6, GameScreen.flags[OUTCOME]);
        closeDialogsUntil("runMap");
        // '*' opens the pause menu; down and then fire pick its second item, the status page.
        key('*');
        waitIn("showPauseMenu");
        frames(2);
        tap(Canvas.DOWN);
        press(Canvas.FIRE);
        waitIn("showStatus");
        boolean red = false;
        // Looks for a strong red pixel, red above 200 with green and blue packed under 0x5050,
        // where the martial art's name is drawn.
        for(int x = 44; x < 100; x++)
            for(int y = 50; y < 64; y++)
                red |= pixel(x, y) >> 16 > 200 && (pixel(x, y) & 0xFFFF) < 0x5050;
        assertTrue("the martial art's name is drawn", red);
        key('#');
        waitUntil(() -> !in("showStatus"), "the status page closed");
        key('#');
        waitUntil(() -> !in("showPauseMenu"), "the pause menu closed");
    }

    @Test
    public void t3TwoEnemiesWithTheAllyThenALossShowsTheEnding()
    {
        // Unit 3 starts stage 2: two enemies, and the ally beside the player.
        talkTo(3, false);
        closeDialogsUntil("chooseCommand");
        int hp = get("playerHp");
        command(3);
        waitUntil(() -> looping("showItemMenu"), "the item menu");
        press(Canvas.FIRE);
        waitUntil(() -> looping("chooseCommand"), "back to the commands");
        assertEquals("item 0 gives 10 HP", hp + 10, get("playerHp"));
        assertEquals(0, get("itemCounts", 0));

        Set<Integer> targets = new HashSet<>();
        boolean[] allyTurn = {false};
        // The cursor stays on the item command.
        for(int k = 0; k < 3; k++)
            tap(Canvas.LEFT);
        command(0);
        waitUntil(() -> looping("chooseTarget"), "the target choice");
        // Left moves the target cursor; the hook records each enemy slot in pose 2 during
        // playerAttack, and only slot 0 may appear.
        tap(Canvas.LEFT);
        onPaint = () -> {
            if(in("playerAttack"))
                for(int k = 0; k < 2; k++)
                    if(get("partyAction", k) == 2)
                        targets.add(k);
            allyTurn[0] |= in("playAttack") && get("partyAction", 3) == 1;
        };
        press(Canvas.FIRE);
        waitUntil(() -> looping("chooseCommand"), "the next round");
        assertEquals("enemy 0 chosen", new HashSet<>(java.util.Arrays.asList(0)), targets);
        assertTrue("the ally's turn", allyTurn[0]);

        // The press is sent on the sixth frame of the ally's pose 1 in the joint attack; the hook
        // clears itself first, so it fires once.
        int hits = get("hitCount");
        int[] frames = {0};
        onPaint = () -> {
            if(in("playJointAttack") && get("partyAction", 3) == 1 && ++frames[0] == 6)
            {
                onPaint = null;
                game.keyPressed(game.getKeyCode(Canvas.FIRE));
            }
        };
        command(2);
        waitUntil(() -> looping("chooseTarget"), "the target choice");
        press(Canvas.FIRE);
        waitUntil(() -> looping("chooseCommand") || !in("runBattle"), "the next round");
        assertEquals("the joint attack hit", hits + 1, get("hitCount"));

        // At 1 HP and defending, the enemies' turn ends the game, and map 1's outcome entry
        // returns 7 on that result.
        GameScreen.flags[OUTCOME] = 0;
        setByte("playerHp", 1);
        command(1);
        waitUntil(() -> in("showEnding"), "the ending");
        assertEquals("lost", 7, GameScreen.flags[OUTCOME]);
        fireUntil(() -> looping("runTitleMenu"), "the title");
    }
}
