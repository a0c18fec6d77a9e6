// 脚本虚拟机类
public class ScriptVm
{
    private int pc;//程序计数器
    private int codeEnd;//代码末尾
    private int dataPos;//数据位置
    private int[] callStack;//调用栈
    private int stackDepth;//栈深度
    private int scriptCount;//脚本数量
    private short[] scriptOffsets;//脚本偏移量
    private byte[] code;//脚本代码
    private int scriptId;//脚本ID

    /**
     * i is the script ID and j is the size of the code buffer. The buffer holds at most 64 script
     * offsets and a call stack 16 deep.
     */
    public ScriptVm(int i, int j)
    {
        pc = 0;
        codeEnd = 0;
        dataPos = 0;
        callStack = new int[16];
        stackDepth = 0;
        scriptCount = 0;
        scriptOffsets = new short[64];
        scriptId = i;
        code = new byte[j];
        for(int k = 0; k < j; k++)
            code[k] = 0;

    }
    // 重置虚拟机
    public void reset()
    {
        // The offset table and scriptCount survive a reset and are only replaced by loadCode.
        pc = 0;
        codeEnd = 0;
        stackDepth = 0;
    }
    // 加载脚本代码
    public void loadCode(byte abyte0[], int i, int j)
    {
        // The layout is a count byte, then count two-byte offsets (low byte first), then the code.
        // j is the total length, so with count 3 and j 100 there are 93 code bytes.
        scriptCount = abyte0[i] & 255;
        i++;
        for(int k = 0; k < scriptCount; k++)
            scriptOffsets[k] = (short)BJGame.combineBytes(abyte0[i + k * 2], abyte0[i + k * 2 + 1]);

        i += scriptCount * 2;
        j -= 1 + scriptCount * 2;
        System.arraycopy(abyte0, i, code, 0, j);
        codeEnd = j;
    }
  // 执行脚本
    public int run(int i)
    {
        // The start time for opcode 70 is local to this call, so a measurement only works within
        // one run.
        long l = 0L;
        int l2 = 0;
        boolean flag = false;
        if(i >= scriptCount)
            return -2;
        // An offset above 0x7FFF becomes negative as a short. Both an unknown index and a negative
        // offset return -2.
        pc = scriptOffsets[i];
        if(pc < 0)
            return -2;
        stackDepth = 0;
        do
        {
            if(flag)
                break;
            // Each instruction is an opcode byte, a length byte, then that many operand bytes. pc
            // skips past the operands before they are read through dataPos, so the operand readers
            // never move pc, and only jumps overwrite it.
            byte byte0 = code[pc++];
            int i3 = code[pc] & 255;
            pc++;
            dataPos = pc;
            pc += i3;
            switch(byte0 & 255)
            {
            case 0: // '\0'
                readString();
                break;

            case 22: // '\026'
                // 设置下一场景并结束执行，返回5
                short word63 = (short)readShort();
                BJGame.gameCore.mapIndex = (byte)word63;
                l2 = 5;
                flag = true;
                break;

            case 23: // '\027'
                // Opcode 23 returns its operand at once, even from inside a call.
                l2 = readShort();
                return l2;

            case 11: // '\013'
                // Jumps use an absolute byte offset into the code.
                pc = readInt();
                break;

            case 3: // '\003'
            case 6: // '\006'
                // A conditional jump reads a target, a flag index, a comparison byte and a value.
                // It is taken only when the index is 0 to 255 and compareFlag returns nonzero.
                // Opcodes 3 and 6 behave the same.
                int j4 = readInt();
                short j3 = readShort();
                byte k5 = readByte();
                short k3 = readShort();
                if(j3 >= 0 && j3 < 256 && BJGame.gameCore.compareFlag(j3, k5, k3) != 0)
                    pc = j4;
                break;

            case 1: // '\001'
                readShort();
                break;

            case 12: // '\f'
                short word0 = (short)readShort();
                // The saved pc already points past this instruction, so returning resumes at the
                // next one.
                callStack[stackDepth] = pc;
                stackDepth++;
                if(stackDepth >= 16)
                {
                }
                // Calls enter a script by its index in the offset table, while jumps use raw
                // offsets.
                pc = scriptOffsets[word0];
                break;

            case 2: // '\002'
            case 13: // '\r'
                // A return with an empty stack ends the run, so opcode 2 or 13 at top level
                // finishes the script.
                if(stackDepth > 0)
                {
                    stackDepth--;
                    pc = callStack[stackDepth];
                    break;
                }
                flag = true;
                break;

            case 18: // '\022'
                short word1 = (short)readShort();
                short word5 = (short)readShort();
                // Only subtraction is clamped at 0; add, multiply and divide are not.
                BJGame.gameCore.flags[word1] -= word5;
                if(BJGame.gameCore.flags[word1] < 0)
                    BJGame.gameCore.flags[word1] = 0;
                break;

            case 17: // '\021'
                short word2 = (short)readShort();
                short word6 = (short)readShort();
                BJGame.gameCore.flags[word2] += word6;
                break;

            case 19: // '\023'
                short word3 = (short)readShort();
                short word7 = (short)readShort();
                BJGame.gameCore.flags[word3] *= word7;
                break;

            case 20: // '\024'
                short word4 = (short)readShort();
                short word8 = (short)readShort();
                // A zero divisor throws ArithmeticException.
                BJGame.gameCore.flags[word4] /= word8;
                break;

            case 16: // '\020'
                short word9 = (short)readShort();
                short word10 = (short)readShort();
                BJGame.gameCore.flags[word9] = word10;
                break;

            case 21: // '\025'
                short word11 = (short)readShort();
                short word12 = (short)readShort();
                BJGame.gameCore.flags[word11] = BJGame.gameCore.randomByte(word12);
                break;

            case 32: // ' '
                BJGame.gameCore.handleKeys();
                break;

            case 33: // '!'
                BJGame.gameCore.handleKeysUp();
                break;

            case 34: // '"'
                BJGame.gameCore.clearScreen();
                break;

            case 24: // '\030'
                short word13 = (short)readShort();
                StringBuffer stringbuffer = null;
                stringbuffer = readString();
                if(stringbuffer == null)
                    break;
                BJGame.gameCore.showDialog(word13, stringbuffer.toString());
                break;

            case 56:
                short word14 = (short)readShort();
                short word15 = (short)readShort();
                BJGame.gameCore.setUnitFrame(word14, word15);
                break;

            case 57:
                short word16 = (short)readShort();
                short word17 = (short)readShort();
                short word18 = (short)readShort();
                BJGame.gameCore.setUnitPosition(word16, word17, word18);
                break;

            case 25: // '\031'
                BJGame.gameCore.drawFrame();
                break;

            case 64:
                short word19 = (short)readShort();
                short word20 = (short)readShort();
                BJGame.gameCore.setCamera(word19, word20);
                break;

            case 66:
                short word21 = (short)readShort();
                short word22 = (short)readShort();
                BJGame.gameCore.setUnitState(word21, word22);
                break;

            case 68:
                short word23 = (short)readShort();
                BJGame.gameCore.clearUnits(word23);
                break;

            case 67:
                short word24 = (short)readShort();
                short word25 = (short)readShort();
                BJGame.gameCore.setUnitSlot(word24, word25);
                break;

            case 65:
                short word26 = (short)readShort();
                short word27 = (short)readShort();
                short word28 = (short)readShort();
                short word29 = (short)readShort();
                short word30 = (short)readShort();
                BJGame.gameCore.setUnitSprite(word26, word27, word28, word29, word30);
                break;

            case 69:
                short word64 = (short)readShort();
                StringBuffer stringbuffer4 = readString();
                if(stringbuffer4 == null)
                    break;
                BJGame.gameCore.menuLabels[word64] = stringbuffer4.toString();
                break;

            case 71:
                short word65 = (short)readShort();
                BJGame.gameCore.loadPanelTexture(word65);
                break;

            case 72:
                short word66 = (short)readShort();
                short word67 = (short)readShort();
                short word68 = (short)readShort();
                BJGame.gameCore.setCollision(word66, word67, word68);
                break;

            case 74:
                short word34 = (short)readShort();
                BJGame.gameCore.refreshFrame(word34);
                break;

            case 75:
                short word35 = (short)readShort();
                short word36 = (short)readShort();
                short word37 = (short)readShort();
                BJGame.gameCore.drawPortrait(word35, word36, word37);
                break;

            case 76:
                short word38 = (short)readShort();
                BJGame.gameCore.fillBackground(word38);
                break;

            case 77:
                BJGame.gameCore.resetInput();
                break;

            case 78:
                short word39 = (short)readShort();
                BJGame.gameCore.runItemMenu(word39);
                break;

            case 79:
                BJGame.gameCore.runMap();
                break;

            case 80:
                short word40 = (short)readShort();
                BJGame.gameCore.startBattle(word40);
                break;

            case 81:
                short word41 = (short)readShort();
                short word42 = (short)readShort();
                BJGame.gameCore.addPartyMember(word41, word42);
                break;

            case 82:
                short word43 = (short)readShort();
                short word44 = (short)readShort();
                StringBuffer stringbuffer3 = null;
                stringbuffer3 = readString();
                if(stringbuffer3 == null)
                    break;
                BJGame.gameCore.showBattleDialog(word43, word44, stringbuffer3.toString());
                break;

            case 83:
                short word45 = (short)readShort();
                short word46 = (short)readShort();
                short word47 = (short)readShort();
                BJGame.gameCore.playBattle(word45, word46, word47);
                break;

            case 84:
                short word48 = (short)readShort();
                BJGame.gameCore.chooseCommand(word48);
                break;

            case 85:
                short word49 = (short)readShort();
                // The battle result becomes the return value, but running continues, so a later 22
                // or 85 can replace it.
                l2 = BJGame.gameCore.runBattleRound(word49);
                break;

            case 86:
                BJGame.gameCore.endBattle();
                break;

            case 96:
                BJGame.gameCore.resetBattle();
                break;

            case 97:
                BJGame.gameCore.clearFlags();
                break;

            case 98:
                BJGame.gameCore.loadGame();
                break;

            case 112:
                BJGame.gameCore.redrawMap();
                BJGame.gameCore.refreshFrame(1);
                break;

            case 113:
                short word50 = (short)readShort();
                short word51 = (short)readShort();
                BJGame.gameCore.scrollCamera(word50, word51);
                break;

            case 114:
                short word52 = (short)readShort();
                short word53 = (short)readShort();
                short word54 = (short)readShort();
                BJGame.gameCore.walkUnit(word52, word53, word54);
                break;

            case 115:
                short word55 = (short)readShort();
                BJGame.gameCore.fadeOut(word55);
                break;

            case 116:
                short word56 = (short)readShort();
                BJGame.gameCore.fadeIn(word56);
                break;

            case 117:
                short word57 = (short)readShort();
                BJGame.gameCore.waitFrames((long)word57);
                break;

            case 118:
                short word58 = (short)readShort();
                short word59 = (short)readShort();
                BJGame.gameCore.runBattle(word58, word59);
                break;

            case 119:
                short word60 = (short)readShort();
                short word61 = (short)readShort();
                BJGame.gameCore.setSkill(word60, word61);
                break;

            case 70:
                // 参数为0时记录起始时间，否则把经过的毫秒数存入对应标志
                long l1 = System.currentTimeMillis();
                short word62 = (short)readShort();
                if(word62 == 0)
                    l = l1;
                else
                    BJGame.gameCore.flags[word62] = (int)(l1 - l);
                break;
            }
            // Reaching codeEnd ends the run after the current instruction and returns l2, which
            // stays 0 unless set.
            if(pc >= codeEnd)
                flag = true;
        } while(true);
      
        return l2;
    }
   
