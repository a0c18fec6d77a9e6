/*
 * Tests the game's rules one call at a time while the game thread is parked in the status page,
 * which waits only for '#', so the test thread alone drives GameScreen. Setup starts stage 1 with
 * slots 1 to 3 filled, and each test sets through reflection the fields it depends on. Scripts are
 * built here as raw bytes and run on their own ScriptVm. Bank tests read the packed resources,
 * once more through a copy of SpriteLoader whose streams give one byte per read. Dialogs that a
 * call shows on the test thread are closed by a second thread.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the game rests on, called directly while the game thread waits on the status page,
 * which reads nothing but '#': scripts, banks, movement, battle rules, saves and decrypt.
 */
public class RulesTest extends GameDriver
{
    /**
     * Opens the pause menu, then its second item, the status page, and waits there; the battle
     * calls below run on the test thread and leave slots 1 to 3 set for the battle tests.
     */
    @BeforeClass
    public static void parkTheGame() throws Exception
    {
        start();
        newGame();
        key('*');
        waitUntil(() -> looping("showPauseMenu"), "the pause menu");
        tap(Canvas.DOWN);
        press(Canvas.FIRE);
        waitIn("showStatus");
        game.startBattle(1);
        game.addPartyMember(1, 2);
        game.addPartyMember(2, 0);
        game.addPartyMember(3, 1);
    }

    // After the long wait the status page still closes on '#'.
    @AfterClass
    public static void leave()
    {
        // Ends the setup battle, then checks that '#' still takes the game from the status page
        // back to the pause menu.
        game.endBattle();
        key('#');
        waitUntil(() -> looping("showPauseMenu"), "the pause menu");
    }

    // Script bytes: a count byte, 2-byte entry offsets, then the code.
    static ScriptVm script(int[] entries, byte[]... code)
    {
        // Each entry offset is written as its low byte followed by 0, so it must be under 256;
        // offsets count from the first byte after this table.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(entries.length);
        for(int entry : entries)
        {
            out.write(entry);
            out.write(0);
        }
        for(byte[] instruction : code)
            out.write(instruction, 0, instruction.length);
        ScriptVm vm = new ScriptVm(2, 256);
        vm.loadCode(out.toByteArray(), 0, out.size());
        return vm;
    }

    /**
     * Raw form: each operand is one byte and the length byte is the operand count, so any operand
     * over 255 is cut to its low byte.
     */
    static byte[] op(int opcode, int... operands)
    {
        byte[] b = new byte[2 + operands.length];
        b[0] = (byte) opcode;
        b[1] = (byte) operands.length;
        for(int k = 0; k < operands.length; k++)
            b[2 + k] = (byte) operands[k];
        return b;
    }

    // A '#' short operand pair op: opcode, then each value as '#', low, high.
    static byte[] shorts(int opcode, int... values)
    {
        // For example, 10000 is written as '#', 0x10, 0x27.
        int[] operands = new int[values.length * 3];
        for(int k = 0; k < values.length; k++)
        {
            operands[k * 3] = '#';
            operands[k * 3 + 1] = values[k] & 255;
            operands[k * 3 + 2] = values[k] >> 8 & 255;
        }
        return op(opcode, operands);
    }

    @Test
    public void scriptJumpsCallsAndReturns()
    {
        // 0: call 1 (5 bytes), add (8), jump to 27 (6), set 100 (8, skipped), return 42 (5) at 27;
        // 1 at 32: set 5, end. 2 at 42: call 3, set 0; 3 at 55: return 7 from inside the call.
        ScriptVm vm = script(new int[] {0, 32, 42, 55}, shorts(12, 1), shorts(17, 10, 1),
                op(11, 27, 0, 0, 0), shorts(16, 10, 100), shorts(23, 42), shorts(16, 10, 5), op(2),
                shorts(12, 3), shorts(16, 10, 0), shorts(23, 7));
        // The return 7 inside entry 3 ends run(2) at once, so the set 0 after that call never runs
        // and flag 10 keeps 6. Only four entries exist, so entry 4 gives -2.
        assertEquals(42, vm.run(0));
        assertEquals(6, GameScreen.flags[10]);
        assertEquals(7, vm.run(2));
        assertEquals(6, GameScreen.flags[10]);
        assertEquals("an unknown entry", -2, vm.run(4));
    }

