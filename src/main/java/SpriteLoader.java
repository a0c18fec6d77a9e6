import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

//资源块加载器
public class SpriteLoader
{
    public int resourceId;//资源ID
    public byte[] rawData;//原始数据
    public short frameCount;//帧数量
    public byte[] starts;//开始偏移
    public byte[] lengths;//长度数组

    /**
     * An ID of zero or below loads nothing, so frameCount stays 0 and every later readBlock
     * returns null.
     */
    public SpriteLoader(int i)
    {
        frameCount =0 ;
        rawData =null;
        starts = null;
        lengths = null;
        resourceId = i;
        if(resourceId > 0)
            load();
    }
    
    //释放资源
    public void release()
    {
        if(rawData != null)
        {
            rawData =null;
            starts =null;
            lengths =null;
            System.gc();
        }
    }

     //加载基本信息
    public void load()
    {
        StringBuffer stringbuffer = new StringBuffer("/");
        stringbuffer.append(resourceId);
        try
        {
            // The resource path is "/" followed by the ID. Any exception here is swallowed, so a
            // missing resource leaves the tables null.
            InputStream inputstream = getClass().getResourceAsStream(stringbuffer.toString());
            // The resource starts with a two-byte frame count, low byte first. Then come
            // frameCount two-byte start offsets and frameCount two-byte lengths, and after that
            // the block data.
            frameCount = (short)BJGame.combineBytes((byte)(inputstream.read() & 0xFF), (byte)(inputstream.read() & 0xFF));
            starts = new byte[frameCount * 2];
            lengths = new byte[frameCount * 2];
            new DataInputStream(inputstream).readFully(starts);
            new DataInputStream(inputstream).readFully(lengths);
            inputstream.close();
        }
        catch(Exception exception)
        {
        }
    }

    //加载所有数据到内存
    public void loadAll()
    {
        // Old data is dropped first so that the old and new arrays are not held in memory
        // together.
        release();
        StringBuffer stringbuffer = new StringBuffer("/");
        stringbuffer.append(resourceId);
        byte[] abyte0 = BJGame.gameCore.loadResource(stringbuffer.toString());
        if(abyte0 ==null)
            return;
        int i = abyte0.length;
        int j = 0;
        frameCount = (short)BJGame.combineBytes(abyte0[j], abyte0[j + 1]);
        j += 2;
        starts = new byte[frameCount * 2];
        lengths = new byte[frameCount * 2];
        System.arraycopy(abyte0, j, starts, 0, frameCount * 2);
        j += frameCount * 2;
        System.arraycopy(abyte0, j, lengths, 0, frameCount * 2);
        j += frameCount * 2;
        // rawData is everything after the header. With 3 frames the header is 2+6+6=14 bytes, so a
        // 100-byte resource leaves 86 bytes.
        rawData = new byte[i - j];
        System.arraycopy(abyte0, j, rawData, 0, i - j);
        System.gc();
    }
    
    //读取一块，数据从偏移j处开始存放
    public byte[] readBlock(int i, int j)
    {
        if(i >= frameCount)
            return null;
        // k is the header size: 2 count bytes plus 4 table bytes per frame, so 10 frames give 42.
        // The stored start offsets count from the end of the header.
        int k = 2 + frameCount * 4 + 0;
        int l = BJGame.combineBytes(starts[i * 2], starts[i * 2 + 1]);
        int i1 = BJGame.combineBytes(lengths[i * 2], lengths[i * 2 + 1]);
        StringBuffer stringbuffer = new StringBuffer("/");
        stringbuffer.append(resourceId);
        byte[] abyte0 = null;
        try
        {
            InputStream inputstream = getClass().getResourceAsStream(stringbuffer.toString());
            inputstream.skip(k + l);
            // The first j bytes of the buffer are left free before the block data, and decrypt
            // is told to begin at j.
            abyte0 = new byte[i1 + j+0];
            new DataInputStream(inputstream).readFully(abyte0, j, i1);
            inputstream.close();
        }
        catch(Exception exception)
        {
        }
        BJGame.gameCore.decrypt(abyte0, j);
        return abyte0;
    }

     //读取多块数据
    public byte[] readBlocks(int i, int j, int k)
    {
        if(i >= frameCount)
            return null;
        int l = 2 + frameCount * 4 + 0;
        int i1 = BJGame.combineBytes(starts[i * 2], starts[i * 2 + 1]);
        int j1 = BJGame.combineBytes(lengths[i * 2], lengths[i * 2 + 1]);
        StringBuffer stringbuffer = new StringBuffer("/");
        stringbuffer.append(resourceId);
        byte[] abyte0 = null;
        try
        {
            InputStream inputstream = getClass().getResourceAsStream(stringbuffer.toString());
            inputstream.skip(l + i1);
            // This assumes blocks i onward sit back to back in the file and adds up their lengths.
            // Lengths 100, 50 and 30 with j=3 read 180 bytes, while j of 0 or 1 reads just block
            // i.
            for(int k1 = 1; k1 < j; k1++)
                j1 += BJGame.combineBytes(lengths[(i + k1) * 2], lengths[(i + k1) * 2 + 1]);
            abyte0 = new byte[j1 + k+0];
            new DataInputStream(inputstream).readFully(abyte0, k, j1);
            inputstream.close();
        }
        catch(Exception exception)
        {
        }
        BJGame.gameCore.decrypt(abyte0, k);
        return abyte0;
    }
   
    // 加载图像
    public Image loadImage(int i)
    {
        // Collecting before and after decoding frees space around the temporary block and image
        // buffers.
        System.gc();
        // createImage gets the whole array, so the 19 leading bytes are part of what it decodes.
        byte[] abyte0 = readBlock(i, 19);
        if(abyte0 == null)
            return null;
        Image image = null;
        try
        {
            image = Image.createImage(abyte0, 0, abyte0.length);
        }
        catch(Exception exception)
        {
        }
        System.gc();
        return image;
    }
}
