import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Exit from the title ends the start script and destroys the MIDlet.
public class ExitTest extends GameDriver
{
    @Test
    public void exitFromTheTitleDestroysTheMidlet() throws Exception
    {
        start();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // Left from the first label wraps to the last, exit.
        tap(Canvas.LEFT);
        press(Canvas.FIRE);
        loop.join(10000);
        assertFalse(loop.isAlive());
        assertEquals(3, GameScreen.flags[200]);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