    // Runs on (1) when flags[11] op value holds, else jumps (2).
    static int compare(int opcode, char comparison, int flag, int value)
    {
        GameScreen.flags[11] = flag;
        // The test is 13 bytes (length 11, as 4 + 3 + 1 + 3). The 5-byte return 1 follows at 13,
        // and the jump target 18 is the return 2.
        return script(new int[] {0}, op(opcode, 18, 0, 0, 0, '#', 11, 0, comparison, '#', value, 0),
                shorts(23, 1), shorts(23, 2)).run(0);
    }

    @Test
    public void conditionalJumpIsTakenWhenTheComparisonIsFalse()
    {
        // flags[11] > 4 holds for 5, so the run falls through to return 1; for 4 it fails and
        // jumps to return 2. Opcode 6 is tested with '!', and an unknown sign counts as false.
        assertEquals(1, compare(3, '>', 5, 4));
        assertEquals(2, compare(3, '>', 4, 4));
        assertEquals(1, compare(3, '<', 3, 4));
        assertEquals(2, compare(3, '<', 4, 4));
        assertEquals(1, compare(3, '=', 4, 4));
        assertEquals(2, compare(3, '=', 5, 4));
        assertEquals(1, compare(6, '!', 5, 4));
        assertEquals(2, compare(6, '!', 4, 4));
        assertEquals("an unknown comparison", 2, compare(3, '?', 4, 4));
    }

    @Test
    public void arithmeticClampsOnlySubtractionAtZeroAndShortsReadTheirForms()
    {
        GameScreen.flags[14] = 9;
        // 3 - 5 on flag 12 stops at 0. Flag 13 goes 7, then + 3 = 10, then ops 19 and 20 with 4
        // and 3, then - 3, and must end at 10. The last set reads its value in the '@' form and
        // gets 0.
        script(new int[] {0}, shorts(16, 12, 3), shorts(18, 12, 5), shorts(16, 13, 7),
                shorts(17, 13, 3), shorts(19, 13, 4), shorts(20, 13, 3), shorts(18, 13, 3),
                shorts(16, 15, 10000), op(16, '#', 14, 0, '@', 'v', '@')).run(0);
        assertEquals(0, GameScreen.flags[12]);
        assertEquals(10, GameScreen.flags[13]);
        // 10000 needs both bytes of the short.
        assertEquals(10000, GameScreen.flags[15]);
        assertEquals("a name reads as 0", 0, GameScreen.flags[14]);
    }

    @Test
    public void banksReadBlocksByTheirTables() throws Exception
    {
        // Bank 3 holds twelve blocks; block 11 is the key script, whose first byte counts its
        // three entries.
        SpriteLoader bank3 = new SpriteLoader(3);
        assertEquals(12, bank3.blockCount);
        assertEquals("the key script's entry count", 3, bank3.readBlock(11, 0)[0]);
        // Picture blocks are stored without the 19 bytes every such PNG shares. Asking for 19 puts
        // them back, so the block starts with the PNG signature and loads as a 128-wide image.
        byte[] title = bank3.readBlock(5, 19);
        assertEquals("decrypt restores the PNG's first bytes", (byte) 0x89, title[0]);
        assertEquals('P', title[1]);
        assertEquals(128, bank3.loadImage(5).getWidth());
        // Index 12 is one past the last block, which gives null.
        assertNull(bank3.readBlock(12, 0));

        SpriteLoader bank4 = new SpriteLoader(4);
        byte[] terrain = bank4.readBlock(0, 0), collision = bank4.readBlock(1, 0), map = bank4.readBlock(2, 0);
        // readBlocks(0, 3, 0) joins blocks 0, 1 and 2 end to end: its first byte is the terrain's
        // width, 12, and its last is the map 1 script's last byte.
        byte[] all = bank4.readBlocks(0, 3, 0);
        assertEquals(terrain.length + collision.length + map.length, all.length);
        assertEquals(12, all[0]);
        assertEquals(map[0], all[terrain.length + collision.length]);
        assertEquals(map[map.length - 1], all[all.length - 1]);

        assertNull("a missing bank", new SpriteLoader(9).readBlock(0, 0));

        // A stream that gives one byte per read makes both methods loop until each block is full;
        // their results must match the ordinary loader's.
        Object trickled = trickling(4);
        assertArrayEquals("a stream giving a byte a read", map, call(trickled, "readBlock", 2, 0));
        assertArrayEquals(all, call(trickled, "readBlocks", 0, 3, 0));
    }

