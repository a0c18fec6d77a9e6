// 脚本虚拟机类
public class ScriptVm
{
    /**
     * Index into code of the next instruction; jumps, calls and returns overwrite it.
     */
    private int pc;//程序计数器
    private int codeEnd;//代码末尾
    /**
     * Start of the current instruction's operand bytes, advanced by each read helper.
     */
    private int dataPos;//数据位置
    /**
     * Holds return addresses for opcode 12, so calls may nest at most 16 deep before the array
     * overflows.
     */
    private int[] callStack;//调用栈
    private int stackDepth;//栈深度
    private int scriptCount;//脚本数量
    /**
     * Entry points as indexes into code, counted from the first byte after the offset table.
     */
    private short[] scriptOffsets;//脚本偏移量
    private byte[] code;//脚本代码
    private int scriptId;//脚本ID

    /**
     * id is the script ID and codeSize is the size of the code buffer. The buffer holds at most 64
     * script offsets and a call stack 16 deep.
     */
    public ScriptVm(int id, int codeSize)
    {
        pc = 0;
        codeEnd = 0;
        dataPos = 0;
        callStack = new int[16];
        stackDepth = 0;
        scriptCount = 0;
        scriptOffsets = new short[64];
        scriptId = id;
        code = new byte[codeSize];
        for(int k = 0; k < codeSize; k++)
            code[k] = 0;

    }
    // 重置虚拟机
    public void reset()
    {
        pc = 0;
        codeEnd = 0;
        stackDepth = 0;
    }
    // 加载脚本代码
    public void loadCode(byte data[], int offset, int length)
    {
        // The layout is a count byte, then count two-byte offsets (low byte first), then the code.
        // length is the total length, so with count 3 and length 100 there are 93 code bytes.
        scriptCount = data[offset] & 255;
        offset++;
        for(int k = 0; k < scriptCount; k++)
            scriptOffsets[k] = (short)BJGame.combineBytes(data[offset + k * 2], data[offset + k * 2 + 1]);

        // Skips the offset table, so code[0] is the first code byte and scriptCount must not
        // exceed 64.
        offset += scriptCount * 2;
        length -= 1 + scriptCount * 2;
        System.arraycopy(data, offset, code, 0, length);
        codeEnd = length;
    }
  // 执行脚本
    public int run(int entry)
    {
        long timerStart = 0L;
        int result = 0;
        boolean done = false;
        // An entry at or beyond scriptCount, or an offset that became negative when cast to short
        // (bytes 0x00,0x80 give -32768), makes run return -2 without executing anything.
        if(entry >= scriptCount)
            return -2;
        pc = scriptOffsets[entry];
        if(pc < 0)
            return -2;
        // Clears any return addresses left by an earlier run.
        stackDepth = 0;
        do
        {
            if(done)
                break;
            // Each instruction is an opcode byte, an operand-length byte, then that many operand
            // bytes. pc skips the whole operand block before the switch, so operands are read
            // through dataPos: at pc=10 with length 6, dataPos becomes 12 and pc 18.
            byte opcode = code[pc++];
            int operandLength = code[pc] & 255;
            pc++;
            dataPos = pc;
            pc += operandLength;
            switch(opcode & 255)
            {
            case 0:
                // Consumes a string operand with no other effect; pc has already moved past it.
                readString();
                break;

            case 22:
                // 设置下一场景并结束执行，返回5
                BJGame.gameCore.mapIndex = (byte)readShort();
                result = 5;
                done = true;
                break;

            case 23:
                // Ends the run at once with the operand as the result, skipping the codeEnd check.
                return readShort();

            case 11:
                // Absolute jump to a code index given as a four-byte operand.
                pc = readInt();
                break;

            case 3:
            case 6:
                // Opcodes 3 and 6 behave the same: jump to jumpTarget when flag testedFlag,
                // checked to be within 0..255, passes compareFlag with the given comparison and
                // operand.
                int jumpTarget = readInt();
                short testedFlag = readShort();
                byte comparison = readByte();
                short operand = readShort();
                if(testedFlag >= 0 && testedFlag < 256 && BJGame.gameCore.compareFlag(testedFlag, comparison, operand) != 0)
                    pc = jumpTarget;
                break;

            case 1:
                readShort();
                break;

            case 12:
                short callee = readShort();
                // pc already points past this instruction's operands, so the matching return
                // resumes at the next instruction.
                callStack[stackDepth] = pc;
                stackDepth++;
                pc = scriptOffsets[callee];
                break;

            case 2:
            case 13:
                // A return with an empty call stack ends the run instead of returning to a caller.
                if(stackDepth > 0)
                {
                    stackDepth--;
                    pc = callStack[stackDepth];
                    break;
                }
                done = true;
                break;

            case 18:
                short clampedFlag = readShort();
                // The flag is reduced and then clamped at zero, so a flag of 5 minus 8 ends as 0.
                BJGame.gameCore.flags[clampedFlag] -= readShort();
                if(BJGame.gameCore.flags[clampedFlag] < 0)
                    BJGame.gameCore.flags[clampedFlag] = 0;
                break;

            case 17:
                // Java evaluates the array index before the right-hand side, so the first short
                // selects the flag and the second is the amount; opcodes 16 to 21 follow the same
                // order.
                BJGame.gameCore.flags[readShort()] += readShort();
                break;

            case 19:
                BJGame.gameCore.flags[readShort()] *= readShort();
                break;

            case 20:
                // Integer division truncates, and a zero divisor throws ArithmeticException out of
                // run.
                BJGame.gameCore.flags[readShort()] /= readShort();
                break;

            case 16:
                BJGame.gameCore.flags[readShort()] = readShort();
                break;

            case 21:
                BJGame.gameCore.flags[readShort()] = BJGame.gameCore.randomByte(readShort());
                break;

            case 32:
                BJGame.gameCore.handleKeys();
                break;

            case 33:
                BJGame.gameCore.handleKeysUp();
                break;

            case 34:
                BJGame.gameCore.drawFadeOverlay();
                break;

            case 24:
                short dialogMode = readShort();
                StringBuffer dialogText = readString();
                // readString gives null for a length above 250, and the dialog is then skipped.
                if(dialogText == null)
                    break;
                BJGame.gameCore.showDialog(dialogMode, dialogText.toString());
                break;

            case 56:
                BJGame.gameCore.setUnitFrame(readShort(), readShort());
                break;

            case 57:
                BJGame.gameCore.setUnitPosition(readShort(), readShort(), readShort());
                break;

            case 25:
                BJGame.gameCore.drawFrame();
                break;

            case 64:
                BJGame.gameCore.setCamera(readShort(), readShort());
                break;

            case 66:
                BJGame.gameCore.setUnitState(readShort(), readShort());
                break;

            case 68:
                BJGame.gameCore.clearUnits(readShort());
                break;

            case 67:
                BJGame.gameCore.setUnitScriptSlot(readShort(), readShort());
                break;

            case 65:
                BJGame.gameCore.setUnitSprite(readShort(), readShort(), readShort(), readShort(), readShort());
                break;

            case 69:
                short labelIndex = readShort();
                StringBuffer label = readString();
                if(label == null)
                    break;
                BJGame.gameCore.menuLabels[labelIndex] = label.toString();
                break;

            case 71:
                BJGame.gameCore.loadPanelTexture(readShort());
                break;

            case 72:
                BJGame.gameCore.setCollision(readShort(), readShort(), readShort());
                break;

            case 74:
                BJGame.gameCore.refreshFrame(readShort());
                break;

            case 75:
                BJGame.gameCore.drawPortrait(readShort(), readShort(), readShort());
                break;

            case 76:
                BJGame.gameCore.fillBackground(readShort());
                break;

            case 77:
                BJGame.gameCore.resetInput();
                break;

            case 78:
                BJGame.gameCore.runTitleMenu(readShort());
                break;

            case 79:
                BJGame.gameCore.runMap();
                break;

            case 80:
                BJGame.gameCore.startBattle(readShort());
                break;

            case 81:
                BJGame.gameCore.addPartyMember(readShort(), readShort());
                break;

            case 82:
                short battleDialogMode = readShort();
                short battleDialogArg = readShort();
                StringBuffer battleText = readString();
                if(battleText == null)
                    break;
                BJGame.gameCore.showBattleDialog(battleDialogMode, battleDialogArg, battleText.toString());
                break;

            case 83:
                BJGame.gameCore.playAttack(readShort(), readShort(), readShort());
                break;

            case 84:
                BJGame.gameCore.chooseCommand(readShort());
                break;

            case 85:
                // This value becomes run's return value unless a later instruction replaces it.
                result = BJGame.gameCore.runBattleRound(readShort());
                break;

            case 86:
                BJGame.gameCore.endBattle();
                break;

            case 96:
                BJGame.gameCore.resetGame();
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
                BJGame.gameCore.scrollCamera(readShort(), readShort());
                break;

            case 114:
                BJGame.gameCore.walkUnit(readShort(), readShort(), readShort());
                break;

            case 115:
                BJGame.gameCore.fadeOut(readShort());
                break;

            case 116:
                BJGame.gameCore.fadeIn(readShort());
                break;

            case 117:
                BJGame.gameCore.waitMillis(readShort());
                break;

            case 118:
                BJGame.gameCore.runBattle(readShort(), readShort());
                break;

            case 119:
                BJGame.gameCore.setSkill(readShort(), readShort());
                break;

            case 70:
                // 参数为0时记录起始时间，否则把经过的毫秒数存入对应标志
                long now = System.currentTimeMillis();
                short timerFlag = readShort();
                // timerStart is local to this call, so operand 0 starts the timer and any other
                // operand stores the milliseconds since then in that flag; used before a start in
                // the same run, it measures from 0.
                if(timerFlag == 0)
                    timerStart = now;
                else
                    BJGame.gameCore.flags[timerFlag] = (int)(now - timerStart);
                break;
            }
            // Reaching codeEnd ends the run after the current instruction and returns result,
            // which stays 0 unless set.
            if(pc >= codeEnd)
                done = true;
        } while(true);
      
        return result;
    }
   
