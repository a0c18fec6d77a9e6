import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

//资源块加载器
public class SpriteLoader
{
    public int resourceId;//资源ID
    public byte[] rawData;//原始数据
    public short blockCount;//块数量
    public byte[] starts;//开始偏移
    public byte[] lengths;//长度数组

    /**
     * An ID of zero or below loads nothing, so blockCount stays 0 and every later readBlock
     * returns null.
     */
    public SpriteLoader(int id)
    {
        blockCount =0 ;
        rawData =null;
        starts = null;
        lengths = null;
        resourceId = id;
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
        StringBuffer path = new StringBuffer("/");
        path.append(resourceId);
        try
        {
            // The resource path is "/" followed by the ID. Any exception here is swallowed, so a
            // missing resource leaves the tables null.
            InputStream in = getClass().getResourceAsStream(path.toString());
            // The resource starts with a two-byte block count, low byte first. Then come
            // blockCount two-byte start offsets and blockCount two-byte lengths, and after that
            // the block data.
            blockCount = (short)BJGame.combineBytes((byte)(in.read() & 0xFF), (byte)(in.read() & 0xFF));
            starts = new byte[blockCount * 2];
            lengths = new byte[blockCount * 2];
            new DataInputStream(in).readFully(starts);
            new DataInputStream(in).readFully(lengths);
            in.close();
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
        StringBuffer path = new StringBuffer("/");
        path.append(resourceId);
        byte[] data = BJGame.gameCore.loadResource(path.toString());
        if(data ==null)
            return;
        int total = data.length;
        int pos = 0;
        blockCount = (short)BJGame.combineBytes(data[pos], data[pos + 1]);
        pos += 2;
        starts = new byte[blockCount * 2];
        lengths = new byte[blockCount * 2];
        System.arraycopy(data, pos, starts, 0, blockCount * 2);
        pos += blockCount * 2;
        System.arraycopy(data, pos, lengths, 0, blockCount * 2);
        pos += blockCount * 2;
        // rawData is everything after the header. With 3 blocks the header is 2+6+6=14 bytes, so a
        // 100-byte resource leaves 86 bytes.
        rawData = new byte[total - pos];
        System.arraycopy(data, pos, rawData, 0, total - pos);
        System.gc();
    }
    
    //读取一块，数据从偏移j处开始存放
    public byte[] readBlock(int index, int headerLength)
    {
        if(index >= blockCount)
            return null;
        // The header is 2 count bytes plus 4 table bytes per block, so 10 blocks give 42.
        // The stored start offsets count from the end of the header.
        int headerSize = 2 + blockCount * 4;
        int start = BJGame.combineBytes(starts[index * 2], starts[index * 2 + 1]);
        int length = BJGame.combineBytes(lengths[index * 2], lengths[index * 2 + 1]);
        StringBuffer path = new StringBuffer("/");
        path.append(resourceId);
        byte[] data = null;
        try
        {
            InputStream in = getClass().getResourceAsStream(path.toString());
            in.skip(headerSize + start);
            // The first headerLength bytes of the buffer are left free before the block data, and
            // decrypt is told to begin at headerLength.
            data = new byte[length + headerLength];
            new DataInputStream(in).readFully(data, headerLength, length);
            in.close();
        }
        catch(Exception exception)
        {
        }
        BJGame.gameCore.decrypt(data, headerLength);
        return data;
    }

     //读取多块数据
    public byte[] readBlocks(int first, int count, int headerLength)
    {
        if(first >= blockCount)
            return null;
        int headerSize = 2 + blockCount * 4;
        int start = BJGame.combineBytes(starts[first * 2], starts[first * 2 + 1]);
        int length = BJGame.combineBytes(lengths[first * 2], lengths[first * 2 + 1]);
        StringBuffer path = new StringBuffer("/");
        path.append(resourceId);
        byte[] data = null;
        try
        {
            InputStream in = getClass().getResourceAsStream(path.toString());
            in.skip(headerSize + start);
            // This assumes blocks first onward sit back to back in the file and adds up their
            // lengths. Lengths 100, 50 and 30 with count=3 read 180 bytes, while a count of 0 or 1
            // reads just block first.
            for(int next = 1; next < count; next++)
                length += BJGame.combineBytes(lengths[(first + next) * 2], lengths[(first + next) * 2 + 1]);
            data = new byte[length + headerLength];
            new DataInputStream(in).readFully(data, headerLength, length);
            in.close();
        }
        catch(Exception exception)
        {
        }
        BJGame.gameCore.decrypt(data, headerLength);
        return data;
    }
   
    // 加载图像
    public Image loadImage(int index)
    {
        // Collecting before and after decoding frees space around the temporary block and image
        // buffers.
        System.gc();
        // createImage gets the whole array, so the 19 leading bytes are part of what it decodes.
        byte[] data = readBlock(index, 19);
        if(data == null)
            return null;
        Image image = null;
        try
        {
            image = Image.createImage(data, 0, data.length);
        }
        catch(Exception exception)
        {
        }
        System.gc();
        return image;
    }
}