    // A SpriteLoader of its own class loader, whose resource streams give one byte a read.
    static Object trickling(int bank) throws Exception
    {
        // SpriteLoader is defined here from its class file instead of coming from the parent, so
        // its resource reads go through this loader; every other class still comes from the
        // parent.
        ClassLoader loader = new ClassLoader(RulesTest.class.getClassLoader())
        {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
            {
                if(!name.equals("SpriteLoader"))
                    return super.loadClass(name, resolve);
                try
                {
                    byte[] b = Files.readAllBytes(Paths.get(getParent().getResource(name + ".class").toURI()));
                    return defineClass(name, b, 0, b.length);
                } catch(Exception e)
                {
                    throw new ClassNotFoundException(name, e);
                }
            }

            public InputStream getResourceAsStream(String name)
            {
                return new FilterInputStream(getParent().getResourceAsStream(name))
                {
                    public int read(byte[] b, int off, int len) throws IOException
                    {
                        // Reads at most one byte per call.
                        return super.read(b, off, Math.min(len, 1));
                    }
                };
            }
        };
        // The new class is not the compiled SpriteLoader type, so it is built, and later called,
        // by reflection.
        return loader.loadClass("SpriteLoader").getConstructor(int.class).newInstance(bank);
    }

    static byte[] call(Object loader, String method, Object... args) throws Exception
    {
        // Every argument is looked up as an int parameter.
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, int.class);
        return (byte[]) loader.getClass().getMethod(method, types).invoke(loader, args);
    }

    /**
     * Moves the player to (x, y) and asks whether it can step in the given direction. Going by map
     * 1, 1 is down, 2 left, 3 right and 4 up.
     */
    boolean canMove(int x, int y, int direction)
    {
        game.setUnitPosition(0, x, y);
        return game.canMoveUnit(0, direction);
    }

    @Test
    public void movementIsBlockedByWallsUnitsWideUnitsAndEdges()
    {
        // The wall at (3, 5) blocks the step down from (3, 4), while (2, 5) is open. Unit 3 at (6,
        // 8) blocks right from (5, 8) and left from (7, 8).
        assertFalse("wall", canMove(3, 4, 1));
        assertTrue(canMove(2, 4, 1));
        assertFalse("unit", canMove(5, 8, 3));
        assertFalse("unit", canMove(7, 8, 2));
        // Unit 4 at (8, 2) is 32 wide and holds (8, 2) and (9, 2). So left from (10, 2) and down
        // from (9, 1) are blocked, and down from (10, 1) is not.
        assertFalse("a wide unit's right tile", canMove(10, 2, 2));
        assertFalse(canMove(9, 1, 1));
        assertTrue(canMove(10, 1, 1));
        // Unit 4 cannot step right onto the player at (10, 2). With the player away at (11, 11) it
        // can, but from (10, 2) its right tile would leave the 12-wide map. Unit 4 is then put
        // back at (8, 2).
        game.setUnitPosition(0, 10, 2);
        assertFalse("a wide unit's own right tile", game.canMoveUnit(4, 3));
        game.setUnitPosition(0, 11, 11);
        assertTrue(game.canMoveUnit(4, 3));
        game.setUnitPosition(4, 10, 2);
        assertFalse("a wide unit's right tile at the edge", game.canMoveUnit(4, 3));
        game.setUnitPosition(4, 8, 2);
        // The corners check the map's edges in all four directions.
        assertFalse("edge", canMove(0, 0, 4));
        assertFalse(canMove(0, 0, 2));
        assertFalse(canMove(11, 11, 3));
        assertFalse(canMove(11, 11, 1));
    }

    @Test
    public void cameraScrollsPastTheMarginsUntilTheMapEdge()
    {
        // Every case here fits a camera column equal to the player's column minus 4, kept within 0
        // to 4: x 4 keeps 0, x 5 gives 1, x 9 stays at 4 and x 7 gives 3. Rows behave alike, with
        // y 5 giving 1 and y 3 giving 0.
        game.setCamera(0, 0);
        game.setUnitPosition(0, 3, 0);
        game.stepUnit(3);
        assertEquals(0, GameScreen.cameraX);
        game.stepUnit(3);
        assertEquals(1, GameScreen.cameraX);
        assertEquals(5, get("unitX", 0));
        game.setCamera(4, 0);
        game.setUnitPosition(0, 8, 0);
        game.stepUnit(3);
        assertEquals("the camera stops at the map edge", 4, GameScreen.cameraX);
        assertEquals(9, get("unitX", 0));
        game.stepUnit(2);
        assertEquals(4, GameScreen.cameraX);
        game.stepUnit(2);
        assertEquals(3, GameScreen.cameraX);
        game.setCamera(0, 0);
        game.setUnitPosition(0, 11, 4);
        game.stepUnit(1);
        assertEquals(1, GameScreen.cameraY);
        game.stepUnit(4);
        game.stepUnit(4);
        assertEquals(0, GameScreen.cameraY);
        assertEquals(3, get("unitY", 0));
    }

    /**
     * Sets an int static such as stageId, which setByte cannot do.
     */
    static void setInt(String name, int value) throws Exception
    {
        field(name).setInt(null, value);
    }

    @Test
    public void commandsAreRefusedForMpAllyItemsAndEscape() throws Exception
    {
        // 5 MP is too little for an attack. The refusal code gives the cause: 1 for MP, 2 for no
        // ally, 3 for no items, 4 for no escape.
        setByte("playerMp", 5);
        assertEquals("MP", 1, game.checkCommand(0));
        assertEquals("defend costs nothing", 0, game.checkCommand(1));
        setByte("playerMp", 15);
        // 15 MP is still too little for the joint attack.
        assertEquals(1, game.checkCommand(2));
        set("partyActive", 3, 0);
        assertEquals("no ally", 2, game.checkCommand(2));
        set("partyActive", 3, 1);
        for(int k = 0; k < 5; k++)
            set("itemCounts", k, 0);
        assertEquals("no items", 3, game.checkCommand(3));
        set("itemCounts", 4, 1);
        assertEquals(0, game.checkCommand(3));
        // Of stages 0 to 11, only stages 1, 7, 8 and 11 allow escape.
        for(int stage = 0; stage < 12; stage++)
        {
            setInt("stageId", stage);
            boolean escape = stage == 1 || stage == 7 || stage == 8 || stage == 11;
            assertEquals("stage " + stage, escape ? 0 : 4, game.checkCommand(4));
        }
        // Set back for the tests that follow.
        setByte("playerMp", 100);
    }

    // Plays a timed action, pressing fire from within the paint of the frame `press` counts to
    // (0: never), and tells which pose the player took.
    static Set<Integer> timed(Runnable action, java.util.function.IntSupplier frame, int press)
    {
        Set<Integer> poses = new HashSet<>();
        // A press of 0 starts as already pressed, so no key is sent. The key is only pressed and
        // never released.
        boolean[] pressed = {press == 0};
        onPaint = () -> {
            // Slot 2 is the player; its pose on each frame is kept.
            poses.add(get("partyAction", 2));
            if(!pressed[0] && frame.getAsInt() == press)
            {
                pressed[0] = true;
                game.keyPressed(game.getKeyCode(Canvas.FIRE));
            }
        };
        action.run();
        onPaint = null;
        return poses;
    }

    @Test
    public void attackHitsOnlyOnAPressAtTheFifthFrame() throws Exception
    {
        // Stage 1 with the tutorial off and no martial art, so each call is one plain attack on
        // enemy 1 at 40 HP.
        setInt("stageId", 1);
        setByte("tutorialPending", 0);
        setByte("martialArt", -1);
        // A press on frame 5 takes 3 HP. A press on frame 2 misses but still shows pose 3, and no
        // press shows neither.
        for(int press : new int[] {5, 2, 0})
        {
            set("partyHp", 1, 40);
            Set<Integer> poses = timed(() -> game.playerAttack(1),
                    () -> get("partyAction", 2) == 1 ? get("partyTimer", 2) : -1, press);
            assertEquals("press at " + press, press == 5 ? 37 : 40, get("partyHp", 1));
            assertEquals("an early press still swings", press != 0, poses.contains(3));
        }
    }

    @Test
    public void defenceBlocksOnlyOnAPressAtFramesFourAndFive() throws Exception
    {
        setInt("stageId", 1);
        setByte("martialArt", 0x01);
        set("partyPower", 1, 10);
        // The frame count only places the early press on the first painted frame.
        int[] frame = {0};
        // press 1: at the attacker's strike (frame 4); 2: on the first frame; 0: never.
        for(int press : new int[] {1, 2, 0})
        {
            // Enemy power 10 takes 50 HP to 40, and a timed block leaves 44. Either way MP ends at
            // 100, up from 95.
            setByte("playerHp", 50);
            setByte("playerMp", 95);
            frame[0] = 0;
            Set<Integer> poses = timed(() -> game.playDefense(1, 1), () -> {
                frame[0]++;
                return press == 1 ? (get("partyAction", 1) == 3 ? 1 : -1) : frame[0] == 1 ? 2 : -1;
            }, press);
            assertEquals("press " + press, press == 1 ? 44 : 40, get("playerHp"));
            assertEquals("block, early, late poses", press == 1 ? 6 : press == 2 ? 7 : 4,
                    poses.contains(6) ? 6 : poses.contains(7) ? 7 : 4);
            assertEquals(100, get("playerMp"));
        }
    }

    @Test
    public void jointAttackHitsOnlyOnAPressAtTheSixthFrame() throws Exception
    {
        // With ally power 8, a press on the ally's sixth frame takes enemy 1 from 100 to 72. A
        // press on the fifth leaves it at 100, and the player lunges alone (pose 12).
        setByte("martialArt", 0x01);
        set("partyPower", 3, 8);
        for(int press : new int[] {6, 5})
        {
            set("partyHp", 1, 100);
            int[] frames = {0};
            Set<Integer> poses = timed(() -> game.playJointAttack(1),
                    () -> get("partyAction", 3) == 1 ? ++frames[0] : -1, press);
            assertEquals("press at " + press, press == 6 ? 72 : 100, get("partyHp", 1));
            assertEquals("a wrong press lunges alone", press == 5, poses.contains(12));
        }
    }

    // Runs the action on this thread, closing its dialog boxes with fire as a player does.
    static void closingDialogs(Runnable action) throws Exception
    {
        // The action runs on this thread, so its dialog loop does too. The closer watches this
        // thread's stack and presses fire whenever it is in showDialog.
        Thread self = Thread.currentThread();
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        Thread closer = new Thread(() -> fireUntil(self, done::get, "the action's end"));
        closer.start();
        try
        {
            action.run();
        } finally
        {
            // Set in finally, so the closer stops even if the action throws.
            done.set(true);
            closer.join(5000);
        }
    }

    @Test
    public void levelUpComesWhenHitsReachTheThreshold() throws Exception
    {
        // Plain attack rounds: enemy 0 and the ally off, enemy 1 with 100 HP and no power, and
        // command 0 chosen for the player.
        setInt("stageId", 1);
        setByte("tutorialPending", 0);
        setByte("martialArt", 0x00);
        setByte("hitCount", 2);
        setByte("playerHp", 50);
        set("partyActive", 0, 0);
        set("partyActive", 3, 0);
        set("partyHp", 1, 100);
        set("partyPower", 1, 0);
        set("selectedCommand", 2, 0);
        // Each round's timed hit adds one, giving 3 and then 4, which reaches level 1 and sets
        // playerHp to the skill's level 1 value.
        for(int round = 1; round <= 2; round++)
        {
            fireWhen(() -> get("partyAction", 2) == 1 && get("partyTimer", 2) == 5);
            closingDialogs(() -> game.runBattleRound(20));
            assertEquals(2 + round, get("hitCount"));
        }
        assertEquals("level 1 at 4 hits", 0x01, get("martialArt"));
        assertEquals(TextData.skillHp[0][1], get("playerHp"));
        // With martialArt at 0x09 and the hit count at 127, the round must leave playerHp at 50.
        setByte("martialArt", 0x09);
        setByte("hitCount", 127);
        setByte("playerHp", 50);
        closingDialogs(() -> game.runBattleRound(20));
        set("partyActive", 3, 1);
        assertEquals("no level-up past the top level", 50, get("playerHp"));
    }

    // Enemy 1's HP after the boss check of the stage.
    static int recover(int stage, int hp) throws Exception
    {
        setInt("stageId", stage);
        set("partyHp", 1, hp);
        // The boss check may show a dialog, so it runs with the closer.
        closingDialogs(game::checkBossRecover);
        return get("partyHp", 1);
    }

    @Test
    public void bossesRecoverInStagesSixAndNine() throws Exception
    {
        // Stage 6 leaves 81 alone and raises 80 to 82. Stage 9 leaves 61 alone and takes 15 to
        // either 62 or 22. Stage 5 changes nothing.
        assertEquals(81, recover(6, 81));
        assertEquals(82, recover(6, 80));
        assertEquals(61, recover(9, 61));
        int hp = recover(9, 15);
        assertTrue(hp == 62 || hp == 22);
        assertEquals(15, recover(5, 15));
    }

    // The stat after using the item from the value given.
    static int use(int item, String stat, int before)
    {
        setByte(stat, before);
        game.useItem(item, 0);
        return get(stat);
    }

    @Test
    public void itemsCapHpAt120AndMpAt100()
    {
        // One of each item, so every use below has stock.
        for(int k = 0; k < 5; k++)
            set("itemCounts", k, 1);
        // Item 0 adds 10. Item 1 from 110 and item 3 from 100 both stop at 120. Item 4 takes MP
        // from 90 to 100 and uses up its one count.
        assertEquals(60, use(0, "playerHp", 50));
        assertEquals(120, use(1, "playerHp", 110));
        assertEquals(120, use(3, "playerHp", 100));
        assertEquals(100, use(4, "playerMp", 90));
        assertEquals(0, get("itemCounts", 4));
    }

    @Test
    public void saveThenLoadRestoresAndARecordOfTheWrongLengthIsRefused() throws Exception
    {
        game.setUnitPosition(0, 4, 1);
        // A negative flag checks that values survive the save with their sign.
        GameScreen.flags[60] = -1234;
        setByte("playerHp", 33);
        // Everything changed after the save must be undone by readSave.
        assertTrue(game.saveGame());
        game.setUnitPosition(0, 6, 1);
        GameScreen.flags[60] = 5;
        setByte("playerHp", 10);
        assertTrue(game.readSave());
        assertEquals(4, get("unitX", 0));
        assertEquals(-1234, GameScreen.flags[60]);
        assertEquals(33, get("playerHp"));
        assertEquals(1, GameScreen.mapIndex);

        // Record 1 of the "game" store holds the save, and the store lives in memory, as start
        // asks. A 622-byte record is refused, and flag 60 keeps its value.
        RecordStore store = RecordStore.openRecordStore("game", true);
        store.setRecord(1, new byte[622], 0, 622);
        store.closeRecordStore();
        GameScreen.flags[60] = 5;
        assertFalse(game.readSave());
        assertEquals(5, GameScreen.flags[60]);
    }

    @Test
    public void decryptXorsWithTheKeyTakenFromFlag100() throws Exception
    {
        // The key flag is set for the first panel load and cleared before the second, so decrypt
        // runs between the two loads and the panel ends as the 128-wide picture again.
        GameScreen.flags[100] = 0x15A;
        game.loadPanelTexture(0);
        byte[] data = {0, 0, 0x10, 0x20};
        // With 2 as its argument, decrypt turns the two leading zeros into 0x89 and 'P', the start
        // of the PNG signature, and the last two bytes change with the key.
        game.decrypt(data, 2);
        GameScreen.flags[100] = 0;
        game.loadPanelTexture(0);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 0x4A, 0x7A}, data);
        assertEquals(128, ((javax.microedition.lcdui.Image) field("panelTexture").get(null)).getWidth());
    }
}
