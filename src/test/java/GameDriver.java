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
        byte[] code = GameScreen.banks[3].readBlock(11, 0);
        counting.loadCode(code, 0, code.length);
        GameScreen.keyScript = counting;
        titleReady();
    }

    // The title menu past its fades, taking keys.
    static void titleReady()
    {
        waitUntil(() -> looping("runTitleMenu"), "the title menu");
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

    static void frames(int n)
    {
        int until = paints + n;
        waitUntil(() -> paints >= until, n + " frames");
    }

    // Closes dialog boxes with fire, as a player does, until the condition holds.
    static void fireUntil(BooleanSupplier done, String what)
    {
        fireUntil(loop, done, what);
    }

    // The same for dialog boxes shown on the given thread.
    static void fireUntil(Thread thread, BooleanSupplier done, String what)
    {
        waitUntil(() -> {
            if(looping(thread, "showDialog"))
            {
                press(Canvas.FIRE);
                frames(2);
            }
            return done.getAsBoolean();
        }, what);
    }

    static boolean in(String method)
    {
        for(StackTraceElement e : loop.getStackTrace())
            if(e.getClassName().equals("GameScreen") && e.getMethodName().equals(method))
                return true;
        return false;
    }

    // The game thread is in a frame of the method's own loop: refreshFrame called from it.
    static boolean looping(String method)
    {
        return looping(loop, method);
    }

    static boolean looping(Thread thread, String method)
    {
        StackTraceElement[] stack = thread.getStackTrace();
        for(int k = 0; k + 1 < stack.length; k++)
            if(stack[k].getMethodName().equals("refreshFrame"))
                return stack[k + 1].getMethodName().equals(method);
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
                fail("timed out waiting for " + what + ", the game in "
                        + java.util.Arrays.toString(loop.getStackTrace()));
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

    // Faces a unit, held still, from its left (or right) and presses fire, as a player talks.
    static void talkTo(int slot, boolean fromRight)
    {
        set("unitState", slot, 0);
        int x = get("unitX", slot), y = get("unitY", slot);
        fromRight |= x == 0;
        game.setUnitPosition(0, fromRight ? x + get("unitWidth", slot) / 16 : x - 1, y);
        walk(fromRight ? Canvas.LEFT : Canvas.RIGHT, 1);
        press(Canvas.FIRE);
        waitIn("showDialog");
    }

    // Presses fire from within the paint of the first frame on which the condition holds, so the
    // game reads it right after that frame, as a player pressing on time.
    static void fireWhen(BooleanSupplier condition)
    {
        onPaint = () -> {
            if(condition.getAsBoolean())
            {
                onPaint = null;
                game.keyPressed(game.getKeyCode(Canvas.FIRE));
                game.keyReleased(game.getKeyCode(Canvas.FIRE));
            }
        };
    }

    // Picks a battle command (0 attack, 1 defend, 2 joint attack, 3 item, 4 escape).
    static void command(int command)
    {
        waitUntil(() -> looping("chooseCommand"), "the command menu");
        for(int k = 0; k < command; k++)
            tap(Canvas.RIGHT);
        press(Canvas.FIRE);
        waitUntil(() -> !in("chooseCommand") || in("showItemMenu"), "the command taken");
    }
}
