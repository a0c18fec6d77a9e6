import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Runnable so this object is also the game thread's body; paint, keyPressed and keyReleased arrive
 * on the system event thread and only run keyScript entries, while the blocking loops below run on
 * the game thread and poll the static input flags.
 */
public class GameScreen extends FullCanvas implements Runnable {
    /**
     * Owning MIDlet, used to forward visibility changes to startApp and pauseApp and to exit once
     * the startup script finishes.
     */
    private BJGame midlet;

    // Logic thread reference
    private volatile Thread loopThread;
    /**
     * Gate checked by waitMillis on the game thread; while it is false every frame wait keeps
     * sleeping in 100 ms steps, so all game loops freeze until resume() sets it.
     */
    private boolean running;
    /**
     * Created and seeded from the clock in the constructor; randomByte depends on that having run
     * first.
     */
    private static Random rng;

    // frame delay in milliseconds
    private static int frameDelay = 40;

    // screen dimensions
    public static int screenWidth = 128;
    /**
     * 128 pixels equals viewCols and viewRows tiles of 16 pixels, which drawTile and drawUnits
     * assume when they turn a view tile into pixels by shifting left 4.
     */
    public static int screenHeight = 128;

    // visible map area in tiles
    public static int viewCols = 8;
    public static int viewRows = 8;

    // distance in tiles from the view edge before the camera scrolls
    public static int scrollMarginCols = 4;
    /**
     * scrollMarginCols is the column margin for left and right steps, scrollMarginRows the row
     * margin for up and down.
     */
    public static int scrollMarginRows = 4;

    // color definitions
    public static int textColor = 0;
    public static int whiteColor = 16777215;

    // Input flags
    public static boolean upKey = false;
    /**
     * The direction and fire flags are set by mapKeyToInput through handleKeys, which first clears
     * every flag, and each stays true until the loop that reads it clears it, so a press made
     * between two frames is still seen on the next poll.
     */
    public static boolean downKey = false;
    public static boolean leftKey = false;
    public static boolean rightKey = false;
    public static boolean fireKey = false;
    public static boolean starKey = false;
    // volatile: showStatus spins on it until the key handler sets it.
    public static volatile boolean hashKey = false;

    public StringBuffer mapLabel = new StringBuffer("map:");
    /**
     * Receives the first 19 bytes of bank 0 in runStartup; decrypt copies up to that many of them
     * over the start of a buffer before XORing the rest.
     */
    private static byte[] pngHeader = new byte[19];
    /**
     * drawTitleMenu shows entry labelIndex and runTitleMenu passes its choice 0 to 3, so the first
     * four entries are the labels of the title choices.
     */
    public static String[] menuLabels = new String[10];
    /**
     * Shared with scripts through compareFlag, runTitleMenu and the battle results. saveGame
     * stores each entry as two bytes and readSave casts them back to short, so only values within
     * 16-bit range survive a save. flags[100] feeds cipherKey and flags[101] can override the
     * title choice.
     */
    public static int[] flags = new int[256];
    /**
     * Map number counted from 1: loadMap reads bank 4 blocks starting at (mapIndex - 1) * 3, so
     * map 2 starts at block 3.
     */
    public static byte mapIndex = 0;
    /**
     * Colour of the fade overlay in the 12-bit colour part of a 4444 pixel: 0 gives black and
     * 4095, with all twelve colour bits set, gives white.
     */
    private short fadeColor = 0;

    // non-zero while the fade overlay is drawn
    private byte fadeOverlay = 0;
    /**
     * Fetched again from screenGraphics on each drawPixelRect call, because the Graphics handed to
     * paint belongs to that paint call.
     */
    private DirectGraphics directGraphics;
    /**
     * Every screen loop draws into this 128 by 128 image through offscreen; drawBuffer copies it
     * to the display during paint.
     */
    private Image backBuffer;
    private Graphics offscreen;
    /**
     * Set at the start of each paint; drawBuffer and drawPixelRect draw on it, so they take effect
     * only when called while keyScript entry 0 runs inside paint.
     */
    public Graphics screenGraphics = null;
    /**
     * Raw code of the last key pressed; keyPressed stores it before running keyScript entry 1, and
     * handleKeys and readGameAction read it.
     */
    public int keyCode;
    public int gameAction;

    // 1 while a key is held; keyPhase follows one press until it is consumed and released.
    private int keyHeld = -1;
    /**
     * Values: 0 idle, 1 pressed and not yet consumed, 2 consumed while still held, 3 released
     * before it was consumed.
     */
    private int keyPhase = 0;
    private int counter = 0;
    private static byte cipherKey = 0;

    // The resource banks /0 to /4
    public static SpriteLoader[] banks = new SpriteLoader[5];

    // Script machines: the main script, which a loaded map's script replaces; the start script;
    // the key script, whose entries paint and take key presses and releases.
    public static ScriptVm mainScript;
    public static ScriptVm startScript;
    public static ScriptVm keyScript;

    /**
     * Holds a bank 3 image only while drawPortrait or the title menu needs it; it is set back to
     * null afterwards, with System.gc(), so the large image does not stay in memory.
     */
    private static Image transitionImage;
    /**
     * Loaded by loadPanelTexture; drawFrameBox repeats one of its pixel rows to fill a box.
     */
    private static Image panelTexture;
    /**
     * Sheet of 16 by 16 tiles, eight per row, addressed by the tile bytes of terrain and
     * overlayTiles. startBattle drops it to free memory and endBattle loads it again.
     */
    private static Image tileSheet;

    // Unit sprites
    private static Image[] unitSprites;
    /**
     * Battle-only images: statusIcons is the command strip of drawStatusBar and battleBackground
     * the scene; startBattle loads both and releaseBattleImages clears them.
     */
    private static Image statusIcons;
    private static Image battleBackground;
    /**
     * Ten slots of 48 by 48 battle sheets; column 0 is drawn while standing, approaching and
     * recoiling, column 1 while striking, holding and guarding. loadMapImages creates the array
     * and addPartyMember fills it.
     */
    private static Image[] battleSprites;

    /**
     * Set by runMap when a direction key was taken this frame, whether or not stepUnit could move;
     * it lets the trigger-cell check run after a step.
     */
    private boolean moved = false;

    /**
     * Top-left map tile of the 8 by 8 view; stepUnit, loadMap and scrollCamera keep it within the
     * map.
     */
    public static byte cameraX = 0;
    public static byte cameraY = 0;
    /**
     * Map size in tiles, read from the map data by readTerrain and again by readCollision; the
     * layer arrays below cap both at 24.
     */
    public static short mapWidth;
    public static short mapHeight;

    // Map tile data
    public static byte[][] terrain = new byte[24][24];
    /**
     * Overlay tile per cell, in the same encoding as terrain; drawn only where collision bits 5
     * and 6 select a drawing pass.
     */
    public static byte[][] overlayTiles = new byte[24][24];
    /**
     * Per-cell flags: bit 7 blocks movement, bit 4 marks a trigger cell whose low nibble is the
     * main-script entry runMap runs, and bits 5 and 6 put the overlay under units (64) or over
     * them (96).
     */
    public static byte[][] collision = new byte[24][24];

    // Unit data
    private static int unitCount = 0;
    /**
     * Scratch arrays for drawUnits: slot numbers and their Y keys, sorted together so lower units
     * are drawn later.
     */
    private static byte[] unitOrder = new byte[8];
    private static byte[] unitSortKey = new byte[8];
    /**
     * 1 when the slot is in use; set through the high nibble given to setUnitState and restored by
     * readSave.
     */
    private static byte[] unitActive = new byte[8];
    /**
     * Tile coordinates of the unit's left column; a 32-pixel-wide unit also covers x + 1.
     */
    private static byte[] unitX = new byte[8];
    private static byte[] unitY = new byte[8];
    /**
     * Sprite size in pixels; width / 16 is the number of columns the unit takes in collision
     * checks.
     */
    private static byte[] unitWidth = new byte[8];
    private static byte[] unitHeight = new byte[8];
    /**
     * For the player this is the facing set by stepUnit (1 down, 2 left, 3 right, 4 up); for other
     * units it is the 1-based animation frame that updateUnits advances.
     */
    private static byte[] unitFrame = new byte[8];
    /**
     * For the player the walk tick wraps at this count; for other units the animation frame wraps
     * to 1 after it.
     */
    private static byte[] unitFrameCount = new byte[8];
    private static byte[] unitFrameTick = new byte[8];
    /**
     * Counter for updateUnits, where a unit acts on every third call; stepUnit clears the
     * player's.
     */
    private static byte[] unitDelay = new byte[8];
    /**
     * Main-script entry runMap runs when fire is pressed facing this unit; -1 for none.
     */
    private static byte[] unitScriptSlot = new byte[8];
    /**
     * Index into unitSprites, -1 for none; drawUnits skips units without a loaded image.
     */
    private static byte[] unitImageIndex = new byte[8];
    /**
     * Behaviour read by updateUnits: 1 wanders a step left or right, 2 plays its animation; other
     * values leave the unit still.
     */
    private static byte[] unitState = new byte[8];

    // 1 until the attack tutorial has been shown
    private static byte tutorialPending = 1;
    /**
     * Battle stage set by runBattle or startBattle, -1 after resetGame. Stage 0 enables the attack
     * tutorial and the timing messages, stages 6 and 9 enable boss healing, and canEscape also
     * tests it.
     */
    private static int stageId = -1;

    // Party state (up to 4 members)
    private static byte[] partyActive = new byte[4];
    /**
     * Per-slot state of the attack animations; each routine moves slots through its own sequence
     * of these codes, and in each routine state 0 draws the slot at its origin.
     */
    private static byte[] partyAction = new byte[4];
    /**
     * Frame counter per slot for states that time themselves, as in playerAttack; playAttack and
     * playDefense use one shared counter instead.
     */
    private static byte[] partyTimer = new byte[4];
    /**
     * Index into battleSprites, set by addPartyMember.
     */
    private static byte[] partyImage = new byte[4];
    /**
     * Only index 2, the player's choice, is used: 0 runs playerAttack, 1 playDefense, 2
     * playJointAttack, 3 opens the item menu, 4 ends the battle with result 6.
     */
    private static byte[] selectedCommand = new byte[4];
    /**
     * HP of enemies and ally; the player's own HP is playerHp, and partyHp[2] is only lowered by
     * animations that target slot 2.
     */
    private static byte[] partyHp = new byte[4];
    /**
     * Damage each slot deals when it attacks, set per stage in runBattle and startBattle.
     */
    private static byte[] partyPower = new byte[4];
    private static byte[] partyReserve = new byte[4];
    private static byte[][] partySpare = new byte[4][10];
    private static byte[] partyExtra = new byte[4];

    // Battle positions and movement tables (indexed by party member and target)
    private static final byte[][] partyOrigin = {{32, 0}, {0, 16}, {92, 32}, {64, 48}};
    /**
     * partyDx and partyDy give the per-frame step of a mover (first index) toward a target (second
     * index). Example: the player, slot 2, approaching enemy 1 moves by -10 in x and -2 in y each
     * frame.
     */
    private static final byte[][] partyDy = {{0, 0, 4, 5}, {0, 0, 2, 4}, {-5, -2, 0, 0}, {-5, -3, 0, 0}};
    private static final byte[][] partyDx = {{0, 0, 7, 2}, {0, 0, 10, 6}, {-6, -10, 0, 0}, {-2, -6, 0, 0}};
    /**
     * Per-frame recoil of a struck slot: enemies move up and left, player and ally down and right,
     * the player only sideways in playAttack.
     */
    private static final int[] partyBump = {-2, -2, 2, 2};
    private static final byte[] menuSpacing = {10, 5, 15};

    // MP cost of each battle command
    private static final byte[] commandCost = {10, 0, 20, 0, 0};

    // Encounter table
    private static final byte[][] encounterTable = {{-1, 3, 8, -1}, {7, 7, 8, 2}, {3, 3, 8, 1}, {-1, 4, 8, 1}, {-1, 6, 8, -1},
            {-1, 6, 8, -1}, {6, 6, 8, -1}, {-1, 5, 8, 1}, {3, 3, 8, 1}, {-1, 5, 8, 1}, {7, 7, 8, 2}, {-1, 5, 8, -1}};

    // Player stats
    private static byte playerHp = 10;
    /**
     * Capped at 100 by useItem and by the 10 points each playDefense restores; resetPlayer and
     * endBattle set it back to 100.
     */
    private static byte playerMp = 100;

    // Inventory counts
    private static byte[] itemCounts = new byte[5];

    // martial art: high nibble style, low nibble level
    private static byte martialArt;
    /**
     * Successful hits with the current martial art; a level-up keeps it and setSkill resets it.
     */
    private static byte hitCount;
    /**
     * Hits still needed for the next level, shown on the status page; derived from skillStats and
     * hitCount, and not saved.
     */
    private static byte levelUpLeft;

    public int figA = 0;
    public int figB = 0;
    public int menuResult = -1;
    public String text = null;
    public String[] textLines = null;
    public int textLineCount = 0;
    public String caption = null;
    /**
     * One screen-width row of 4444 pixels; drawPixelRect repeats it for every row of the overlay.
     */
    private static short[] pixelRow = null;

    // Message rendering state.
    public static int messageCount = 0;
    /**
     * Lines of the current dialog box; showDialog mode 0 starts a new list and mode 1 appends, up
     * to ten lines.
     */
    public static String[] messageLines = new String[10];

    /**
     * Builds the back buffer, scripts and banks, registers itself as BJGame.gameCore and starts
     * the game thread last, since that thread uses all of them at once.
     */
    public GameScreen(BJGame midlet) {
        loopThread = null;
        this.midlet = midlet;
        rng = new Random();
        rng.setSeed(System.currentTimeMillis());
        backBuffer = Image.createImage(screenWidth, screenHeight);
        offscreen = backBuffer.getGraphics();
        offscreen.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        // pixelRow has to exist before any fade, and has screenWidth entries so a full-width
        // overlay row fits.
        pixelRow = new short[screenWidth];
        fadeOverlay = 0;
        mainScript = new ScriptVm(2, 6144);
        startScript = new ScriptVm(2, 300);
        keyScript = new ScriptVm(2, 64);
        for(int idx = 0; idx < 5; idx++)
        {
            // Bank idx is read on demand through this loader; runStartup loads bank 0 whole.
            banks[idx] = new SpriteLoader(idx);
        }
        running = false;
        // The game thread reads BJGame.gameCore at once, before BJGame's constructor could set it.
        BJGame.gameCore = this;
        loopThread = new Thread(this);
        // The game thread starts the startup script at once; every game loop then waits in
        // waitMillis until resume() sets running.
        loopThread.start();
    }

    /**
     * Body of the game thread: once the startup script returns non-zero the MIDlet exits.
     */
    public final void run() {
        runStartup();
        exitGame();
    }

    // Entry 0 of the event script handles painting
    protected void paint(Graphics g) {
        // Kept so that drawBuffer and drawPixelRect, when called while entry 0 runs, draw onto
        // this paint's Graphics.
        screenGraphics = g;
        keyScript.run(0);
    }

    /**
     * Runs on the event thread; keyCode is stored first because handleKeys and readGameAction read
     * it.
     */
    public void keyPressed(int code) {
        keyCode = code;
        keyScript.run(1);
    }

    /**
     * The released key's code is not stored, so entry 2 cannot tell which key was let go;
     * handleKeysUp works from keyPhase alone.
     */
    public void keyReleased(int code) {
        keyScript.run(2);
    }

    /**
     * resume and pause only toggle running; waitMillis on the game thread notices the change at
     * its next 100 ms check.
     */
    public synchronized void resume() {
        running = true;
    }

    public synchronized void pause() {
        running = false;
    }

    public void readGameAction() {
        gameAction = this.getGameAction(keyCode);
    }

    /**
     * The shift pair clears the sign bit so the remainder is never negative, giving a value from 0
     * to max - 1. With max 3 the result is 0, 1 or 2; max 0 throws ArithmeticException.
     */
    public static byte randomByte(int max) {
        return (byte)((rng.nextInt() << 1 >>> 1) % max);
    }

    /**
     * Clears keyHeld and every flag so that a key pressed or held before a new screen cannot act
     * in it; keyPhase is left as it is.
     */
    public void resetInput() {
        keyHeld = 0;
        rightKey = false;
        leftKey = false;
        downKey = false;
        upKey = false;
        fireKey = false;
        hashKey = false;
        starKey = false;
    }

    /**
     * A movement key sets keyPhase to 1. Consuming it moves the phase to 2, so the later
     * release clears keyHeld. If the key was already released (phase 3), keyHeld is cleared
     * here. Either way a tap gives one step, while a held key keeps keyHeld at 1 and repeats
     * every frame.
     */
    public void consumeInput() {
        if(this.keyPhase == 1) {
            this.keyPhase = 2;
        } else {
            if(this.keyPhase == 3) {
                this.keyHeld = 0;
            }
        }
    }