    // 读取字符串（长度字节后跟UTF-16小端字符）
    public StringBuffer readString()
    {
        StringBuffer stringbuffer = new StringBuffer();
        byte byte0 = code[dataPos];
        int i = byte0 & 255;
        // The length counts bytes, not characters, with two bytes per character and low byte
        // first, so 4 gives 2 characters. Over 250 returns null without moving dataPos.
        if(i > 250)
            return null;
        dataPos++;
        for(int j = 0; j < i; j += 2)
        {
            byte byte1 = code[dataPos + j];
            byte byte2 = code[dataPos + j + 1];
            stringbuffer.append((char)((byte2 & 255) << 8 | byte1 & 255));
        }

        dataPos += i;
        return stringbuffer;
    }
    
    
    // 读取一个short：'@'或'!'开头的名称被跳过并返回0，'#'开头为两字节小端常量
    public short readShort()
    {
        byte[] abyte0 = new byte[256];
        int i = dataPos;
        int j = code[i] & 255;
        short i1 = 0;
        if(j == 64 || j == 33)
        {
            abyte0[0] = code[i];
            short k = 1;
            for(int j1 = i + 1; j1 < i + 256; j1++)
            {
                abyte0[k] = code[j1];
                if(abyte0[k] == 64 || abyte0[k] == 33)
                    break;
                k++;
            }

            abyte0[k] = 0;
            dataPos += k;
        } else
        if(j == 35)
        {
            int k1 = i + 1;
            // '#' is followed by two bytes, low byte first, and uses 3 bytes in all, so
            // '#',0x10,0x27 gives 10000. Any other first byte returns 0 and uses nothing.
            i1 = (short)((code[k1] & 255) + (code[k1 + 1] & 255) * 256);
            dataPos += 3;
        }
        return i1;
    }
   // 读取一个整数 
    public int readInt()
    {
        // These are four bytes, low byte first, so 10 00 00 00 gives 16. A top byte of 0x80 or
        // more overflows to a negative int.
        int i = (code[dataPos] & 255) + (code[dataPos + 1] & 255) * 256 + (code[dataPos + 2] & 255) * 65536 + (code[dataPos + 3] & 255) * 0x1000000;
        dataPos += 4;
        return i;
    }
    
   // 读取一个字节
    public byte readByte()
    {
        byte byte0 = code[dataPos];
        dataPos++;
        return byte0;
    }

    public int loadAndRun(byte abyte0[], int i, int j, int k)
    {
        // Resetting first clears any call stack and code end left over from a previous script.
        reset();
        loadCode(abyte0, i, j);
        return run(k);
    }

    public int start()
    {
        // The chapter is loaded before script 0 runs.
        BJGame.gameCore.loadMap();
        return run(0);
    }
}
