/*
 * Creates a single GameScreen at construction, keeps it in the static gameCore for other classes
 * to reach, and shows it only on the first startApp call. Every startApp resumes it, while
 * pauseApp and destroyApp both pause it. Also holds the two-byte little-endian decoding helper
 * shared by the loaders.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 主类
public class BJGame extends MIDlet
{

 // 标志是否启动
    private static boolean started;
    private static boolean firstRun = true;
    // 游戏核心对象
    public static GameScreen gameCore;
    
    public BJGame()
    {
        started = false;
        gameCore = new GameScreen(this);
    }
    
     // 启动应用程序
    public void startApp()
    {
        // 如果未启动，则执行启动逻辑
        if (!started)
        {
            started = true;
            // 设置当前显示对象到游戏屏幕
            Display.getDisplay(this).setCurrent(gameCore);
        }
        gameCore.resume();
    }
    
     // 暂停应用程序
    public void pauseApp()
    {
        gameCore.pause();
    }

    public void destroyApp(boolean flag)
    {
        gameCore.pause();
    }
    
    
 // 退出游戏
   
    public void exit()
    {
        destroyApp(true);
        notifyDestroyed();
    }
    
  // 合并两个字节为一个整数（小端序）
    
    public static int combineBytes(byte low, byte high)
    {
        // Masking with 255 stops sign extension of negative bytes, so low 0x34 and high 0x12 give
        // 0x1234 (4660).
        return (high & 255) << 8 | low & 255;
    }
}