    /**
     * Only the five game actions set a flag and move keyPhase to 1; other keys leave everything
     * cleared by handleKeys.
     */
    public void mapKeyToInput() {
        switch(gameAction) {
            case UP:
                upKey = true;
                this.keyPhase = 1;
                break;
            case LEFT:
                leftKey = true;
                this.keyPhase = 1;
                break;
            case RIGHT:
                rightKey = true;
                this.keyPhase = 1;
                break;
            case DOWN:
                downKey = true;
                this.keyPhase = 1;
                break;
            case FIRE:
                fireKey = true;
                this.keyPhase = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Copies the whole back buffer to the current paint target; it takes effect only when called
     * during paint.
     */
    public void drawBuffer() {
        screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Visibility changes are forwarded to the MIDlet's startApp and pauseApp.
     */
    protected void showNotify() {
        midlet.startApp();
    }

    protected void hideNotify() {
        midlet.pauseApp();
    }

    // Fills the row array with a 4444 ARGB colour; alpha goes in the top nibble.
    public void fillPixelRow(int color, int alpha) {
        // Alpha is expected in 0 to 15 and lands in the top nibble. Example: alpha 15 with colour
        // 0 gives 0xF000, opaque black, while alpha 0 gives a fully transparent pixel.
        for(int x = 0; x < screenWidth; x++) {
            pixelRow[x] = (short)((alpha << 12) + (color & 0xFFF));
        }
    }

    // Draws a w x h rect using the pixel row set by fillPixelRow.
    public void drawPixelRect(int x, int y, int w, int h) {
        // The overlay is drawn only while a fade has set fadeOverlay, so paints outside a fade
        // skip it.
        if(fadeOverlay == 0) {
            return;
        }
        // Drawn straight onto the paint Graphics, not into the back buffer, so the overlay covers
        // only the frame being painted and the buffer itself stays unfaded.
        directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
        for(int row = 0; row < h; row++) {
            // Each call draws one row of w pixels from pixelRow with transparency, so w must not
            // exceed screenWidth.
            directGraphics.drawPixels(pixelRow, true, 0, w, x, row + y, w, 1, 0, 4444);
        }
    }

    // Draws text with a one-pixel outline.
    public void drawOutlinedText(String text, int x, int y, int fgColor, int outlineColor) {
        // The outline is the text drawn four times, one pixel left, right, up and down, in
        // outlineColor; the final draw at (x, y) in fgColor sits on top.
        offscreen.setColor(outlineColor);
        offscreen.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        offscreen.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        offscreen.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        offscreen.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        offscreen.setColor(fgColor);
        offscreen.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Loads a binary resource and returns its bytes.
    public byte[] loadResource(String path) {
        try {
            int ch = 0;
            // Reads one byte at a time until end of stream; an IOException while reading returns
            // null.
            InputStream in = getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while((ch = in.read()) != -1) {
                out.write(ch);
            }
            byte data[] = out.toByteArray();
            in.close();
            out.close();
            return data;
        } catch(IOException ioexception) {
            return null;
        }
    }

    // Repaints, then waits lParam ms.
    public void refreshFrame(int millis) {
        // serviceRepaints blocks until paint has run, so the frame just drawn is on screen before
        // the wait, and the wait also holds while the game is paused.
        this.repaint();
        this.serviceRepaints();
        waitMillis(millis);
    }

    public void drawFrame() {
        drawBuffer();
    }

    /**
     * A release before the press was consumed (phase 1) only marks phase 3, so the pending step
     * still happens once in consumeInput.
     */
    public void handleKeysUp() {
        if(keyPhase == 2) {
            keyHeld = 0;
        } else {
            if(keyPhase == 1) {
                keyPhase = 3;
            }
        }
    }

    // Maps the pressed key to the input flags; '*' and '#' are handled directly.
    public void handleKeys() {
        // Setting keyHeld and clearing every flag means only the latest key is held. '*' and
        // '#' are tested against the raw key code because they have no game action.
        keyHeld = 1;
        rightKey = false;
        leftKey = false;
        downKey = false;
        upKey = false;
        fireKey = false;
        hashKey = false;
        starKey = false;
        if(keyCode == '*') {
            starKey = true;
            keyPhase = 1;
            return;
        }
        if(keyCode == '#') {
            hashKey = true;
            keyPhase = 1;
            return;
        }
        readGameAction();
        mapKeyToInput();
    }

    // Mode 0 only stores the first line; modes 1 and 2 show the dialog box until a key is pressed.
    public void showDialog(int dialogMode, String newText) {
        // Mode 0 prepares the first line of a two-line box: it resets the list to one line and
        // returns without drawing. Example: showDialog(0, a) and then showDialog(1, b) show a and
        // b together in one box.
        if(dialogMode == 0) {
            messageCount = 0;
            messageLines[messageCount++] = newText;
            return;
        }
        if(dialogMode == 1) {
            // Mode 1 appends to whatever is stored; after a box of two or more lines the list was
            // emptied, so mode 1 alone then shows a single line.
            messageLines[messageCount++] = newText;
        } else if(dialogMode == 2) {
            messageCount = 0;
            messageLines[messageCount++] = newText;
        }
        // Clearing input first keeps a key press from before the box from closing it at once.
        resetInput();
        // The box fills the bottom 40 pixels; lines start 4 pixels into it and are 14 pixels
        // apart, so on a 128-pixel screen the first two sit at y 92 and 106.
        int boxHeight = 40;
        int bounce = 0;
        boolean closed = false;
        while(!closed) {
            drawPanel(0, screenHeight - boxHeight, screenWidth, boxHeight);
            offscreen.setColor(102, 51, 0);
            for(int line = 0; line < messageCount; line++)
                offscreen.drawString(messageLines[line], 8, (screenHeight - boxHeight) + 4 + 14 * line, Graphics.TOP | Graphics.LEFT);

            // The arrow bobs between offsets 0 and 2 as bounce cycles.
            drawArrow(56, (screenHeight - boxHeight) + 30 + bounce, 1, 16711680);
            bounce += 2;
            if(bounce >= 4)
                bounce = 0;
            refreshFrame(frameDelay);
            // Fire, '*' or down closes the box; each of them is cleared so the same press does not
            // act on the next screen.
            if(fireKey || starKey || downKey) {
                downKey = false;
                starKey = false;
                fireKey = false;
                closed = true;
            }
        }
        // After a one-line box the list is kept, so a later mode 1 call adds a second line under
        // it.
        if(messageCount >= 2)
            messageCount = 0;
    }

    // Fills the canvas with black (mode==0) or white (mode!=0).
    public void fillBackground(int mode) {
        if(mode == 0)
            offscreen.setColor(0);
        else
            offscreen.setColor(whiteColor);
        offscreen.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Full-screen overlay from the current pixelRow; draws nothing unless a fade has set
     * fadeOverlay.
     */
    public void drawFadeOverlay() {
        drawPixelRect(0, 0, screenWidth, screenHeight);
    }

    // Draws a full image from bank 3 at the given position.
    public void drawPortrait(int imageIndex, int x, int y) {
        // Sets fadeColor to white as a side effect, so the next fade after a portrait uses white.
        fadeColor = 4095;
        transitionImage = banks[3].loadImage(imageIndex);
        offscreen.drawImage(transitionImage, x, y, Graphics.TOP | Graphics.LEFT);
        // The image reference is dropped and the collector run right after drawing; the picture
        // remains only in the back buffer.
        transitionImage = null;
        System.gc();
    }

    // Draws a small arrow: 0=up 1=down 2=left 3=right.
    public void drawArrow(int x, int y, int direction, int color) {
        // Each direction draws six one-pixel lines from tables of start offsets and lengths,
        // forming a triangle 8 pixels across and 6 deep. For up, row i runs from x + starts[i] for
        // lengths[i] more pixels, so row 0 spans x + 3 to x + 4 and row 5 spans x to x + 7. Left
        // and right draw the same shapes as columns. Any other direction only sets the colour.
        offscreen.setColor(color);
        if(direction == 0) {
            int starts[] = {
                3, 3, 2, 1, 1, 0
            };
            int lengths[] = {
                1, 1, 3, 5, 5, 7
            };
            for(int i = 5; i >= 0; i--)
                offscreen.drawLine(x + starts[i], y + i, x + starts[i] + lengths[i], y + i);
        } else if(direction == 1) {
            int starts[] = {
                0, 1, 1, 2, 3, 3
            };
            int lengths[] = {
                7, 5, 5, 3, 1, 1
            };
            for(int j = 5; j >= 0; j--)
                offscreen.drawLine(x + starts[j], y + j, x + starts[j] + lengths[j], y + j);

        } else if(direction == 2) {
            int starts[] = {
                3, 3, 2, 1, 1, 0
            };
            int lengths[] = {
                1, 1, 3, 5, 5, 7
            };
            for(int k = 0; k < 6; k++)
                offscreen.drawLine(x + k, y + starts[k], x + k, y + starts[k] + lengths[k]);

        } else if(direction == 3) {
            int starts[] = {
                0, 1, 1, 2, 3, 3
            };
            int lengths[] = {
                7, 5, 5, 3, 1, 1
            };
            for(int l = 0; l < 6; l++)
                offscreen.drawLine(x + l, y + starts[l], x + l, y + starts[l] + lengths[l]);

        }
    }

    // Draws the title menu screen with left/right arrows around the selected label.
    public void drawTitleMenu(int leftX, int leftY, int rightX, int rightY, int bounce, int labelIndex) {
        // Expects transitionImage to hold the title picture that runTitleMenu loaded. The left
        // arrow shifts left and the right arrow right by bounce, so the two pulse outward
        // together.
        offscreen.setColor(107, 41, 24);
        offscreen.fillRect(0, 0, screenWidth, screenHeight);
        offscreen.drawImage(transitionImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawArrow(leftX - bounce, leftY, 2, 15376670);
        drawArrow(rightX + bounce, rightY, 3, 15376670);
        drawOutlinedText(menuLabels[labelIndex], 42, 108, whiteColor, 10489872);
    }

    // Shows the 4-item title menu and stores the choice in the flag table.
    public void runTitleMenu(int flagIndex) {
        // Loaded before any drawing because drawTitleMenu draws transitionImage.
        transitionImage = banks[3].loadImage(5);
        int bounce = 0;
        int choice = 0;
        int leftX = 28;
        int leftY = 111;
        int rightX = 98;
        int rightY = 111;
        fadeColor = 0;
        // fadeIn raises the overlay from clear to fully covering over whatever is on screen; the
        // menu is then drawn into the buffer and fadeOut lowers the overlay to reveal it.
        fadeIn(0);
        drawTitleMenu(leftX, leftY, rightX, rightY, bounce, choice);
        fadeOut(0);
        boolean chosen = false;
        while(!chosen) {
            drawTitleMenu(leftX, leftY, rightX, rightY, bounce, choice);
            refreshFrame(frameDelay);
            bounce += 2;
            if(bounce >= 4)
                bounce = 0;
            // Left and up step back, right and down forward, wrapping over the four choices: from
            // 0 back to 3 and from 3 on to 0.
            if(leftKey || upKey) {
                upKey = false;
                leftKey = false;
                choice--;
                if(choice < 0)
                    choice = 3;
            } else
            if(rightKey || downKey) {
                downKey = false;
                rightKey = false;
                choice++;
                if(choice >= 4)
                    choice = 0;
            } else
            if(fireKey || starKey) {
                starKey = false;
                fireKey = false;
                // Choice 2 opens the help reader and stays in the menu; choices 0, 1 and 3 store
                // the choice and leave.
                if(choice == 2) {
                    showHelp();
                } else
                if(choice == 0 || choice == 1 || choice == 3) {
                    flags[flagIndex] = choice;
                    chosen = true;
                }
            }
        }
        // The closing fade is white after choice 3 and black otherwise.
        fadeColor = 0;
        if(choice == 3)
            fadeColor = 4095;
        fadeIn(0);
        // A value of -1 or below in flags[101] replaces the stored choice with 3 after the fade,
        // whatever was chosen.
        if(flags[101] <= -1) {
            flags[flagIndex] = 3;
        }
        transitionImage = null;
        System.gc();
    }

    // Scrolling help reader, 6 lines at a time.
    public void showHelp() {
        offscreen.setColor(0, 0, 0);
        offscreen.fillRect(0, 0, screenWidth, screenHeight);
        boolean done = false;
        int top = 0;
        // Redraws the whole page each frame: title, six lines of storyText starting at top, and
        // two arrows that turn red while scrolling that way is possible. top stays between 0 and
        // storyText.length - 6, so the text needs at least six lines.
        while(!done) {
            offscreen.setColor(0, 0, 0);
            offscreen.fillRect(0, 0, screenWidth, screenHeight);
            offscreen.setColor(14680064);
            offscreen.drawString("\u6E38\u620F\u5E2E\u52A9", 40, 2, Graphics.TOP | Graphics.LEFT);
            offscreen.drawString("\u8FD4\u56DE", 127, 127, Graphics.BOTTOM | Graphics.RIGHT);
            for(int k = 0; k < 6; k++) {
                int line = k + top;
                // headings are drawn in yellow
                if(line != 0 && line != 10 && line != 23 && line != 34 && line != 35)
                    offscreen.setColor(12632256);
                else
                    offscreen.setColor(14737408);
                offscreen.drawString(TextData.storyText[k + top], 4, k * 16 + 18, Graphics.TOP | Graphics.LEFT);
            }

            int upColor = 12632256;
            if(top > 0)
                upColor = 16711680;
            drawArrow(51, 118, 0, upColor);
            int downColor = 12632256;
            if(top < TextData.storyText.length - 6)
                downColor = 16711680;
            drawArrow(68, 118, 1, downColor);
            refreshFrame(frameDelay);
            // '#' ends the reader, but the same frame can still scroll, since the direction checks
            // follow.
            if(hashKey) {
                hashKey = false;
                done = true;
            }
            // Scrolling needs keyHeld == 1 and goes through consumeInput, so a tap scrolls one
            // line and a held key one line per frame.
            if(upKey && keyHeld == 1) {
                consumeInput();
                if(top > 0)
                    top--;
            } else if(downKey && keyHeld == 1) {
                consumeInput();
                if(top < TextData.storyText.length - 6)
                    top++;
            }
        }
    }

    // Starts a new game: loads the map images and clears all unit and battle state.
    public void resetGame() {
        // loadMapImages runs first so the sprite arrays exist when the pause menu's loadGame,
        // called right after this, reloads unit sprites. Flags, map and camera are left as they
        // are.
        loadMapImages();
        for(int j = 0; j < 8; j++) {
            unitActive[j] = 0;
            // -1 marks no script and no image; runMap runs only slots above 0, and drawUnits skips
            // negative image indexes.
            unitScriptSlot[j] = -1;
            unitImageIndex[j] = -1;
            unitDelay[j] = 0;
            unitFrameTick[j] = 0;
        }

        unitCount = 0;
        // The tutorial is armed again and no stage is current.
        tutorialPending = 1;
        stageId = -1;
        resetPlayer();
    }

    // Resets player HP/MP, martial art and inventory to starting values.
    public void resetPlayer() {
        // Starting HP is 20, the same value endBattle restores when there is no martial art.
        playerHp = 20;
        playerMp = 100;
        for(int j = 0; j < 5; j++) {
            itemCounts[j] = 0;
        }
        // -1 means no martial art; every reader checks martialArt >= 0 before splitting it.
        martialArt = -1;
        hitCount = 0;
        levelUpLeft = 0;
        // A new game starts with one each of items 0, 1 and 4.
        itemCounts[0] = 1;
        itemCounts[1] = 1;
        itemCounts[4] = 1;
    }

    // Zeroes all 256 flag slots and restarts the main script if entry 1 returns 5.
    public void clearFlags() {
        for(int i = 0; i < 256; i++) {
            flags[i] = 0;
        }
        // runMainScript reloads the main script from bank 0 before running entry 1; 5 is the same
        // code runMap answers with mainScript.start().
        if(runMainScript(1) == 5) {
            mainScript.start();
        }
    }

    // Steps unit 0 one tile (1=down, 2=left, 3=right, 4=up); returns 1 if it moved.
    public int stepUnit(int dirIndex)
    {
		// Facing and walk tick change before the move is tested, so pushing against a wall still
		// turns the player and animates the walk. drawUnits draws sheet column tick + (facing - 1)
		// * 2, so with two walk frames facing 3 uses column 4 or 5.
		unitFrame[0] = (byte)dirIndex;
		unitDelay[0] = 0;
		unitFrameTick[0]++;
		if(unitFrameTick[0] >= unitFrameCount[0])
		{
			unitFrameTick[0] = 0;
		}
		// A refused step returns 0 without moving, which walkUnit uses to try a sidestep.
		if(!canMoveUnit(0, dirIndex)) {
			return 0;
		}
        if(dirIndex == 4)
        {
            // Up and down keep the player at least scrollMarginRows rows below the top of the view
            // while the camera can still scroll; with 8 rows and a margin of 4, the player sits at
            // view row 4. At a map edge the camera stops and the player walks on to the border.
            if(unitY[0] - cameraY > scrollMarginRows)
            {
                unitY[0]--;
            } else
            {
                if(cameraY > 0)
                {
                    cameraY--;
                }
                unitY[0]--;
            }
        } else
        if(dirIndex == 1)
        {
            // Down mirrors up: above view row scrollMarginRows the player moves alone, and from
            // there the camera follows until it reaches mapHeight - viewRows. Example on a 16-row
            // map: at row 4 with camera 0 a step moves both, camera to 1 and player to 5, so the
            // player stays at view row 4 until the camera reaches 8.
            if((unitY[0] - cameraY) < scrollMarginRows)
            {
                unitY[0]++;
            } else
            {
                if(cameraY < mapHeight - viewRows)
                {
                    cameraY++;
                }
                unitY[0]++;
            }
        } else
        if(dirIndex == 2)
        {
            // Left and right use scrollMarginCols and mapWidth the same way up and down use the
            // rows.
            if((unitX[0] - cameraX) > scrollMarginCols)
            {
                unitX[0]--;
            } else
            {
                if(cameraX > 0)
                {
                    cameraX--;
                }
                unitX[0]--;
            }
        } else
        if(dirIndex == 3)
        {
            if((unitX[0] - cameraX) < scrollMarginCols)
            {
                unitX[0]++;
            } else
            {
                if(cameraX < mapWidth - viewCols)
                {
                    cameraX++;
                }
                unitX[0]++;
            }
        }
		return 1;
	}

    // Returns the script slot of the unit directly in front of unit 0, or -1.
    public int findUnitInFront() {
        // The cell in front comes from the facing stored in unitFrame[0] by stepUnit. Only slots 1
        // to unitCount, as last computed by drawUnits, are searched, and a 32-wide unit also
        // matches on its second column.
        byte facing = unitFrame[0];
        byte x = unitX[0];
        byte y = unitY[0];
        int dx = 0;
        int dy = 0;
        if(facing == 4)
            dy = -1;
        else
        if(facing == 1)
            dy = 1;
        else
        if(facing == 2)
            dx = -1;
        else
        if(facing == 3)
            dx = 1;
        for(int k = 1; k <= unitCount; k++)
        {
            if(unitActive[k] == 0)
                continue;
            byte otherX = unitX[k];
            byte otherY = unitY[k];
            if(otherX == x + dx && otherY == y + dy)
                return unitScriptSlot[k];
            int extra = (unitWidth[k] / 16) - 1;
            if(extra > 0 && otherX + extra == x + dx && otherY == y + dy)
                return unitScriptSlot[k];
        }

        return -1;
    }

    // Returns true if the unit can move in the direction without hitting a wall or another unit.
    public boolean canMoveUnit(int unit, int dirIndex) {
        // Checks in order: the map edge, then the blocking bit 0x80 of the target cell and, for a
        // two-column unit, of the cell beside it, then every other active slot. For units the
        // target cell is compared with each other unit's left and right columns, and the mover's
        // own right column with their left column.
        byte x = unitX[unit];
        byte y = unitY[unit];
        int dx = 0;
        int dy = 0;
        if(dirIndex == 4) {
            if(y <= 0) {
                return false;
            }
            dy = -1;
        } else if(dirIndex == 1) {
            if(y >= mapHeight - 1) {
                return false;
            }
            dy = 1;
        } else if(dirIndex == 2) {
            if(x <= 0) {
                return false;
            }
            dx = -1;
        } else if(dirIndex == 3) {
            // A unit of size 32 also covers x+1, so it stops one column earlier.
            if(x + unitWidth[unit] / 16 >= mapWidth) {
                return false;
            }
            dx = 1;
        }
        if((collision[y + dy][x + dx] & 0x80) != 0) {
            return false;
        }
        int extra = (unitWidth[unit] / 16) - 1;
        if(extra > 0 && (collision[y + dy][(x + extra) + dx] & 0x80) != 0) {
            return false;
        }
        // All eight slots are checked here, not only up to unitCount, and a unit never blocks
        // itself.
        for(int other = 0; other < 8; other++) {
            if(other == unit || unitActive[other] == 0) {
                continue;
            }
            byte otherX = unitX[other];
            byte otherY = unitY[other];
            if(otherX == x + dx && otherY == y + dy) {
                return false;
            }
            int otherExtra = (unitWidth[other] / 16) - 1;
            if(otherExtra > 0 && otherX + otherExtra == x + dx && otherY == y + dy) {
                return false;
            }
            if(extra > 0 && otherX == (x + extra) + dx && otherY == y + dy) {
                return false;
            }
        }

        return true;
    }

    // Sorts active units by Y and draws their sprites at the camera offset.
    public void drawUnits() {
        // unitCount ends as the highest active slot, which bounds the sort below, findUnitInFront
        // and updateUnits.
        for(byte n = 0; n < 8; n++) {
            unitOrder[n] = -1;
            if(unitActive[n] == 1) {
                unitOrder[n] = n;
                unitSortKey[n] = unitY[n];
                unitCount = n;
            }
        }
        // bubble sort by Y
        for(byte pass = 0; pass < unitCount; pass++) {
            for(byte j = 0; j < (unitCount - pass); j++) {
                if(unitSortKey[j] > unitSortKey[j + 1]) {
                    byte tmp = unitOrder[j];
                    byte tmp2 = unitSortKey[j];
                    unitOrder[j] = unitOrder[j + 1];
                    unitSortKey[j] = unitSortKey[j + 1];
                    unitOrder[j + 1] = tmp;
                    unitSortKey[j + 1] = tmp2;
                }
            }
        }
        for(byte n = 0; n <= unitCount; n++) {
            byte unit = unitOrder[n];
            if(unit == -1) {
                continue;
            }
            int col = unitX[unit] - cameraX;
            int row = unitY[unit] - cameraY;
            // Column -1 is kept so a two-column unit half past the left edge still shows; row
            // viewRows is kept so a tall unit standing just below the view can reach up into it.
            if(col < -1 || col >= viewCols || row < 0 || row >= viewRows + 1)
            {
                continue;
            }
            byte imgIdx = unitImageIndex[unit];
            if(imgIdx < 0) {
                continue;
            }
            // Tile to pixels: column 3, row 2 gives x 48, y 32.
            int x = col << 4;
            int y = row << 4;
            byte width = unitWidth[unit];
            byte height = unitHeight[unit];
            // sprites taller than a tile extend upwards
            int yOffset = height - 16;
            if(unitSprites[imgIdx] == null)
            {
                continue;
            }
            // The player's column combines facing and walk tick; other units use their 1-based
            // frame, so frame 1 is column 0.
            if(unit == 0) {
                drawSprite(unitSprites[imgIdx], x, y - yOffset, width, height, unitFrameTick[unit] + (unitFrame[unit] - 1) * 2, 0);
            } else {
                drawSprite(unitSprites[imgIdx], x, y - yOffset, width, height, unitFrame[unit] - 1, 0);
            }
        }
    }

    // Draws one 16x16 tile from tileSheet; sx/sy is the screen tile, srcTx/srcTy the tile within the sheet.
    public void drawTile(int sx, int sy, int srcTx, int srcTy) {
        // Clips to one 16 by 16 cell and draws the whole sheet shifted so the wanted tile lands in
        // it. Example: source tile (3, 2) puts the sheet at x - 48, y - 32. The clip is reset to
        // the full screen afterwards.
        int x = sx << 4;
        int y = sy << 4;
        int srcX = srcTx << 4;
        int srcY = srcTy << 4;
        offscreen.setClip(x, y, 16, 16);
        offscreen.drawImage(tileSheet, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        offscreen.setClip(0, 0, screenWidth, screenHeight);
    }

    // Draws the overlay tile of map cell (mapCol, mapRow) at screen tile (screenCol, screenRow).
    public void drawTerrainOverlay(int screenCol, int screenRow, int mapCol, int mapRow) {
        // Example: tile byte 0x1A gives column 0x1A & 7 = 2 and row (0x1A & 0x78) >> 3 = 3.
        byte tile = overlayTiles[mapRow][mapCol];
        drawTile(screenCol, screenRow, tile & 7, (tile & 0x78) >> 3);
    }

    // Pass 0 draws base tiles and low overlays; pass 1 draws the overlays that cover units.
    public void drawMap(int mapRenderPass) {
        // Walks the camera's viewCols by viewRows window of the map, one screen tile per cell;
        // pass 0 returns before the pass 1 loop.
        int screenCol = 0;
        int screenRow = 0;
        int mapRow;
        if(mapRenderPass == 0) {
			mapRow = cameraY;
			screenRow = 0;
			while(mapRow < cameraY + viewRows) {
				int mapCol = cameraX;
				screenCol = 0;
				while(mapCol < cameraX + viewCols) {
					byte tile = terrain[mapRow][mapCol];
					drawTile(screenCol, screenRow, tile & 7, (tile & 0x78) >> 3);
					// Bits 5 and 6 equal to 64, only bit 6 set, draw the overlay in this pass,
					// under the units.
					if((collision[mapRow][mapCol] & 0x60) == 64) {
                        drawTerrainOverlay(screenCol, screenRow, mapCol, mapRow);
                    }
					screenCol++;
					mapCol++;
				}
				screenRow++;
				mapRow++;
			}

            return;
        }
        mapRow = cameraY;
        screenRow = 0;
        while(mapRow < cameraY + viewRows) {
            int mapCol = cameraX;
            screenCol = 0;
            while(mapCol < cameraX + viewCols) {
                // 96, bits 5 and 6 both set, draws the overlay over the units; cells with only bit
                // 5, or neither, get no overlay.
                if((collision[mapRow][mapCol] & 0x60) == 96) {
                    drawTerrainOverlay(screenCol, screenRow, mapCol, mapRow);
                }
                screenCol++;
                mapCol++;
            }
            screenRow++;
            mapRow++;
        }
    }

    // Full redraw cycle: base map layer, unit sprites, then overlay layer.
    public void redrawMap() {
        // The order gives three depth layers: ground and low overlays, then units, then overlays
        // that cover them.
        drawMap(0);
        drawUnits();
        drawMap(1);
    }

    // Advances all other units: random sidestep (state 1) or animation cycle (state 2).
    public void updateUnits() {
        // Runs slots 1 to unitCount as drawUnits last left it; slot 0, the player, moves only
        // through stepUnit.
        for(int unit = 1; unit <= unitCount; unit++)
        {
            if(unitActive[unit] == 0) {
                continue;
            }
            switch(unitState[unit]) {
            case 1:
                // Every third call a wandering unit rolls 0, 1 or 2: 0 steps left, 1 steps right,
                // 2 stays put; it switches to animating in all three cases.
                unitDelay[unit]++;
                if(unitDelay[unit] >= 3)
                {
                    unitDelay[unit] = 0;
                    unitState[unit] = 2;
                    byte roll = randomByte(3);
                    if(roll == 0) {
                        if(canMoveUnit(unit, 2)) {
                            unitX[unit]--;
                        }
                        if(unitX[unit] <= 0) {
                            unitX[unit] = 0;
                        }
                        break;
                    }
                    if(roll == 1) {
                        if(canMoveUnit(unit, 3)) {
                            unitX[unit]++;
                        }
                        // Past the right edge the unit is placed so its last column is the map's
                        // last column: width 16 on a 20-wide map gives x 19, width 32 gives 18.
                        if(unitX[unit] >= mapWidth - 1) {
                            unitX[unit] = (byte)( mapWidth - unitWidth[unit] / 16 );
                        }
                    }
                }
                break;

            case 2:
                // Every third call advances the frame; after the last it wraps to 1 and, on a
                // one-in-three roll, returns to wandering.
                unitDelay[unit]++;
                if(unitDelay[unit] >= 3) {
                    unitDelay[unit] = 0;
                    unitFrame[unit]++;
                    if(unitFrame[unit] > unitFrameCount[unit]) {
                        unitFrame[unit] = 1;
                        if(randomByte(3) == 0)
                        {
                            unitState[unit] = 1;
                        }
                    }
                }
                break;

            default:
                break;
            }
        }
    }

    // Plays one attack: the attacker (high nibble) moves at the target (low nibble), which takes the damage.
    public void playAttack(int attackCode, int secondCode, int damage) {
        // pos is each slot's current drawing position, starting at its origin; textRise is each
        // slot's starting offset for the rising damage number.
        byte[][] pos = {{0, 0}, {0, 0}, {0, 0}, {0, 0}};
        int[] textRise = {10, 4, -2, -2};
        for(int k = 0; k < 4; k++)
        {
            if(partyActive[k] != 0)
            {
                partyAction[k] = 0;
                partyTimer[k] = 0;
                pos[k][0] = partyOrigin[k][0];
                pos[k][1] = partyOrigin[k][1];
            }
        }

        // Example: attackCode 0x12 (18) makes slot 1 the attacker and slot 2, the player, the
        // target; 0x31 (49) sends the ally at enemy 1.
        int attacker = (attackCode & 0xf0) >> 4;
        int target = attackCode & 0xf;
        partyAction[attacker] = 1;
        partyAction[target] = 2;
        // The high nibble of secondCode also starts approaching the same target; every call in
        // this class passes the same value twice.
        partyAction[(secondCode & 0xf0) >> 4] = 1;
        int frame = 0;
        // The player's command stays highlighted in the status bar during the animation.
        byte command = selectedCommand[2];
        StringBuffer damageText = new StringBuffer("-");
        damageText.append(damage);
        boolean done = false;
        while(!done) {
            drawBackground();
            idleFrame(0);
            for(int k = 0; k < 4; k++)
            {
                if(partyActive[k] == 0) {
                    continue;
                }
                byte image = partyImage[k];
                // Timeline of the shared frame counter: the attacker approaches on frames 0 to 4,
                // strikes on 5 and 6, holds on 7 and 8 and walks back on 9 to 12; the target waits
                // through frame 6, recoils on 7 to 9 and shows the number through 12, when its
                // partyHp drops.
                switch(partyAction[k]) {
                case 0:
                    drawSprite(battleSprites[image], partyOrigin[k][0], partyOrigin[k][1], 48, 48, 0, 0);
                    break;
                case 1:
                    pos[k][0] += partyDx[k][target];
                    pos[k][1] += partyDy[k][target];
                    drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 0, 0);
                    if(frame >= 4)
                        partyAction[k] = 3;
                    break;
                case 2:
                    drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 0, 0);
                    if(frame == 6)
                        partyAction[k] = 4;
                    break;
                case 3:
                    pos[k][0] += partyDx[k][target];
                    pos[k][1] += partyDy[k][target];
                    drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 1, 0);
                    if(frame >= 6)
                        partyAction[k] = 8;
                    break;
                case 4:
                    pos[k][0] += partyBump[k];
                    if(k != 2)
                        pos[k][1] += partyBump[k];
                    drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 0, 0);
                    if(damage > 0)
                    {
                        drawOutlinedText(damageText.toString(), partyOrigin[k][0] + 10, (partyOrigin[k][1] + textRise[k]) - 4, 16711680, whiteColor);
                        textRise[k] -= 2;
                    }
                    if(frame >= 9)
                        partyAction[k] = 5;
                    break;
                case 5:
                    drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 0, 0);
                    if(damage > 0)
                    {
                        drawOutlinedText(damageText.toString(), partyOrigin[k][0] + 10, (partyOrigin[k][1] + textRise[k]) - 4, 16711680, whiteColor);
                        textRise[k] -= 2;
                    }
                    if(frame >= 12)
                    {
                        // Damage lands when the number's display ends and only on partyHp; a
                        // result below 0 is clamped to 0.
                        partyAction[k] = 0;
                        partyHp[k] -= damage;
                        if(partyHp[k] <= 0)
                            partyHp[k] = 0;
                    }
                    break;
                case 6:
                    drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 1, 0);
                    if(frame >= 12)
                    {
                        partyAction[k] = 0;
                    }
                    break;
                case 7:
                    drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 1, 0);
                    if(frame >= 6)
                    {
                        partyAction[k] = 4;
                    }
                    break;
                case 8:
                    drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 1, 0);
                    if(frame >= 8)
                    {
                        partyAction[k] = 9;
                    }
                    break;
                case 9:
                    // Walking back takes four steps against seven forward; state 0 afterwards
                    // draws at partyOrigin, so the leftover offset disappears.
                    pos[k][0] -= partyDx[k][target];
                    pos[k][1] -= partyDy[k][target];
                    drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 0, 0);
                    if(frame >= 12)
                    {
                        partyAction[k] = 0;
                    }
                    break;
                default:
                    break;
                }
            }

