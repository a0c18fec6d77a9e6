import static org.junit.Assert.fail;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts BJGame in MicroEmulator without a window, once per test class (each runs in its own
 * JVM), and plays it as the host does: keys go through the host's display, on its event thread.
 */
public class GameDriver
{
    static GameScreen game;
    static Thread loop;
    // Paints seen, and what to do on each one; paint runs on the host's event thread, like keys.
    static volatile int paints;
    static volatile Runnable onPaint;

    static void start() throws Exception
    {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "BJGame"});
        waitUntil(() -> BJGame.gameCore != null, "the game screen");
        game = BJGame.gameCore;
        loop = (Thread) field("loopThread").get(game);
        // The same key script, counting paints.
        ScriptVm counting = new ScriptVm(2, 64)
        {
            public int run(int entry)
            {
                if(entry == 0)
                {
                    paints++;
                    Runnable hook = onPaint;
                    if(hook != null)
                        hook.run();
                }
                return super.run(entry);
            }
        };
        byte[] keyScript = GameScreen.banks[3].readBlock(11, 0);
        counting.loadCode(keyScript, 0, keyScript.length);
        GameScreen.eventQueue = counting;
        titleReady();
    }

    // The title menu past its fades, taking keys.
    static void titleReady()
    {
        waitUntil(() -> in("runItemMenu") && in("refreshFrame") && !in("fadeIn") && !in("fadeOut"),
                "the title menu");
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void key(int code)
    {
        display().keyPressed(code);
        display().keyReleased(code);
    }

    static void press(int action)
    {
        key(game.getKeyCode(action));
    }

    // Presses a key, then waits a few frames for the game to take it.
    static void tap(int action)
    {
        press(action);
        frames(3);
    }

    static void tapKey(char c)
    {
        key(c);
        frames(3);
    }

    static void frames(int n)
    {
        int until = paints + n;
        waitUntil(() -> paints >= until, n + " frames");
    }

    // Fire until the condition holds, as a player closes dialog boxes.
    static void fireUntil(BooleanSupplier done, String what)
    {
        long end = System.currentTimeMillis() + 30000;
        while(!done.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
                fail("timed out firing until " + what);
            press(Canvas.FIRE);
            frames(4);
        }
    }

    static boolean in(String method)
    {
        for(StackTraceElement e : loop.getStackTrace())
            if(e.getClassName().equals("GameScreen") && e.getMethodName().equals(method))
                return true;
        return false;
    }

    static void waitIn(String method)
    {
        waitUntil(() -> in(method), "the game in " + method);
    }

    static void waitUntil(BooleanSupplier condition, String what)
    {
        long end = System.currentTimeMillis() + 20000;
        while(!condition.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try
            {
                Thread.sleep(5);
            } catch(InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    static Field field(String name) throws Exception
    {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    // A private static of GameScreen; for an array, its element i.
    static int get(String name, int... i)
    {
        try
        {
            Object value = field(name).get(game);
            return ((Number) (i.length == 0 ? value : Array.get(value, i[0]))).intValue();
        } catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    static void set(String name, int i, int value)
    {
        try
        {
            Array.setByte(field(name).get(game), i, (byte) value);
        } catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    static void setByte(String name, int value)
    {
        try
        {
            field(name).setByte(null, (byte) value);
        } catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    // One pixel of the back buffer the game draws into.
    static int pixel(int x, int y) throws Exception
    {
        int[] rgb = new int[1];
        ((Image) field("backBuffer").get(game)).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    // From the title: a new game on map 1, the player standing at (2, 2).
    static void newGame()
    {
        titleReady();
        press(Canvas.FIRE);
        waitIn("runMap");
        frames(2);
    }

    // Walks the player one tile a press.
    static void walk(int action, int steps)
    {
        for(int k = 0; k < steps; k++)
            tap(action);
    }
}
