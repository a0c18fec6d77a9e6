/*
 * Walks one shared game, started once before all tests, from the title menu through help, a pause
 * and a fade into a new game. Tests run in name order and each begins where the previous one
 * stopped, so t4 relies on the cursor t2 left on the title menu. Pixels are read reflectively from
 * the back buffer, while the fade test repaints into its own image to see what paint adds.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Start, the title menu, help, pause and resume, fades; continue without a save.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameDriver
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        start();
    }

    /**
     * Copies the 128 by 128 back buffer as ARGB with row stride 128, so two captures compare
     * whole.
     */
    static int[] screen() throws Exception
    {
        int[] rgb = new int[128 * 128];
        ((Image) field("backBuffer").get(game)).getRGB(rgb, 0, 128, 0, 0, 128, 128);
        return rgb;
    }

    @Test
    public void t1StartRunsTheStartScriptToTheTitleMenu() throws Exception
    {
        assertArrayEquals(new String[] {"开始", "继续", "帮助", "退出"},
                Arrays.copyOf(GameScreen.menuLabels, 4));
        assertNotNull("main script entry 0 loads the panel texture", field("panelTexture").get(null));
        assertTrue(in("runStartup") && in("runTitleMenu"));
    }

    @Test
    public void t2TitleMenuCyclesAndHelpScrollsAndCloses() throws Exception
    {
        // Three RIGHT taps and one LEFT leave the cursor two entries past the first, on the third
        // label, which opens help.
        tap(Canvas.RIGHT);
        tap(Canvas.RIGHT);
        tap(Canvas.RIGHT);
        tap(Canvas.LEFT);
        press(Canvas.FIRE);
        waitIn("showHelp");
        frames(2);
        int[] first = screen();
        tap(Canvas.DOWN);
        assertFalse("down scrolls", Arrays.equals(first, screen()));
        tap(Canvas.UP);
        assertArrayEquals("up scrolls back", first, screen());
        key('#');
        waitUntil(() -> !in("showHelp") && in("runTitleMenu"), "help closed");
    }

    @Test
    public void t3PausedGameWaitsUntilResumed() throws Exception
    {
        // While hidden, a key press must yield no paint for 300 ms and the game must sit in
        // waitMillis; showNotify and three frames resume it.
        game.hideNotify();
        Thread.sleep(300);
        int seen = paints;
        key('#');
        Thread.sleep(300);
        assertEquals("no frame while paused", seen, paints);
        assertTrue(in("waitMillis"));
        game.showNotify();
        frames(3);
    }

    @Test
    public void t4FadesAreDrawnInPaintOverTheBackBuffer() throws Exception
    {
        List<Integer> overlay = new ArrayList<>();
        Image image = Image.createImage(128, 128);
        onPaint = () -> {
            try
            {
                if(get("fadeOverlay") != 0 && overlay.size() < 20)
                {
                    // The hook is cleared during the nested paint so it does not re-enter itself,
                    // and screenGraphics is put back afterwards.
                    Graphics host = game.screenGraphics;
                    Runnable hook = onPaint;
                    onPaint = null;
                    game.paint(image.getGraphics());
                    onPaint = hook;
                    game.screenGraphics = host;
                    int[] rgb = new int[1];
                    image.getRGB(rgb, 0, 1, 64, 20, 1, 1);
                    overlay.add(rgb[0] & 0xFFFFFF);
                }
            } catch(Exception e)
            {
                throw new RuntimeException(e);
            }
        };
        // Continue with no save fades the title to black and starts a new game.
        tap(Canvas.LEFT);
        press(Canvas.FIRE);
        waitUntil(() -> overlay.size() >= 4, "fade frames");
        onPaint = null;
        // Some sampled paint was black while the back buffer pixel is not, so the fade exists only
        // in paint's output.
        assertTrue(overlay.toString(), overlay.contains(0));
        assertNotEquals(0, pixel(64, 20));
        waitIn("runMap");
        assertEquals(1, GameScreen.mapIndex);
    }
}