            idleFrame(1);
            drawStatusBar(command);
            refreshFrame(frameDelay);
            frame++;
            // Fifteen frames in all, each one a frameDelay wait.
            if(frame >= 15)
                done = true;
        }
    }

    // Draws the command/HP status bar at the bottom of the battle screen.
    public void drawStatusBar(int command) {
        // The bar covers the bottom 32 pixels: a 17-pixel command strip with 15-pixel cells and a
        // 15-pixel strip for HP and MP. A command from 0 to 4 lights its cell and prints its name;
        // any other value draws no highlight.
        offscreen.setColor(134, 130, 15);
        offscreen.fillRect(0, screenHeight - 32, screenWidth, 17);
        offscreen.setColor(213, 207, 43);
        offscreen.fillRect(0, screenHeight - 15, screenWidth, 15);
        if(command >= 0 && command <= 4)
        {
            offscreen.setColor(241, 241, 28);
            offscreen.fillRect(command * 15, screenHeight - 31, 15, 16);
            offscreen.drawString(TextData.commandNames[command], 78, screenHeight - 29, Graphics.TOP | Graphics.LEFT);
        }
        offscreen.drawImage(statusIcons, 0, screenHeight - 31, Graphics.TOP | Graphics.LEFT);
        offscreen.setColor(0, 0, 0);
        offscreen.drawString(TextData.statNames[0], 2, screenHeight - 14, Graphics.TOP | Graphics.LEFT);
        offscreen.drawString(TextData.statNames[1], 65, screenHeight - 14, Graphics.TOP | Graphics.LEFT);
        offscreen.setColor(255, 0, 0);
        offscreen.drawString(Integer.toString(playerHp), 32, screenHeight - 12, Graphics.TOP | Graphics.LEFT);
        offscreen.drawString(Integer.toString(playerMp), 96, screenHeight - 12, Graphics.TOP | Graphics.LEFT);
        offscreen.setColor(100, 100, 100);
        offscreen.drawRect(0, screenHeight - 32, screenWidth - 1, 31);
        offscreen.setColor(255, 255, 255);
        offscreen.drawRect(1, screenHeight - 31, screenWidth - 3, 29);
    }

    // Returns the number of active members in group partyId (0 = enemies, 1 = allies).
    public int countAlive(int partyId) {
        // Group 0 is slots 0 and 1, group 1 slots 2 and 3; a slot counts only when partyActive is
        // exactly 1.
        int count = 0;
        if(partyActive[partyId * 2] == 1) {
            count++;
        }
        if(partyActive[partyId * 2 + 1] == 1) {
            count++;
        }
        return count;
    }

    // Lets the player pick a target for an attack (kind 0) or joint attack (kind 1); returns 0 if cancelled.
    public int chooseTarget(int kind) {
        // The cursor starts on enemy 1 and flips between slots 0 and 1; runBattleRound calls this
        // only when both are active. Fire runs the attack and returns 1, while '#' returns 0 so
        // the round ends without spending MP.
        int bounce = 0;
        byte target = 1;
        boolean done = false;
        while(!done) {
            drawBackground();
            idleFrame(0);
            drawParty();
            drawHpBars();
            idleFrame(1);
            if(kind == 0) {
                drawStatusBar(0);
            } else
            if(kind == 1)
            {
                drawStatusBar(2);
            }
            // The arrow marks the chosen slot only while it is active.
            if(partyActive[target] == 1) {
                drawArrow(partyOrigin[target][0] + 12, partyOrigin[target][1] + bounce, 1, 16711680);
            }
            refreshFrame(frameDelay);
            bounce += 2;
            if(bounce >= 4)
                bounce = 0;
            if(fireKey) {
                fireKey = false;
                if(kind == 0) {
                    playerAttack(target);
                } else if(kind == 1) {
                    playJointAttack(target);
                }
                done = true;
                continue;
            }
            if(hashKey) {
                hashKey = false;
                return 0;
            }
            if(leftKey || upKey) {
                leftKey = false;
                upKey = false;
                target--;
                if(target < 0)
                    target = 1;
            } else
            if(rightKey || downKey)
            {
                rightKey = false;
                downKey = false;
                target++;
                if(target > 1)
                    target = 0;
            }
        }
        return 1;
    }

    // Shows a rising "+number" above the player.
    public void showGainNumber(int number) {
        // Six frames: the number rises 2 pixels a frame, from offset 0 to -10, above the player's
        // slot and stops at -12.
        StringBuffer label = new StringBuffer("+");
        label.append(number);
        int rise = 0;
        boolean done = false;
        while(!done) {
            drawBackground();
            idleFrame(0);
            drawParty();
            idleFrame(1);
            drawStatusBar(3);
            drawOutlinedText(label.toString(), partyOrigin[2][0] + 10, partyOrigin[2][1] + rise - 4, 16711680, whiteColor);
            refreshFrame(frameDelay);
            rise -= 2;
            if(rise <= -12) {
                done = true;
            }
        }
    }

    // Shows the item list; returns 1 if an item was used, 0 if closed.
    public int showItemMenu() {
        // Only owned items get a row, so cursor counts visible rows and ownedItemSlot turns it
        // into an item slot. Example: counts {0, 2, 0, 1, 1} list items 1, 3 and 4, and cursor 1
        // picks item 3.
        int result = 0;
        int bounce = 0;
        int cursor = 0;
        boolean done = false;
        while(!done) {
            drawBackground();
            idleFrame(0);
            drawParty();
            idleFrame(1);
            drawStatusBar(3);
            // Style 6 picks panelTexture's pixel row 6 to fill the list box.
            drawFrameBox(2, 2, 80, screenHeight - 36, 6);
            int row = 0;
            for(int slot = 0; slot < 5; slot++)
            {
                byte count = itemCounts[slot];
                if(count <= 0)
                {
                    continue;
                }
                if(row == cursor)
                    offscreen.setColor(255, 255, 0);
                else
                    offscreen.setColor(255, 255, 255);
                offscreen.drawString(TextData.foodNames[slot], 16, 22 + 14 * row, Graphics.TOP | Graphics.LEFT);
                offscreen.drawString(Integer.toString(count), 66, 22 + 14 * row, Graphics.TOP | Graphics.LEFT);
                row++;
            }

            drawArrow(4 + bounce, 24 + cursor * 14, 3, 16711680);
            offscreen.setColor(58, 58, 58);
            offscreen.fillRect(2, 2, 80, 16);
            offscreen.setColor(255, 255, 255);
            int itemIndex = ownedItemSlot(cursor);
            offscreen.drawString(TextData.effectNames[itemIndex], 6, 4, Graphics.TOP | Graphics.LEFT);
            refreshFrame(frameDelay);
            bounce += 2;
            if(bounce >= 4)
                bounce = 0;
            // Owned items are counted each frame to wrap the cursor from the last row to the first
            // and back.
            int owned = 0;
            for(int slot = 0; slot < 5; slot++)
            {
                if(itemCounts[slot] > 0)
                    owned++;
            }

            if(starKey || fireKey) {
                fireKey = false;
                starKey = false;
                done = true;
                // Using an item closes the menu and plays the gain animation; chooseCommand
                // ignores the returned value.
                useItem(itemIndex, 1);
                cursor = 0;
                result = 1;
            } else
            if(hashKey) {
                hashKey = false;
                done = true;
            } else
            if(upKey) {
                upKey = false;
                cursor--;
                if(cursor < 0)
                    cursor = owned - 1;
            } else
            if(downKey) {
                downKey = false;
                cursor++;
                if(cursor >= owned)
                    cursor = 0;
            }
        }
        return result;
    }

    // Player attack on the target; pressing fire at the right frame avoids the counter.
    public void playerAttack(int target) {
        // Unlike playAttack, each slot times itself with partyTimer, and the loop ends when the
        // player finishes walking back rather than after a fixed count.
        byte[][] pos = {{0, 0}, {0, 0}, {0, 0}, {0, 0}};
        int[] textRise = {
            10, 4, -2, -2
        };
        for(int k = 0; k < 4; k++)
        {
            if(partyActive[k] != 0)
            {
                partyAction[k] = 0;
                partyTimer[k] = 0;
                pos[k][0] = partyOrigin[k][0];
                pos[k][1] = partyOrigin[k][1];
            }
        }

        // The player approaches and the target waits; the other slots keep standing.
        partyAction[2] = 1;
        partyAction[target] = 2;
        byte command = selectedCommand[2];
        int frame = 0;
        // Base attack of 3 when there is no martial art.
        byte attack = 3;
        if(martialArt >= 0)
        {
            int style = (martialArt & 0xf0) >> 4;
            int level = martialArt & 0xf;
            // Without a martial art the attack is 3; otherwise it is column 0 of skillStats for
            // the style and level.
            attack = TextData.skillStats[style][level][0];
        }
        StringBuffer damageText = new StringBuffer("-");
        // 0 = hit, 1 = too early, 2 = too late
        int timing = 0;
        boolean done = false;
        while(!done) {
            drawBackground();
            idleFrame(0);
            for(int k = 0; k < 4; k++)
            {
                if(partyActive[k] == 0)
                {
                    continue;
                }
                byte image = partyImage[k];
                switch(partyAction[k]) {
                case 0:
                    drawSprite(battleSprites[image], partyOrigin[k][0], partyOrigin[k][1], 48, 48, 0, 0);
                    break;

                case 1:
                    pos[k][0] += partyDx[k][target];
                    pos[k][1] += partyDy[k][target];
                    drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 0, 0);
                    partyTimer[k]++;
                    // Six approach frames without a press end the attack as late: the player turns
                    // back and the target shows its column 1 pose for four frames, taking no
                    // damage.
                    if(partyTimer[k] >= 6)
                    {
                        timing = 2;
                        partyTimer[k] = 0;
                        partyAction[k] = 9;
                        partyAction[target] = 6;
                        partyTimer[target] = 0;
                    }
                    break;

                case 2:
                    drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 0, 0);
                    break;

                // After a press the player strikes for two more frames, holds for two and walks
                // back for four, after which done is set.
                case 3:
                    pos[k][0] += partyDx[k][target];
                    pos[k][1] += partyDy[k][target];
                    drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 1, 0);
                    partyTimer[k]++;
                    if(partyTimer[k] >= 2)
                    {
                        partyTimer[k] = 0;
                        partyAction[k] = 8;
                        // The target reels only when timing is still 0. An early press still plays
                        // the swing, but the target stays put and no damage is taken at the end.
                        if(timing == 0)
                        {
                            partyAction[target] = 4;
                            partyTimer[target] = 0;
                        }
                    }
                    break;

                // The target recoils one pixel up-left a frame for three frames, then holds three
                // more, with the damage number rising 2 pixels a frame over both.
                case 4:
                    pos[k][0]--;
                    pos[k][1]--;
                    drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 0, 0);
                    if(attack > 0)
                    {
                        drawOutlinedText(damageText.toString(), partyOrigin[k][0] + 10, (partyOrigin[k][1] + textRise[k]) - 4, 16711680, whiteColor);
                        textRise[k] -= 2;
                    }
                    partyTimer[k]++;
                    if(partyTimer[k] >= 3)
                    {
                        partyTimer[k] = 0;
                        partyAction[k] = 5;
                    }
                    break;

                case 5:
                    drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 0, 0);
                    if(attack > 0)
                    {
                        drawOutlinedText(damageText.toString(), partyOrigin[k][0] + 10, (partyOrigin[k][1] + textRise[k]) - 4, 16711680, whiteColor);
                        textRise[k] -= 2;
                    }
                    partyTimer[k]++;
                    if(partyTimer[k] >= 3)
                    {
                        partyTimer[k] = 0;
                        partyAction[k] = 0;
                    }
                    break;

                case 6:
                    drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 1, 0);
                    partyTimer[k]++;
                    if(partyTimer[k] >= 4)
                    {
                        partyTimer[k] = 0;
                        partyAction[k] = 0;
                    }
                    break;

                case 8:
                    drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 1, 0);
                    partyTimer[k]++;
                    if(partyTimer[k] >= 2)
                    {
                        partyTimer[k] = 0;
                        partyAction[k] = 9;
                    }
                    break;

                case 9:
                    pos[k][0] -= partyDx[k][target];
                    pos[k][1] -= partyDy[k][target];
                    drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 0, 0);
                    partyTimer[k]++;
                    if(partyTimer[k] >= 4)
                    {
                        partyTimer[k] = 0;
                        partyAction[k] = 0;
                        done = true;
                    }
                    break;

                default:
                    break;
                }
            }

            idleFrame(1);
            drawStatusBar(command);
            refreshFrame(frameDelay);
            frame++;
            // first battle: pause once to explain the timing
            if(stageId == 0 && frame == 5 && tutorialPending == 1)
            {
                // The tutorial also performs the strike at frame 5, the hit frame, so that first
                // attack of stage 0 lands with timing 0 and deals damage.
                tutorialPending = 0;
                // The mode 0 and 1 calls pair into two-line boxes; the last mode 1 call follows a
                // box that emptied the list, so its line shows alone.
                showDialog(0, "\u5728\u9009\u62e9\u4e86\u653b\u51fb\u6307\u4ee4\u540e\uff0c");
                showDialog(1, "\u5f53\u65b9\u4e16\u7389\u79fb\u52a8\u5230\u8fd9\u4e2a");
                showDialog(0, "\u4f4d\u7f6e\u65f6\uff0c\u53ef\u4ee5\u6309\u4e0b'5'");
                showDialog(1, "\u952e\u6216\u901a\u8bdd\u952e\u6765\u653b\u51fb\u5bf9");
                showDialog(0, "\u65b9\u3002\u5982\u679c\u9009\u62e9\u9632\u5fa1\u6216");
                showDialog(1, "\u5408\u51fb\uff0c\u5219\u662f\u5728\u5bf9\u65b9\u6216");
                showDialog(0, "\u540c\u4f34\u79fb\u52a8\u81f3\u8eab\u8fb9\u65f6\u6309");
                showDialog(1, "\u952e\u8fdb\u884c\u9632\u5fa1\u6216\u5408\u51fb\u3002");
                showDialog(0, "\u6309\u952e\u65f6\u8981\u770b\u51c6\u6070\u5f53\u65f6");
                showDialog(1, "\u673a\uff0c\u65e9\u4e86\u6216\u8fdf\u4e86\u90fd\u65e0");
                showDialog(1, "\u6cd5\u6210\u529f\u3002");
                damageText.append(attack);
                partyAction[2] = 3;
                partyTimer[2] = 0;
            }
            // Fire counts only while the player is still approaching and tutorialPending is 0.
            // frame equals the frame just drawn. A press seen after frames 1 to 4 is too early
            // (timing = 1), and one after frame 5 is a hit. By frame 6 the approach has already
            // ended as late (timing = 2), so no later press is read.
            if(partyAction[2] == 1 && fireKey && tutorialPending == 0)
            {
                fireKey = false;
                if(frame <= 4)
                {
                    timing = 1;
                }
                damageText.append(attack);
                partyAction[2] = 3;
                partyTimer[2] = 0;
            }
        }
        // Only a hit raises hitCount, which drives the level-up check in runBattleRound.
        if(timing == 0)
        {
            // partyHp may go below 0 here; runBattleRound treats any value at or below 0 as
            // defeated.
            hitCount++;
            partyHp[target] -= attack;
        } else if(stageId == 0) {
            if(timing == 1) {
                showDialog(0, "\u609f\u8fdc\uff1a\u5e08\u5f1f\uff0c\u4f60\u8fd9\u6b21");
                showDialog(1, "\u884c\u52a8\u592a\u65e9\u4e86\u3002");
            } else
            if(timing == 2)
            {
                showDialog(0, "\u609f\u8fdc\uff1a\u5e08\u5f1f\uff0c\u4f60\u8fd9\u6b21");
                showDialog(1, "\u884c\u52a8\u592a\u8fdf\u4e86\u3002");
            }
        }
    }

    // Player defends against an attacker; pressing fire at the right frame reduces the damage.
    public void playDefense(int attacker, int partner) {
        // One shared timer drives all slots for 15 frames: attacker and partner approach on 0 to 4
        // and strike on 5 and 6, while the player waits in state 2 until timer 6.
        byte[][] pos = {{0, 0}, {0, 0}, {0, 0}, {0, 0}};
        int[] textRise = {
            10, 4, -2, -2
        };
        for(int k = 0; k < 4; k++)
        {
            if(partyActive[k] != 0)
            {
                partyAction[k] = 0;
                partyTimer[k] = 0;
                pos[k][0] = partyOrigin[k][0];
                pos[k][1] = partyOrigin[k][1];
            }
        }

        int target = 2;
        partyAction[attacker] = 1;
        partyAction[partner] = 1;
        partyAction[target] = 2;
        int timer = 0;
        byte command = selectedCommand[2];
        // damage is the full hit; blockedDamage equals it unless a martial art supplies a defense
        // value to subtract.
        byte damage = partyPower[attacker];
        int blockedDamage = partyPower[attacker];
        if(martialArt >= 0)
        {
            int style = (martialArt & 0xf0) >> 4;
            int level = martialArt & 0xf;
            byte defense = TextData.skillStats[style][level][1];
            blockedDamage = partyPower[attacker] - defense;
            if(blockedDamage <= 0)
                blockedDamage = 0;
        }
        StringBuffer damageText = new StringBuffer("-");
        StringBuffer blockedText = new StringBuffer("-");
        damageText.append(damage);
        blockedText.append(blockedDamage);
        // 0 = blocked, 1 = too early, 2 = too late
        int timing = 2;
        boolean done = false;
        while(!done) {
            drawBackground();
            idleFrame(0);
            for(int k = 0; k < 4; k++)
            {
                if(partyActive[k] != 0)
                {
                    byte image = partyImage[k];
                    switch(partyAction[k]) {
                    case 0:
                        drawSprite(battleSprites[image], partyOrigin[k][0], partyOrigin[k][1], 48, 48, 0, 0);
                        break;

                    case 1:
                        pos[k][0] += partyDx[k][target];
                        pos[k][1] += partyDy[k][target];
                        drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 0, 0);
                        if(timer >= 4)
                            partyAction[k] = 3;
                        break;

                    case 2:
                        drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 0, 0);
                        if(timer == 6)
                            partyAction[k] = 4;
                        break;

                    case 3:
                        pos[k][0] += partyDx[k][target];
                        pos[k][1] += partyDy[k][target];
                        drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 1, 0);
                        if(timer >= 6)
                            partyAction[k] = 8;
                        break;

                    case 4:
                        pos[k][0] += partyBump[k];
                        drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 0, 0);
                        if(damage > 0)
                        {
                            drawOutlinedText(damageText.toString(), partyOrigin[k][0] + 10, (partyOrigin[k][1] + textRise[k]) - 4, 16711680, whiteColor);
                            textRise[k] -= 2;
                        }
                        if(timer >= 9)
                            partyAction[k] = 5;
                        break;

                    case 5:
                        drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 0, 0);
                        if(damage > 0)
                        {
                            drawOutlinedText(damageText.toString(), partyOrigin[k][0] + 10, (partyOrigin[k][1] + textRise[k]) - 4, 16711680, whiteColor);
                            textRise[k] -= 2;
                        }
                        if(timer >= 12)
                            partyAction[k] = 0;
                        break;

                    // The block pose shows the reduced number until timer 10.
                    case 6:
                        drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 1, 0);
                        if(blockedDamage > 0)
                        {
                            drawOutlinedText(blockedText.toString(), partyOrigin[k][0] + 10, (partyOrigin[k][1] + textRise[k]) - 4, 16711680, whiteColor);
                            textRise[k] -= 2;
                        }
                        if(timer >= 10)
                            partyAction[k] = 0;
                        break;

                    // After an early press the guard pose lasts until timer 6 and then falls into
                    // the full-damage recoil.
                    case 7:
                        drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 1, 0);
                        if(timer >= 6)
                            partyAction[k] = 4;
                        break;

                    case 8:
                        drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 1, 0);
                        if(timer >= 8)
                            partyAction[k] = 9;
                        break;

                    case 9:
                        pos[k][0] -= partyDx[k][target];
                        pos[k][1] -= partyDy[k][target];
                        drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 0, 0);
                        if(timer >= 12)
                            partyAction[k] = 0;
                        break;

                    default:
                        break;
                    }
                }
            }

            idleFrame(1);
            drawStatusBar(command);
            refreshFrame(frameDelay);
            if(partyAction[2] == 2 && fireKey)
            {
                fireKey = false;
                // The player waits in action 2 until timer 6, when the drawing step switches it to
                // the hit pose, so presses are read only for timer 0 to 5. 4 or 5 blocks, below 4
                // is early, and no press leaves timing at 2 (late). The check runs before timer++,
                // so it tests the frame just drawn.
                if(timer >= 4 && timer <= 5)
                {
                    timing = 0;
                    partyAction[2] = 6;
                } else
                {
                    if(timer < 4)
                        timing = 1;
                    partyAction[2] = 7;
                }
                partyTimer[2] = 0;
                // Any press, on time or early, shifts the player 2 pixels left.
                pos[2][0] -= partyBump[2];
            }
            timer++;
            if(timer >= 15)
                done = true;
        }
        // Defending restores 10 MP whatever the outcome, capped at 100.
        playerMp += 10;
        if(playerMp >= 100)
            playerMp = 100;
        // A block takes partyPower minus the defense column of skillStats, floored at 0; early,
        // late or no press takes the full power. Example: power 10 and defense 4 cost 6 on a
        // block, 10 otherwise.
        if(timing == 0) {
            playerHp -= blockedDamage;
        } else {
            playerHp -= damage;
            if(stageId == 0) {
                if(timing == 1) {
                    showDialog(0, "\u609f\u8fdc\uff1a\u5e08\u5f1f\uff0c\u4f60\u8fd9\u6b21");
                    showDialog(1, "\u884c\u52a8\u592a\u65e9\u4e86\u3002");
                } else if(timing == 2) {
                    showDialog(0, "\u609f\u8fdc\uff1a\u5e08\u5f1f\uff0c\u4f60\u8fd9\u6b21");
                    showDialog(1, "\u884c\u52a8\u592a\u8fdf\u4e86\u3002");
                }
            }
        }
    }

    // Joint attack with ally 3; pressing fire on frame 5 makes both strike the target.
    public void playJointAttack(int target) {
        // Both runs share one timer. Without a press the ally walks out by (+4, -2) a frame for
        // timer 0 to 6 and back until timer 12, which ends the loop with no damage.
        byte[][] pos = {{0, 0}, {0, 0}, {0, 0}, {0, 0}};
        int[] textRise = {
            10, 4, -2, -2
        };
        for(int k = 0; k < 4; k++)
        {
            if(partyActive[k] != 0)
            {
                partyAction[k] = 0;
                partyTimer[k] = 0;
                pos[k][0] = partyOrigin[k][0];
                pos[k][1] = partyOrigin[k][1];
            }
        }
        partyAction[2] = 0;
        partyAction[3] = 1;
        partyAction[target] = 2;
        int timer = 0;
        byte command = selectedCommand[2];
        // Base damage is 6 without a martial art; otherwise twice the sum of the skill's attack
        // and the ally's power, so attack 5 and power 8 give 26.
        int damage = 6;
        if(martialArt >= 0)
        {
            int style = (martialArt & 0xf0) >> 4;
            int level = martialArt & 0xf;
            byte attack = TextData.skillStats[style][level][0];
            damage = (attack + partyPower[3]) * 2;
        }
        StringBuffer damageText = new StringBuffer("-");
        damageText.append(damage);
        int jointHit = 0; // 1 when the joint attack hit
        boolean done = false;
        while(!done) {
            drawBackground();
            idleFrame(0);
            for(int k = 0; k < 4; k++)
            {
                if(partyActive[k] != 0)
                {
                    byte image = partyImage[k];
                    switch(partyAction[k]) {
                    case 0:
                        drawSprite(battleSprites[image], partyOrigin[k][0], partyOrigin[k][1], 48, 48, 0, 0);
                        break;

                    case 1:
                        pos[k][0] += 4;
                        pos[k][1] -= 2;
                        drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 0, 0);
                        if(timer >= 6)
                            partyAction[k] = 3;
                        break;

                    case 2:
                        drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 0, 0);
                        break;

                    case 3:
                        pos[k][0] -= 4;
                        pos[k][1] += 2;
                        drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 0, 0);
                        if(timer >= 12)
                        {
                            partyAction[k] = 0;
                            done = true;
                        }
                        break;

                    case 4:
                        pos[k][0]--;
                        pos[k][1]--;
                        drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 0, 0);
                        if(damage > 0)
                        {
                            drawOutlinedText(damageText.toString(), partyOrigin[k][0] + 10, (partyOrigin[k][1] + textRise[k]) - 4, 16711680, whiteColor);
                            textRise[k] -= 2;
                        }
                        partyTimer[k]++;
                        if(partyTimer[k] >= 3)
                        {
                            partyTimer[k] = 0;
                            partyAction[k] = 5;
                        }
                        break;

                    case 5:
                        drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 0, 0);
                        if(damage > 0)
                        {
                            drawOutlinedText(damageText.toString(), partyOrigin[k][0] + 10, (partyOrigin[k][1] + textRise[k]) - 4, 16711680, whiteColor);
                            textRise[k] -= 2;
                        }
                        partyTimer[k]++;
                        if(partyTimer[k] >= 3)
                        {
                            partyTimer[k] = 0;
                            partyAction[k] = 0;
                        }
                        break;

                    case 8:
                        drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 1, 0);
                        partyTimer[k]++;
                        if(partyTimer[k] >= 2)
                        {
                            partyTimer[k] = 0;
                            partyAction[k] = 9;
                        }
                        break;

                    case 9:
                        pos[k][0] -= partyDx[k][target];
                        pos[k][1] -= partyDy[k][target];
                        drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 0, 0);
                        partyTimer[k]++;
                        if(partyTimer[k] >= 4)
                        {
                            partyTimer[k] = 0;
                            done = true;
                        }
                        break;

                    // A hit sends player and ally together along the player's approach table until
                    // timer 10, then into the strike pose until 12, when the target starts
                    // recoiling and both movers hold and walk back; the loop ends after four
                    // return frames.
                    case 10:
                        pos[k][0] += partyDx[2][target];
                        pos[k][1] += partyDy[2][target];
                        drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 0, 0);
                        if(timer >= 10) {
                            partyAction[k] = 11;
                        }
                        break;

                    case 11:
                        pos[k][0] += partyDx[2][target];
                        pos[k][1] += partyDy[2][target];
                        drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 1, 0);
                        if(timer >= 12) {
                            partyTimer[target] = 0;
                            partyAction[target] = 4;
                            partyTimer[k] = 0;
                            partyAction[k] = 8;
                        }
                        break;

                    // A mistimed press sends only the player forward for four frames in the strike
                    // pose and then back; the target does not reel.
                    case 12:
                        pos[k][0] += partyDx[2][target];
                        pos[k][1] += partyDy[2][target];
                        drawSprite(battleSprites[image], pos[k][0], pos[k][1], 48, 48, 1, 0);
                        partyTimer[k]++;
                        if(partyTimer[k] >= 4)
                        {
                            partyTimer[k] = 0;
                            partyAction[k] = 9;
                        }
                        break;

                    default:
                        break;
                    }
                }
            }

            idleFrame(1);
            drawStatusBar(command);
            refreshFrame(frameDelay);
            // Only the first press counts, since the player then leaves state 0, and only timer 5,
            // the frame just drawn, is a hit.
            if(partyAction[2] == 0 && fireKey) {
                fireKey = false;
                if(timer == 5)
                {
                    jointHit = 1;
                    partyAction[2] = 10;
                    partyAction[3] = 10;
                } else
                {
                    partyTimer[2] = 0;
                    partyAction[2] = 12;
                }
            }
            timer++;
        }
        // Damage and hitCount are applied only after a timed joint hit.
        if(jointHit == 1)
        {
            hitCount++;
            partyHp[target] -= damage;
        }
    }

    // Returns 1 if enemy 1 is present, else 0.
    public int firstTarget() {
        // Used when not both enemies are up: slot 1 if it is active, otherwise slot 0, whose state
        // is not checked.
        if(partyActive[1] == 1) {
            return 1;
        }
        return 0;
    }

    // Lets enemy attacker attack the player or ally 3.
    public void enemyTurn(int attacker) {
        if(attacker == 0) {
            // The roll is drawn on each turn of enemy 0 but matters only when the player has more
            // than 10 HP.
            byte roll = randomByte(10);
            if(playerHp <= 10) {
                playAttack(2, 2, partyPower[attacker]);
                // playAttack only lowers partyHp[2], not playerHp, so the player's HP is reduced
                // here. When ally 3 is the target (a roll of 4-9, about 60%), only its partyHp
                // falls.
                playerHp -= partyPower[attacker];
            } else if(roll >= 4 && partyActive[3] == 1) {
                playAttack(3, 3, partyPower[attacker]);
            } else {
                playAttack(2, 2, partyPower[attacker]);
                playerHp -= partyPower[attacker];
            }
        } else if(attacker == 1) {
            // 18 is 0x12, so enemy 1 always attacks the player.
            playAttack(18, 18, partyPower[attacker]);
            playerHp -= partyPower[attacker];
        }
    }

    public void showRecoverMessage() {
        showDialog(0, "\u767d\u7709\u9053\u957f\u65bd\u5c55\u51fa\u6b66\u5f53");
        showDialog(1, "\u7d2b\u9633\u771f\u529f\uff0c\u4f53\u529b\u6062\u590d\u3002");
    }

    // In stages 6 and 9 enemy 1 heals itself once its HP falls low enough.
    public void checkBossRecover() {
        // Runs once per round after the player's action. In stage 6 any HP of 80 or less,
        // including 0 or below, is raised to 82 before fallen slots are removed.
        if(stageId == 6 && partyHp[1] <= 80) {
            partyHp[1] = 82;
            showRecoverMessage();
        }
        // In stage 9, two rounds in three raise any HP of 60 or less, even 0 or below, to 62;
        // otherwise only HP from 1 to 20 heals, to 22, so a blow that takes it to 0 stands.
        if(stageId == 9) {
            if(randomByte(3) > 0) {
                if(partyHp[1] <= 60) {
                    partyHp[1] = 62;
                    showRecoverMessage();
                }
            } else if(partyHp[1] > 0 && partyHp[1] <= 20) {
                partyHp[1] = 22;
                showRecoverMessage();
            }
        }
    }

    /**
     * Clamped at 0; checkCommand has already refused commands the MP cannot cover.
     */
    public void spendMp(int command) {
        playerMp -= commandCost[command];
        if(playerMp <= 0) {
            playerMp = 0;
        }
    }

    // Returns 1 and sets flag 7 if the player is down, 2 and flag 8 if all enemies are down, else 0.
    public int checkBattleEnd(int flagIndex) {
        // The player's HP is tested first, so when both sides fall the battle counts as lost.
        if(playerHp <= 0) {
            playerHp = 0;
            flags[flagIndex] = 7;
            return 1;
        }
        if(countAlive(0) == 0) {
            flags[flagIndex] = 8;
            return 2;
        }
        return 0;
    }

    // Blinks a defeated member for 12 frames.
    public void blinkDefeated(int command, int member) {
        // Over 12 frames the member is drawn on odd frames only, so it flashes six times before
        // runBattleRound removes it.
        int frame = 0;
        boolean done = false;
        while(!done) {
            drawBackground();
            idleFrame(0);
            for(int k = 0; k < 4; k++) {
                if((k != member || frame % 2 != 0) && partyActive[k] == 1) {
                    byte image = partyImage[k];
                    drawSprite(battleSprites[image], partyOrigin[k][0], partyOrigin[k][1], 48, 48, 0, 0);
                }
            }
            idleFrame(1);
            drawStatusBar(command);
            refreshFrame(frameDelay);
            if(++frame >= 12) {
                done = true;
            }
        }
    }

    // Runs one round: the player's command, level-up check, ally 3 and enemy turns.
    public int runBattleRound(int flagIndex) {
        // Order in a round: the player's action, MP cost, boss heal, removal of fallen enemies and
        // ally, level-up check, ally attack, removal again and an end check, then the defense if
        // chosen and each enemy's turn with an end check after each. The flag returned is 0 to
        // continue, 6 after escape, 7 when the player is down and 8 when all enemies are down.
        flags[flagIndex] = 0;
        int target = 1;
        switch(selectedCommand[2]) {
            case 0:
                // Targeting is offered only when both enemies are up; a cancel returns 0 before
                // any MP is spent, and runBattle asks for a command again.
                if(countAlive(0) == 2) {
                    if(chooseTarget(0) == 0) {
                        return flags[flagIndex];
                    }
                    break;
                }
                target = firstTarget();
                playerAttack(target);
                break;
            case 2:
                if(countAlive(0) == 2) {
                    if(chooseTarget(1) == 0) {
                        return flags[flagIndex];
                    }
                    break;
                }
                target = firstTarget();
                playJointAttack(target);
                break;
            case 3:
                return flags[flagIndex];
            case 4:
                flags[flagIndex] = 6;
                return flags[flagIndex];
            // Command 1 reaches here; its defense plays later in the round.
            default:
                break;
        }
        spendMp(selectedCommand[2]);
        drawBackground();
        idleFrame(0);
        drawParty();
        idleFrame(1);
        drawStatusBar(selectedCommand[2]);
        // A half-second still frame after the action.
        refreshFrame(500);
        checkBossRecover();
        // Slot 2 is skipped: the player's defeat is judged on playerHp in checkBattleEnd.
        for(int k = 0; k < 4; k++) {
            if(k != 2 && partyActive[k] != 0 && partyHp[k] <= 0) {
                blinkDefeated(selectedCommand[2], k);
                partyActive[k] = 0;
            }
        }
        if(martialArt >= 0) {
            int style = (martialArt & 0xf0) >> 4;
            int level = martialArt & 0xf;
            // Example: threshold 5 with hitCount 5 gives levelUpLeft 0, so the level rises and HP
            // is set to that level's skillHp value rather than increased by it.
            levelUpLeft = (byte)(TextData.skillStats[style][level][2] - hitCount);
            if(levelUpLeft <= 0 && level < 9) {
                showDialog(0, "\u65b9\u4e16\u7389\u6b66\u529f\u5347\u7ea7\uff01");
                showDialog(1, "\u4f53\u529b\u4e0e\u5185\u529b\u589e\u52a0\uff01");
                // hitCount is not reset on a level-up, so each level's threshold in skillStats is
                // a running total. The level stops at 9, so the tables need ten levels per style,
                // and at 9 no further level-up comes.
                if(++level >= 9) {
                    level = 9;
                }
                martialArt = (byte)(style << 4 | level);
                playerHp = TextData.skillHp[style][level];
                levelUpLeft = (byte)(TextData.skillStats[style][level][2] - hitCount);
            }
        }
        // ally 3 attacks unless it joined a joint attack
        if(partyActive[3] == 1 && selectedCommand[2] != 2) {
            // The ally finishes enemy 1 at 8 HP or less; otherwise, with enemy 0 up, a 60% roll
            // picks enemy 0 and the rest go to enemy 1 if it is up, else enemy 0; with enemy 0
            // down it attacks enemy 1 if up. 48 is 0x30 and 49 is 0x31, the ally attacking slot 0
            // or 1.
            if(partyActive[1] == 1 && partyHp[1] <= 8) {
                playAttack(49, 49, partyPower[3]);
            } else if(partyActive[0] == 1 && partyHp[0] > 0) {
                if(randomByte(10) >= 4) {
                    playAttack(48, 48, partyPower[3]);
                } else if(partyActive[1] == 1 && partyHp[1] > 0) {
                    playAttack(49, 49, partyPower[3]);
                } else {
                    playAttack(48, 48, partyPower[3]);
                }
            } else if(partyActive[1] == 1 && partyHp[1] > 0) {
                playAttack(49, 49, partyPower[3]);
            }
        }
        for(int k = 0; k < 4; k++) {
            if(k != 2 && partyActive[k] != 0 && partyHp[k] <= 0) {
                blinkDefeated(selectedCommand[2], k);
                partyActive[k] = 0;
            }
        }
        if(checkBattleEnd(flagIndex) != 0) {
            return flags[flagIndex];
        }
        // Defense is played against the first target, which then skips its own turn below.
        if(selectedCommand[2] == 1) {
            target = firstTarget();
            playDefense(target, target);
        }
        if(checkBattleEnd(flagIndex) != 0) {
            return flags[flagIndex];
        }
        for(int k = 0; k < 2; k++) {
            // An enemy the player just defended against does not attack again. After each enemy
            // turn only slot 3, the ally, is checked for defeat, since slot 2 is both the loop's
            // start and excluded.
            if(partyActive[k] != 0 && (selectedCommand[2] != 1 || k != target)) {
                enemyTurn(k);
                for(int m = 2; m < 4; m++) {
                    if(m != 2 && partyActive[m] != 0 && partyHp[m] <= 0) {
                        blinkDefeated(selectedCommand[2], m);
                        partyActive[m] = 0;
                    }
                }
                if(checkBattleEnd(flagIndex) != 0) {
                    return flags[flagIndex];
                }
            }
        }
        return flags[flagIndex];
    }

    /**
     * Escape is allowed in stages 1, 7, 8 and 11, the same stages whose battles report 6 however
     * they end.
     */
    public boolean canEscape(int stage) {
        boolean allowed = false;
        switch(stage) {
            case 1:
                allowed = true;
                break;
            case 7:
                allowed = true;
                break;
            case 8:
                allowed = true;
                break;
            case 11:
                allowed = true;
                break;
            default:
                break;
        }
        return allowed;
    }

    // Sets up the enemies of the given stage and runs rounds until the battle ends.
    public byte runBattle(int stage, int flagIndex) {
        // Stage setup fills only partyHp and partyPower; which slots fight comes from
        // addPartyMember, and stage 6 is set up in startBattle. Values stay within a byte, at most
        // 120.
        stageId = stage;
        switch(stageId) {
            case 0:
                partyHp[1] = 30;
                partyPower[1] = 5;
                break;
            case 1:
                partyHp[1] = 40;
                partyPower[1] = 10;
                break;
            case 2:
                partyHp[0] = 50;
                partyPower[0] = 6;
                partyHp[1] = 60;
                partyPower[1] = 8;
                partyHp[3] = 40;
                partyPower[3] = 6;
                break;
            case 3:
                partyHp[1] = 50;
                partyPower[1] = 10;
                partyHp[3] = 40;
                partyPower[3] = 8;
                break;
            case 4:
                partyHp[1] = 90;
                partyPower[1] = 20;
                partyHp[3] = 40;
                partyPower[3] = 6;
                break;
            case 5:
                partyHp[0] = 60;
                partyPower[0] = 10;
                partyHp[1] = 70;
                partyPower[1] = 15;
                partyHp[3] = 40;
                partyPower[3] = 8;
                break;
            case 7:
                itemCounts[2] = 1;
                partyHp[1] = 70;
                partyPower[1] = 20;
                partyHp[3] = 40;
                partyPower[3] = 8;
                break;
            case 8:
                partyHp[1] = 80;
                partyPower[1] = 20;
                partyHp[3] = 40;
                partyPower[3] = 8;
                break;
            case 9:
                partyHp[1] = 120;
                partyPower[1] = 40;
                partyHp[3] = 40;
                partyPower[3] = 10;
                break;
            case 10:
                partyHp[0] = 40;
                partyPower[0] = 8;
                partyHp[1] = 100;
                partyPower[1] = 8;
                partyHp[3] = 40;
                partyPower[3] = 8;
                break;
            case 11:
                partyHp[1] = 30;
                partyPower[1] = 5;
                break;
            default:
                break;
        }
        int result = 0;
        boolean done = false;
        // Each pass asks for a command and plays one round; results 6, 7 and 8 end the loop,
        // anything else repeats.
        while(true) {
            if(done) {
                // Stages 1, 7, 8 and 11 report 6 whatever the outcome, and winning stage 11
                // (result 8) first adds one of item 3. Example: losing stage 7 still returns 6.
                switch(stageId) {
                    case 1:
                        result = 6;
                        break;
                    case 7:
                        result = 6;
                        break;
                    case 8:
                        result = 6;
                        break;
                    case 11:
                        if(result == 8) {
                            itemCounts[3]++;
                        }
                        result = 6;
                        break;
                    default:
                        break;
                }
                return (byte) result;
            }
            chooseCommand(flagIndex);
            switch(runBattleRound(flagIndex)) {
                case 6:
                    result = 6;
                    done = true;
                    continue;
                case 7:
                    result = 7;
                    done = true;
                    continue;
                case 8:
                    result = 8;
                    done = true;
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Called before and after the sprites in every battle frame with phase 0 and 1; it draws
     * nothing.
     */
    public void idleFrame(int phase) {}

    public void drawParty() {
        for(int k = 0; k < 4; k++) {
            if(partyActive[k] == 1) {
                byte image = partyImage[k];
                drawSprite(battleSprites[image], partyOrigin[k][0], partyOrigin[k][1], 48, 48, 0, 0);
            }
        }
    }

    // Returns 0 if the command can be used, else the reason it cannot (1 = no MP, 2 = no ally, 3 = no items, 4 = no escape).
    public int checkCommand(int command) {
        switch(command) {
            case 0:
                if(playerMp < commandCost[0]) {
                    return 1;
                }
                break;
            case 1:
                if(playerMp < commandCost[1]) {
                    return 1;
                }
                break;
            case 2:
                // countAlive(1) counts the player and ally slots, so 1 means there is no ally to
                // join.
                if(countAlive(1) == 1) {
                    return 2;
                }
                if(playerMp < commandCost[2]) {
                    return 1;
                }
                break;
            case 3:
                {
                    byte owned = 0;
                    for(int k = 0; k < 5; k++) {
                        if(itemCounts[k] > 0) {
                            owned++;
                        }
                    }
                    if(owned == 0) {
                        return 3;
                    }
                    break;
                }
            case 4:
                if(!canEscape(stageId)) {
                    return 4;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Each bar is 2 pixels wide and HP / 2 pixels tall, growing up from the bottom of the 48-pixel
     * sprite: 60 HP gives a 30-pixel bar.
     */
    public void drawHpBars() {
        for(int k = 0; k < 4; k++) {
            if(k != 2 && partyActive[k] == 1) {
                offscreen.setColor(16711680);
                offscreen.fillRect(partyOrigin[k][0] + 2, partyOrigin[k][1] + 47 - (partyHp[k] >> 1), 2, partyHp[k] >> 1);
            }
        }
    }

    public void drawBackground() {
        offscreen.drawImage(battleBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // Lets the player pick a battle command; the item command opens the item menu.
    public int chooseCommand(int flagIndex) {
        // Returns 0 once a command other than item is accepted, leaving it in selectedCommand[2].
        // A refused command shows its reason above the bar for ten frames.
        resetInput();
        String message = null;
        int showing = 0;
        int bounce = 0;
        byte cursor = 0;
        int messageTimer = 0;
        boolean done = false;
        while(true) {
            if(done) {
                return 0;
            }
            drawBackground();
            idleFrame(0);
            drawParty();
            drawHpBars();
            idleFrame(1);
            drawStatusBar(cursor);
            if(message != null && showing == 1) {
                drawOutlinedText(message, 0, screenHeight - 45, whiteColor, 10489872);
            }
            // The arrow sits over the command's 15-pixel cell in the icon strip.
            drawArrow(15 * cursor + 4, screenHeight - 36 + bounce, 1, 16711680);
            refreshFrame(frameDelay);
            if(showing == 1 && ++messageTimer >= 10) {
                message = null;
                showing = 0;
            }
            if(leftKey) {
                leftKey = false;
                cursor--;
                if(cursor < 0) {
                    cursor = 4;
                }
                continue;
            }
            if(rightKey) {
                rightKey = false;
                cursor++;
                if(cursor > 4) {
                    cursor = 0;
                }
                continue;
            }
            if(!fireKey && !starKey) {
                continue;
            }
            starKey = false;
            fireKey = false;
            switch(checkCommand(cursor)) {
                case 0:
                    selectedCommand[2] = cursor;
                    // The item menu does not end the choice: after it closes the loop continues
                    // and the player picks again.
                    if(cursor == 3) {
                        showItemMenu();
                        continue;
                    }
                    done = true;
                    continue;
                case 1:
                    message = "\u5185\u529b\u4e0d\u8db3";
                    showing = 1;
                    messageTimer = 0;
                    continue;
                case 2:
                    message = "\u5355\u4eba\u65e0\u6cd5\u5408\u51fb";
                    showing = 1;
                    messageTimer = 0;
                    continue;
                case 3:
                    message = "\u6ca1\u6709\u4efb\u4f55\u7269\u54c1";
                    showing = 1;
                    messageTimer = 0;
                    continue;
                case 4:
                    message = "\u6b64\u65f6\u600e\u53ef\u9003\u8dd1";
                    showing = 1;
                    messageTimer = 0;
                    continue;
                default:
                    continue;
            }
        }
    }

    // Draws a framed box filled row by row with the panel texture.
    public void drawFrameBox(int x, int y, int w, int h, int style) {
        // Fills the box with 1-pixel-high frames of panelTexture: each of the h rows shows the
        // texture's pixel row style, so the fill repeats one row. A grey rectangle 2 pixels out
        // and a white one 1 pixel out frame it.
        offscreen.setColor(100, 100, 100);
        offscreen.drawRect(x - 2, y - 2, w + 3, h + 3);
        for(int row = 0; row < h; row++) {
            drawSprite(panelTexture, x, y + row, w, 1, 0, style);
        }
        offscreen.setColor(255, 255, 255);
        offscreen.drawRect(x - 1, y - 1, w + 1, h + 1);
    }

    // Shows the character status page until '#' is pressed.
    public int showStatus() {
        // Draws the page once, shows it, then waits until '#' sets hashKey from the event thread.
        // Without a martial art, attack and defense show 3 and 1 and the style lines stay empty.
        int result = 0;
        String back = "\u8fd4\u56de";
        drawPanel(0, 0, screenWidth, screenHeight);
        offscreen.setColor(102, 51, 0);
        offscreen.drawString(back, screenWidth - 4, screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
        int y = 6;
        offscreen.drawString("\u72b6\u6001", 8, y, Graphics.TOP | Graphics.LEFT);
        y += 16;
        offscreen.setColor(0, 0, 0);
        offscreen.drawString("\u4f53\u529b\uff1a", 8, y, Graphics.TOP | Graphics.LEFT);
        offscreen.drawString("\u5185\u529b\uff1a", 68, y, Graphics.TOP | Graphics.LEFT);
        y += 14;
        offscreen.drawString("\u653b\u51fb\uff1a", 8, y, Graphics.TOP | Graphics.LEFT);
        offscreen.drawString("\u9632\u5fa1\uff1a", 68, y, Graphics.TOP | Graphics.LEFT);
        y += 14;
        offscreen.drawString("\u6b66\u529f\uff1a", 8, y, Graphics.TOP | Graphics.LEFT);
        y += 14;
        offscreen.drawString("\u7b49\u7ea7\uff1a", 8, y, Graphics.TOP | Graphics.LEFT);
        y += 14;
        offscreen.drawString("\u6210\u529f\u4f7f\u7528\u6b21\u6570\uff1a", 8, y, Graphics.TOP | Graphics.LEFT);
        y += 14;
        offscreen.drawString("\u5347\u7ea7\u8fd8\u9700\u6b21\u6570\uff1a", 8, y, Graphics.TOP | Graphics.LEFT);
        // Values start at y 22 and step by 14, level with their labels.
        int valueY = 22;
        offscreen.setColor(255, 0, 0);
        offscreen.drawString(Integer.toString(playerHp), 44, valueY, Graphics.TOP | Graphics.LEFT);
        offscreen.drawString(Integer.toString(playerMp), 104, valueY, Graphics.TOP | Graphics.LEFT);
        valueY += 14;
        if(martialArt == -1) {
            offscreen.drawString(Integer.toString(3), 44, valueY, Graphics.TOP | Graphics.LEFT);
            offscreen.drawString(Integer.toString(1), 104, valueY, Graphics.TOP | Graphics.LEFT);
        } else {
            int style = (martialArt & 0xf0) >> 4;
            int level = martialArt & 0xf;
            byte attack = TextData.skillStats[style][level][0];
            byte defense = TextData.skillStats[style][level][1];
            offscreen.drawString(Integer.toString(attack), 44, valueY, Graphics.TOP | Graphics.LEFT);
            offscreen.drawString(Integer.toString(defense), 104, valueY, Graphics.TOP | Graphics.LEFT);
            valueY += 14;
            offscreen.drawString(TextData.skillNames[style], 44, valueY, Graphics.TOP | Graphics.LEFT);
            valueY += 14;
            offscreen.drawString(TextData.levelNames[level], 44, valueY, Graphics.TOP | Graphics.LEFT);
            valueY += 14;
            offscreen.drawString(Integer.toString(hitCount), 92, valueY, Graphics.TOP | Graphics.LEFT);
            valueY += 14;
            offscreen.drawString(Integer.toString(levelUpLeft), 92, valueY, Graphics.TOP | Graphics.LEFT);
        }
        refreshFrame(frameDelay);
        boolean done = false;
        while(!done) {
            if(hashKey) {
                hashKey = false;
                done = true;
            }
        }
        return result;
    }

    // Maps the n-th owned item to its item slot.
    public int ownedItemSlot(int visibleIndex) {
        // An index at or past the number of owned items returns 5.
        int slot = 0;
        int seen = 0;
        for(; slot < 5; slot++) {
            if(itemCounts[slot] > 0) {
                if(visibleIndex == seen) {
                    return slot;
                }
                seen++;
            }
        }
        return slot;
    }

    // Uses an item; HP is capped at 120 and MP at 100.
    public void useItem(int item, int showEffect) {
        // Sums are made in int and capped before the cast back to byte, so 100 HP plus item 2's 99
        // becomes 120 rather than wrapping. Items 0, 1 and 3 restore HP, 4 restores MP and 2 both;
        // any other index changes nothing and shows +0.
        int hp = playerHp;
        int mp = playerMp;
        int amount = 0;
        switch(item) {
            case 0:
                amount = 10;
                hp += 10;
                itemCounts[item]--;
                break;
            case 1:
                amount = 20;
                hp += 20;
                itemCounts[item]--;
                break;
            case 2:
                amount = 99;
                hp += 99;
                mp += 99;
                itemCounts[item]--;
                showDialog(0, "\u4f7f\u7528\u91d1\u53f6\u82b1\uff0c\u4f53\u529b");
                showDialog(1, "\u4e0e\u5185\u529b\u7a81\u7136\u5927\u589e\uff01");
                break;
            case 3:
                amount = 30;
                hp += 30;
                itemCounts[item]--;
                break;
            case 4:
                amount = 30;
                mp += 30;
                itemCounts[item]--;
                break;
            default:
                break;
        }
        if(mp >= 100) {
            mp = 100;
        }
        if(hp >= 120) {
            hp = 120;
        }
        playerMp = (byte) mp;
        playerHp = (byte) hp;
        if(showEffect == 1) {
            showGainNumber(amount);
        }
    }

    // Map walking loop; runs unit scripts on fire and tile scripts when stepping on trigger tiles.
    public void runMap() {
        // Each frame draws the map, shows it, moves the other units and then acts on one input.
        // Script results: 5 restarts through mainScript.start(), 7 plays the ending and leaves, 1
        // leaves; sprite images are released on exit.
        int result = 0;
        boolean done = false;
        while(!done) {
            moved = false;
            // result is cleared each frame unless it is 5, which remains only when
            // mainScript.start() returned 5; it then skips the trigger check and restarts again.
            if(result != 5) {
                result = 0;
            }
            redrawMap();
            refreshFrame(frameDelay);
            updateUnits();
            if(starKey) {
                starKey = false;
                // A pause-menu result of 1 leaves the map; 2, after a load, carries on here.
                if(showPauseMenu() == 1) {
                    done = true;
                }
            } else if(hashKey) {
                hashKey = false;
            } else if(upKey && keyHeld == 1) {
                consumeInput();
                moved = true;
                stepUnit(4);
            } else if(downKey && keyHeld == 1) {
                consumeInput();
                moved = true;
                stepUnit(1);
            } else if(leftKey && keyHeld == 1) {
                consumeInput();
                moved = true;
                stepUnit(2);
            } else if(rightKey && keyHeld == 1) {
                consumeInput();
                moved = true;
                stepUnit(3);
            } else if(fireKey) {
                fireKey = false;
                int slot = findUnitInFront();
                // Slot 0 is never run from here; findUnitInFront returns -1 when nothing is in
                // front.
                if(slot > 0) {
                    result = mainScript.run(slot);
                }
            }
            // moved is set before stepUnit whether or not the step succeeded, so a blocked step on
            // a trigger cell runs that cell's entry again; the entry is the low nibble, 0 to 15.
            if(moved && result != 5) {
                byte x = unitX[0];
                byte y = unitY[0];
                byte cell = collision[y][x];
                if((cell & 0x10) != 0) {
                    result = mainScript.run(cell & 0xf);
                }
            }
            if(result == 5) {
                result = mainScript.start();
            }
            if(result == 7) {
                showEnding();
                done = true;
                continue;
            }
            if(result == 1) {
                done = true;
            }
        }
        releaseMapImages();
    }

    /**
     * Draws image 3 of bank 3, a framed box and picture 10 into the buffer once; the four ending
     * lines then appear as two two-line boxes over it, since k % 2 alternates modes 0 and 1.
     */
    public void showEnding() {
        Image image = banks[3].loadImage(3);
        offscreen.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawFrameBox(0, 0, screenWidth, screenHeight - 32, 2);
        Image picture = banks[3].loadImage(10);
        offscreen.drawImage(picture, 32, 32, Graphics.TOP | Graphics.LEFT);
        System.gc();
        for(int k = 0; k < 4; k++) {
            showDialog(k % 2, TextData.endingText[k]);
        }
    }

    // Draws a framed dialog panel.
    public void drawPanel(int x, int y, int w, int h) {
        offscreen.setColor(255, 204, 136);
        offscreen.fillRect(x, y, w, h);
        offscreen.setColor(198, 90, 0);
        w--;
        h--;
        offscreen.drawLine(x, y, x + w, y);
        offscreen.drawLine(x + 2, y + 2, x + w - 2, y + 2);
        offscreen.drawLine(x, y + h, x + w, y + h);
        offscreen.drawLine(x + 2, y + h - 2, x + w - 2, y + h - 2);
        offscreen.drawLine(x, y, x, y + h);
        offscreen.drawLine(x + 2, y + 2, x + 2, y + h - 2);
        offscreen.drawLine(x + w, y, x + w, y + h);
        offscreen.drawLine(x + w - 2, y + 2, x + w - 2, y + h - 2);
    }

    /**
     * Collects garbage first, then loads the tile sheet and creates empty arrays of 16 unit and 10
     * battle sprites, which the sprite setters fill and need to exist.
     */
    public void loadMapImages() {
        System.gc();
        tileSheet = banks[3].loadImage(8);
        unitSprites = new Image[16];
        battleSprites = new Image[10];
    }

    /**
     * Drops every entry and both arrays; loadMapImages has to run again before unit or battle
     * sprites can be set.
     */
    public void releaseMapImages() {
        tileSheet = null;
        for(int k = 0; k < 16; k++) {
            unitSprites[k] = null;
        }
        unitSprites = null;
        for(int k = 0; k < 10; k++) {
            battleSprites[k] = null;
        }
        battleSprites = null;
        System.gc();
    }

    // Pause menu; returns 0 to continue, 1 to quit, 2 after loading a game.
    public int showPauseMenu() {
        // The cursor wraps through six items and fire or '*' acts on it. A save result shows at
        // the top for ten frames. Loading returns 2 whatever readSave found; '#' or item 0 returns
        // 0 and item 5 returns 1.
        String[] items = {"\u8fd4\u56de\u6e38\u620f", "\u4eba\u7269\u72b6\u6001", "\u4fdd\u5b58\u6e38\u620f",
                "\u8f7d\u5165\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u9000\u51fa\u6e38\u620f"};
        String select = "\u9009\u62e9";
        String back = "\u8fd4\u56de";
        String[] saveMessages = {"\u6e38\u620f\u5df2\u4fdd\u5b58\u6210\u529f", "\u6e38\u620f\u4fdd\u5b58\u5931\u8d25\uff01"};
        int message = -1;
        int messageTimer = 0;
        int result = 0;
        int cursor = 0;
        boolean done = false;
        while(!done) {
            drawPanel(0, 0, screenWidth, screenHeight);
            for(int k = 0; k < 6; k++) {
                if(k == cursor) {
                    textColor = 16711680;
                } else {
                    textColor = 0;
                }
                offscreen.setColor(textColor);
                offscreen.drawString(items[k], 42, 20 + k * 14, Graphics.TOP | Graphics.LEFT);
            }
            offscreen.setColor(102, 51, 0);
            offscreen.drawString(select, 4, screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
            offscreen.drawString(back, screenWidth - 4, screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
            drawArrow(30, 22 + cursor * 14, 3, 15376670);
            if(message != -1) {
                offscreen.setColor(102, 51, 0);
                offscreen.drawString(saveMessages[message], 22, 4, Graphics.TOP | Graphics.LEFT);
                if(++messageTimer >= 10) {
                    messageTimer = 0;
                    message = -1;
                }
            }
            refreshFrame(frameDelay);
            if(starKey || fireKey) {
                fireKey = false;
                starKey = false;
                switch(cursor) {
                    case 0:
                        done = true;
                        continue;
                    case 1:
                        showStatus();
                        continue;
                    case 2:
                        if(saveGame()) {
                            message = 0;
                        } else {
                            message = 1;
                        }
                        messageTimer = 0;
                        continue;
                    case 3:
                        resetGame();
                        loadGame();
                        done = true;
                        result = 2;
                        continue;
                    case 4:
                        showHelp();
                        continue;
                    case 5:
                        done = true;
                        result = 1;
                        continue;
                    default:
                        continue;
                }
            }
            if(hashKey) {
                hashKey = false;
                done = true;
                continue;
            }
            if(upKey) {
                upKey = false;
                if(--cursor < 0) {
                    cursor = 5;
                }
                continue;
            }
            if(downKey) {
                downKey = false;
                if(++cursor >= 6) {
                    cursor = 0;
                }
            }
        }
        return result;
    }

    /**
     * When no valid save exists the flags are zeroed and main-script entry 1 runs instead; units
     * and their sprites stay as resetGame left them.
     */
    public boolean loadGame() {
        boolean loaded = readSave();
        if(!loaded) {
            clearFlags();
            return false;
        }
        // Requires unitSprites from loadMapImages; showPauseMenu calls resetGame first, which
        // provides it.
        for(int k = 0; k < 8; k++) {
            if(unitActive[k] == 1) {
                reloadUnitSprite(k);
            }
        }
        return loaded;
    }

    public void exitGame() {
        midlet.exit();
    }

    // Loads the scripts and runs the startup script until it finishes.
    public void runStartup() {
        // Bank 0 is read whole first; its first 19 bytes become pngHeader and its tables locate
        // the main script for runMainScript.
        banks[0].loadAll();
        System.arraycopy(banks[0].rawData, 0, pngHeader, 0, 19);
        runMainScript(0);
        // Start and key scripts come from blocks 0 and 11 of bank 3.
        byte[] startData = banks[3].readBlock(0, 0);
        startScript.reset();
        startScript.loadCode(startData, 0, startData.length);
        byte[] keyData = banks[3].readBlock(11, 0);
        keyScript.reset();
        keyScript.loadCode(keyData, 0, keyData.length);
        int state = 0;
        // Entry 0 of the start script runs until it returns non-zero, repainting and sleeping 50
        // ms between calls. keyScript is loaded before this loop because paint runs its entry 0.
        while(state == 0) {
            state = startScript.run(0);
            this.repaint();
            this.serviceRepaints();
            try {
                Thread.sleep(50L);
            } catch(InterruptedException e) {}
        }
    }

    // Runs the main script at the given entry point.
    public int runMainScript(int entry) {
        // Offset and length are each built from two bytes of bank 0's start and length tables,
        // entries 2 and 3; every call passes that slice of rawData to loadAndRun with the entry.
        int offset = BJGame.combineBytes(banks[0].starts[2], banks[0].starts[3]);
        int length = BJGame.combineBytes(banks[0].lengths[2], banks[0].lengths[3]);
        return mainScript.loadAndRun(banks[0].rawData, offset, length, entry);
    }

    // Waits while paused, then sleeps the given time.
    public void waitMillis(long millis) {
        // Runs on the game thread: polls running every 100 ms, then sleeps the full time.
        // Interrupts are ignored.
        while(!running) {
            try {
                Thread.sleep(100L);
            } catch(InterruptedException e) {}
        }
        try {
            Thread.sleep(millis);
        } catch(InterruptedException e) {}
    }

    // Draws frame (col, row) of a sprite sheet with frames of w x h.
    public void drawSprite(Image image, int x, int y, int w, int h, int col, int row) {
        // Clips to one w by h frame at (x, y) and draws the sheet shifted so frame (col, row)
        // lands in it. Example: a 48-pixel sprite at column 1 is drawn from x - 48. The clip is
        // then restored to the full screen.
        offscreen.setClip(x, y, w, h);
        offscreen.drawImage(image, x - w * col, y - h * row, Graphics.TOP | Graphics.LEFT);
        offscreen.setClip(0, 0, screenWidth, screenHeight);
    }

    // Writes a 16-bit value little-endian.
    public void writeShort(byte[] data, int offset, int value) {
        // Low byte first: 300 is written as 0x2C then 0x01; bits above 16 are dropped.
        data[offset] = (byte)(value & 0xff);
        data[offset + 1] = (byte)(value >> 8 & 0xff);
    }

    // Save layout: header, 8 units of 12 bytes, player stats, then 256 flags at offset 111.
    public boolean saveGame() {
        // 623 bytes: 0 unused, 1 mapIndex, 2-3 camera, 4 tutorialPending, 5 unused, 6-101 eight
        // units of 12 bytes, 102 HP, 103 MP, 104-108 items, 109 martialArt, 110 hitCount, then 256
        // two-byte flags at 111 to 622. readSave rejects any other length, so adding a field means
        // moving flagOffset and expectedLength together.
        int flagOffset = 111;
        // pos advances field by field and reaches 111, flagOffset, exactly where the flags begin.
        byte[] data = new byte[512 + flagOffset];
        int pos = 0;
        data[pos] = 0;
        data[pos + 1] = mapIndex;
        data[pos + 2] = cameraX;
        data[pos + 3] = cameraY;
        data[pos + 4] = tutorialPending;
        data[pos + 5] = 0;
        pos += 6;
        for(int k = 0; k < 8; k++) {
            data[pos + 0] = unitActive[k];
            data[pos + 1] = unitX[k];
            data[pos + 2] = unitY[k];
            data[pos + 3] = unitWidth[k];
            data[pos + 4] = unitHeight[k];
            data[pos + 5] = unitFrame[k];
            data[pos + 6] = unitFrameCount[k];
            data[pos + 7] = unitFrameTick[k];
            data[pos + 8] = unitDelay[k];
            data[pos + 9] = unitScriptSlot[k];
            data[pos + 10] = unitImageIndex[k];
            data[pos + 11] = unitState[k];
            pos += 12;
        }
        data[pos++] = playerHp;
        data[pos++] = playerMp;
        for(int k = 0; k < 5; k++) {
            data[pos + k] = itemCounts[k];
        }
        pos += 5;
        data[pos++] = martialArt;
        data[pos++] = hitCount;
        for(int k = 0; k < 256; k++) {
            writeShort(data, flagOffset + k * 2, flags[k]);
        }
        boolean saved = true;
        try {
            // Record 1 of the store "game" holds the save. setRecord replaces it; on the first
            // save it does not exist, so setRecord throws InvalidRecordIDException and addRecord
            // creates it, which in an empty store gets ID 1.
            RecordStore store = RecordStore.openRecordStore("game", true);
            try {
                store.setRecord(1, data, 0, data.length);
            } catch(InvalidRecordIDException e) {
                try {
                    store.addRecord(data, 0, data.length);
                } catch(Exception e2) {
                    saved = false;
                }
            } catch(Exception e) {
                saved = false;
            }
            // The store is closed whether or not the write failed; any error makes the result
            // false.
            store.closeRecordStore();
        } catch(Exception e) {
            saved = false;
        }
        return saved;
    }

    public boolean readSave() {
        int expectedLength = 512 + 111;
        byte[] record;
        try {
            // Opening with create set turns a missing store into an empty one, whose getRecord(1)
            // throws and makes this return false; the store is closed in finally.
            RecordStore store = RecordStore.openRecordStore("game", true);
            try {
                record = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch(Exception e) {
            return false;
        }
        // A record of any length other than 623 is rejected before any state changes.
        if(record.length != expectedLength) {
            return false;
        }
        mapIndex = record[1];
        cameraX = record[2];
        cameraY = record[3];
        tutorialPending = record[4];
        // The map loads right after the camera is restored, so loadMap can clamp the saved camera
        // to the map's size.
        loadMap();
        int pos = 6;
        for(int k = 0; k < 8; k++) {
            unitActive[k] = record[pos + 0];
            unitX[k] = record[pos + 1];
            unitY[k] = record[pos + 2];
            unitWidth[k] = record[pos + 3];
            unitHeight[k] = record[pos + 4];
            unitFrame[k] = record[pos + 5];
            unitFrameCount[k] = record[pos + 6];
            unitFrameTick[k] = record[pos + 7];
            unitDelay[k] = record[pos + 8];
            unitScriptSlot[k] = record[pos + 9];
            unitImageIndex[k] = record[pos + 10];
            unitState[k] = record[pos + 11];
            pos += 12;
        }
        playerHp = record[pos++];
        playerMp = record[pos++];
        for(int k = 0; k < 5; k++) {
            itemCounts[k] = record[pos + k];
        }
        pos += 5;
        martialArt = record[pos++];
        hitCount = record[pos++];
        // levelUpLeft is not stored; it is rebuilt from the threshold in skillStats and the saved
        // hitCount.
        levelUpLeft = 0;
        if(martialArt >= 0) {
            int style = (martialArt & 0xf0) >> 4;
            int level = martialArt & 0xf;
            levelUpLeft = (byte)(TextData.skillStats[style][level][2] - hitCount);
        }
        for(int k = 0; k < 256; k++) {
            // pos is 111 here, where saveGame put the flags; each pair is rebuilt by combineBytes
            // and cast to short.
            flags[k] = (short) BJGame.combineBytes(record[pos + k * 2], record[pos + k * 2 + 1]);
        }
        return true;
    }

    // Reads map size and the collision layer; returns the bytes consumed.
    public int readCollision(byte[] data, int offset) {
        // Reads width and height again, then copies mapWidth bytes per row into the 24-wide array;
        // returns 4 + width * height.
        int pos = offset;
        mapWidth = (short) BJGame.combineBytes(data[pos], data[pos + 1]);
        pos += 2;
        mapHeight = (short) BJGame.combineBytes(data[pos], data[pos + 1]);
        pos += 2;
        int size = mapWidth * mapHeight;
        for(int row = 0; row < mapHeight; row++) {
            System.arraycopy(data, pos, collision[row], 0, mapWidth);
            pos += mapWidth;
        }
        return 4 + size;
    }

    // Reads map size, the base layer and the overlay layer; returns the bytes consumed.
    public int readTerrain(byte[] data, int offset) {
        // Layout: width and height as two-byte values, the base layer of width * height bytes row
        // by row, then the overlay layer of the same size. Example: a 20 by 16 map has its base at
        // offset + 4 and overlay at offset + 324, and 644 is returned.
        int pos = offset;
        mapWidth = (short) BJGame.combineBytes(data[pos], data[pos + 1]);
        pos += 2;
        mapHeight = (short) BJGame.combineBytes(data[pos], data[pos + 1]);
        pos += 2;
        int size = mapWidth * mapHeight;
        for(int row = 0; row < mapHeight; row++) {
            System.arraycopy(data, pos, terrain[row], 0, mapWidth);
            System.arraycopy(data, pos + size, overlayTiles[row], 0, mapWidth);
            pos += mapWidth;
        }
        return 4 + size + size;
    }

    public void loadScript(byte[] data, int offset, int length) {
        mainScript.reset();
        mainScript.loadCode(data, offset, length);
    }

    /**
     * Lowers an overlay of fadeColor from fully covering to clear; with redraw 1 the map is drawn
     * into the buffer first, so the map is what appears.
     */
    public void fadeOut(int redraw) {
        if(redraw == 1) {
            redrawMap();
        }
        // Alpha runs 15, 11, 7, 3, then clamps to 0: five frames from a fully covering overlay to
        // none. fadeOverlay is 1 only for these frames.
        int alpha = 15;
        fadeOverlay = 1;
        boolean done = false;
        while(!done) {
            if(alpha <= 0) {
                alpha = 0;
                done = true;
            }
            fillPixelRow(fadeColor, alpha);
            refreshFrame(1);
            alpha -= 4;
        }
        fadeOverlay = 0;
    }

    /**
     * Raises the overlay from clear to fully covering: alpha 0, 4, 8, 12, then clamped to 15, in
     * five frames. Each step is a 1 ms refreshFrame, so paint time sets the pace.
     */
    public void fadeIn(int redraw) {
        if(redraw == 1) {
            redrawMap();
        }
        int alpha = 0;
        fadeOverlay = 1;
        boolean done = false;
        while(!done) {
            if(alpha >= 15) {
                alpha = 15;
                done = true;
            }
            fillPixelRow(fadeColor, alpha);
            refreshFrame(1);
            alpha += 4;
        }
        fadeOverlay = 0;
    }

    // Loads the current map: terrain, collision and its script.
    public void loadMap() {
        // Map mapIndex uses three consecutive bank 4 blocks from (mapIndex - 1) * 3. The data
        // holds the terrain section, then the collision section, and everything after them is the
        // map's script, which replaces the main script.
        int block = (mapIndex - 1) * 3;
        byte[] data = banks[4].readBlocks(block, 3, 0);
        int length = data.length;
        int terrainSize = readTerrain(data, 0);
        int collisionSize = readCollision(data, terrainSize);
        loadScript(data, terrainSize + collisionSize, length - terrainSize - collisionSize);
        // The camera is pulled back so the view fits the map: cameraX 15 on a 20-wide map becomes
        // 12.
        if(cameraX + viewCols >= mapWidth) {
            cameraX = (byte)(mapWidth - viewCols);
        }
        if(cameraY + viewRows >= mapHeight) {
            cameraY = (byte)(mapHeight - viewRows);
        }
        resetInput();
        System.gc();
    }

    public void loadPanelTexture(int unused) {
        // cipherKey, the byte decrypt XORs with, is taken from flags[100] before bank 3's image 1
        // is loaded; the argument is ignored.
        cipherKey = (byte) flags[100];
        panelTexture = banks[3].loadImage(1);
    }

    public void reloadUnitSprite(int slot) {
        if(slot >= 8) {
            return;
        }
        byte image = unitImageIndex[slot];
        // The old copy is released and collected before loading, so both do not sit in memory at
        // once. unitSprites must exist, as after loadMapImages.
        if(unitSprites[image] != null) {
            unitSprites[image] = null;
            System.gc();
        }
        unitSprites[image] = banks[1].loadImage(image);
    }

    /**
     * An image already in unitSprites is shared with the new slot without loading again; either
     * way the slot's frame count, size and image index are set.
     */
    public void setUnitSprite(int slot, int image, int frameCount, int width, int height) {
        if(slot >= 8) {
            return;
        }
        if(unitSprites[image] != null) {
            unitFrameCount[slot] = (byte) frameCount;
            unitImageIndex[slot] = (byte) image;
            unitWidth[slot] = (byte) width;
            unitHeight[slot] = (byte) height;
            return;
        }
        unitSprites[image] = banks[1].loadImage(image);
        unitImageIndex[slot] = (byte) image;
        unitFrameCount[slot] = (byte) frameCount;
        unitWidth[slot] = (byte) width;
        unitHeight[slot] = (byte) height;
    }

    // High nibble: active flag, low nibble: behaviour state.
    public void setUnitState(int slot, int value) {
        if(slot >= 8) {
            return;
        }
        // Example: value 0x12 activates the slot in state 2, animating, and 0x01 deactivates it;
        // the frame restarts at 1.
        unitActive[slot] = (byte)((value & 0xf0) >> 4);
        unitState[slot] = (byte)(value & 0xf);
        unitFrame[slot] = 1;
    }

    public void setUnitFrame(int slot, int frame) {
        if(slot >= 8) {
            return;
        }
        unitFrame[slot] = (byte) frame;
    }

    /**
     * Tile coordinates are stored as given, with no map-bound or collision checks; slots of 8 or
     * more are ignored, as in the other setters.
     */
    public void setUnitPosition(int slot, int x, int y) {
        if(slot >= 8) {
            return;
        }
        unitX[slot] = (byte) x;
        unitY[slot] = (byte) y;
    }

    public void setUnitScriptSlot(int slot, int scriptSlot) {
        if(slot >= 8) {
            return;
        }
        unitScriptSlot[slot] = (byte) scriptSlot;
    }

    // Removes every unit except the player.
    public void clearUnits(int unused) {
        // Slot 0, the player, and unitSprites[0] are kept.
        for(int k = 1; k < 8; k++) {
            unitActive[k] = 0;
            unitScriptSlot[k] = -1;
            unitImageIndex[k] = -1;
            unitDelay[k] = 0;
            unitFrameTick[k] = 0;
        }
        for(int k = 1; k < 16; k++) {
            if(unitSprites[k] != null) {
                unitSprites[k] = null;
            }
        }
        System.gc();
    }

    public void setCollision(int x, int y, int value) {
        // Cells outside the map's width or height are ignored.
        if(y < mapHeight && x < mapWidth) {
            collision[y][x] = (byte) value;
        }
    }

    /**
     * Stored as given; unlike loadMap, nothing here keeps the view inside the map.
     */
    public void setCamera(int x, int y) {
        cameraX = (byte) x;
        cameraY = (byte) y;
    }

    // Scrolls the camera one tile per frame towards (x, y).
    public void scrollCamera(int x, int y) {
        // The horizontal axis finishes first, then the vertical one, one tile and one redrawn
        // frame per step. At a map edge the horizontal loop breaks and the vertical one returns.
        // Example: moving the camera from 0 to 3 takes three frames.
        boolean done = false;
        while(!done) {
            if(x < cameraX) {
                if(cameraX <= 0) {
                    break;
                }
                cameraX--;
                redrawMap();
                refreshFrame(frameDelay);
            }
            if(x > cameraX) {
                if(cameraX + viewCols >= mapWidth) {
                    break;
                }
                cameraX++;
                redrawMap();
                refreshFrame(frameDelay);
            }
            if(x == cameraX) {
                done = true;
            }
        }
        boolean doneY = false;
        while(!doneY) {
            if(y < cameraY) {
                if(cameraY <= 0) {
                    return;
                }
                cameraY--;
                redrawMap();
                refreshFrame(frameDelay);
            }
            if(y > cameraY) {
                if(cameraY + viewRows >= mapHeight) {
                    return;
                }
                cameraY++;
                redrawMap();
                refreshFrame(frameDelay);
            }
            if(y == cameraY) {
                doneY = true;
            }
        }
    }

    // Walks the player towards (x, y): first vertically, then horizontally, sidestepping obstacles.
    public void walkUnit(int slot, int x, int y) {
        // Closes the vertical gap first, then the horizontal one, one step and one frame at a
        // time. stepUnit moves unit 0; slot only selects whose position is compared with the goal.
        int side = 2;
        boolean done = false;
        while(!done) {
            byte currentY = unitY[slot];
            if(currentY > y) {
                if(stepUnit(4) == 0) {
                    // When the straight step is blocked the walker sidesteps, left first; once a
                    // side has worked it keeps trying that side first. If both sides are blocked
                    // too, the walk stops where it is.
                    if(side == 2) {
                        if(stepUnit(2) == 0) {
                            if(stepUnit(3) == 0) {
                                return;
                            }
                            side = 3;
                        }
                    } else if(side == 3 && stepUnit(3) == 0) {
                        if(stepUnit(2) == 0) {
                            return;
                        }
                        side = 2;
                    }
                }
                redrawMap();
                refreshFrame(frameDelay);
                continue;
            }
            if(currentY < y) {
                if(stepUnit(1) == 0) {
                    if(side == 2) {
                        if(stepUnit(2) == 0) {
                            if(stepUnit(3) == 0) {
                                return;
                            }
                            side = 3;
                        }
                    } else if(side == 3 && stepUnit(3) == 0) {
                        if(stepUnit(2) == 0) {
                            return;
                        }
                        side = 2;
                    }
                }
                redrawMap();
                refreshFrame(frameDelay);
                continue;
            }
            done = true;
        }
        // The horizontal phase sidesteps up first, then down, with the same memory of the side
        // that worked.
        int verticalSide = 4;
        boolean doneX = false;
        while(!doneX) {
            byte currentX = unitX[slot];
            if(currentX > x) {
                if(stepUnit(2) == 0) {
                    if(verticalSide == 4) {
                        if(stepUnit(4) == 0) {
                            if(stepUnit(1) == 0) {
                                return;
                            }
                            verticalSide = 1;
                        }
                    } else if(verticalSide == 1 && stepUnit(1) == 0) {
                        if(stepUnit(4) == 0) {
                            return;
                        }
                        verticalSide = 4;
                    }
                }
                redrawMap();
                refreshFrame(frameDelay);
                continue;
            }
            if(currentX < x) {
                if(stepUnit(3) == 0) {
                    if(verticalSide == 4) {
                        if(stepUnit(4) == 0) {
                            if(stepUnit(1) == 0) {
                                return;
                            }
                            verticalSide = 1;
                        }
                    } else if(verticalSide == 1 && stepUnit(1) == 0) {
                        if(stepUnit(4) == 0) {
                            return;
                        }
                        verticalSide = 4;
                    }
                }
                redrawMap();
                refreshFrame(frameDelay);
                continue;
            }
            doneX = true;
        }
    }

    /**
     * Also clears partyActive and selectedCommand, so each battle starts with no slots until
     * addPartyMember fills them.
     */
    public void releaseBattleImages() {
        statusIcons = null;
        battleBackground = null;
        for(int k = 0; k < 10; k++) {
            battleSprites[k] = null;
        }
        for(int k = 0; k < 4; k++) {
            partyActive[k] = 0;
            selectedCommand[k] = 0;
        }
        System.gc();
    }

    /**
     * The map tile sheet is dropped before the battle images load, to free memory; endBattle
     * restores it. Stage 6 gets its enemy and ally stats here, since runBattle has no case for it.
     */
    public void startBattle(int stage) {
        resetInput();
        tileSheet = null;
        releaseBattleImages();
        battleBackground = banks[3].loadImage(3);
        statusIcons = banks[3].loadImage(9);
        if(stage == 6) {
            stageId = stage;
            partyHp[1] = 120;
            partyPower[1] = 30;
            partyHp[3] = 40;
            partyPower[3] = 8;
        }
    }

    /**
     * HP and MP are restored after every battle: 20 and 100, or the martial art's skillHp for HP.
     */
    public void endBattle() {
        releaseBattleImages();
        tileSheet = banks[3].loadImage(8);
        resetInput();
        playerHp = 20;
        playerMp = 100;
        if(martialArt >= 0) {
            int style = (martialArt & 0xf0) >> 4;
            int level = martialArt & 0xf;
            playerHp = TextData.skillHp[style][level];
        }
    }

    public void addPartyMember(int member, int image) {
        // image indexes battleSprites, which holds 10 entries; an already loaded image is shared.
        partyActive[member] = 1;
        partyImage[member] = (byte) image;
        if(battleSprites[image] != null) {
            return;
        }
        battleSprites[image] = banks[2].loadImage(image);
    }

    /**
     * Redraws the battle scene into the buffer so the dialog box appears over it; the second
     * argument is ignored.
     */
    public void showBattleDialog(int mode, int unused, String message) {
        offscreen.drawImage(battleBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        for(int k = 0; k < 4; k++) {
            if(partyActive[k] == 1) {
                byte image = partyImage[k];
                drawSprite(battleSprites[image], partyOrigin[k][0], partyOrigin[k][1], 48, 48, 0, 0);
            }
        }
        showDialog(mode, message);
    }

    // Restores the first headerLength bytes from the script header and XORs the rest with the key.
    public void decrypt(byte[] data, int headerLength) {
        // Example: headerLength 8 copies pngHeader bytes 0 to 7 over data[0] to data[7] and XORs
        // from data[8] onward.
        if(headerLength > 0) {
            // pngHeader has 19 bytes, so a headerLength above 19 throws. XOR with cipherKey is
            // its own inverse; cipherKey is the low 8 bits of flags[100], taken in
            // loadPanelTexture.
            System.arraycopy(pngHeader, 0, data, 0, headerLength);
        }
        for(int k = headerLength; k < data.length; k++) {
            data[k] ^= cipherKey;
        }
    }

    // Returns 0 if flags[index] op value holds (op is '>', '<', '=' or '!'), else -2.
    public short compareFlag(int index, byte op, short value) {
        // Any other op also leaves -2.
        int result = -2;
        if(op == '>') {
            if(flags[index] > value) {
                result = 0;
            }
        } else if(op == '<') {
            if(flags[index] < value) {
                result = 0;
            }
        } else if(op == '=') {
            if(flags[index] == value) {
                result = 0;
            }
        } else if(op == '!' && flags[index] != value) {
            result = 0;
        }
        return (short) result;
    }

    /**
     * Packs style into the high nibble and level into the low one, so style 2 level 3 is 0x23. HP
     * is set to that level's skillHp and hitCount restarts, so thresholds count only hits made
     * with this art.
     */
    public void setSkill(int style, int level) {
        martialArt = (byte)(style << 4 | level);
        playerHp = TextData.skillHp[style][level];
        hitCount = 0;
        levelUpLeft = (byte)(TextData.skillStats[style][level][2] - hitCount);
    }
}