    // 读取字符串（长度字节后跟UTF-16小端字符）
    public StringBuffer readString()
    {
        StringBuffer text = new StringBuffer();
        // The length counts bytes and each character takes two, low byte first, so a length of 4
        // yields 2 characters. Over 250 returns null without moving dataPos.
        int length = code[dataPos] & 255;
        if(length > 250)
            return null;
        dataPos++;
        for(int j = 0; j < length; j += 2)
        {
            byte low = code[dataPos + j];
            byte high = code[dataPos + j + 1];
            text.append((char)((high & 255) << 8 | low & 255));
        }

        dataPos += length;
        return text;
    }
    
    
    // 读取一个short：'@'或'!'开头的名称被跳过并返回0，'#'开头为两字节小端常量
    public short readShort()
    {
        byte[] name = new byte[256];
        int start = dataPos;
        int first = code[start] & 255;
        short value = 0;
        // An operand starting with '@' or '!' is scanned as a name up to the next '@' or '!'
        // within 256 bytes, dataPos moves by the scanned length, and 0 is returned.
        if(first == '@' || first == '!')
        {
            name[0] = code[start];
            short nameLength = 1;
            for(int pos = start + 1; pos < start + 256; pos++)
            {
                name[nameLength] = code[pos];
                if(name[nameLength] == '@' || name[nameLength] == '!')
                    break;
                nameLength++;
            }

            name[nameLength] = 0;
            dataPos += nameLength;
        } else
        if(first == '#')
        {
            int low = start + 1;
            value = (short)((code[low] & 255) + (code[low + 1] & 255) * 256);
            dataPos += 3;
        }
        return value;
    }
   // 读取一个整数 
    public int readInt()
    {
        // Four bytes, low byte first: 0x10,0x00,0x00,0x00 gives 16. A top byte of 0x80 or more
        // wraps to a negative int.
        int value = (code[dataPos] & 255) + (code[dataPos + 1] & 255) * 256 + (code[dataPos + 2] & 255) * 65536 + (code[dataPos + 3] & 255) * 0x1000000;
        dataPos += 4;
        return value;
    }
    
   // 读取一个字节
    public byte readByte()
    {
        byte value = code[dataPos];
        dataPos++;
        return value;
    }

    /**
     * Clears pc, codeEnd and the call stack before loading, then runs the given entry on the new
     * code.
     */
    public int loadAndRun(byte data[], int offset, int length, int entry)
    {
        reset();
        loadCode(data, offset, length);
        return run(entry);
    }

    public int start()
    {
        // Loads the map first, then runs entry 0 of the code currently held.
        BJGame.gameCore.loadMap();
        return run(0);
    }
}
