// Writes the game's data, the resource banks /0 .. /4, into the folder it is given: the scripts,
// two maps and blank placeholder pictures (each a flat colour). The build runs it, so the jar
// holds the banks at its root; it is not part of the game.
//   java -Dfile.encoding=UTF-8 BankWriter.java OUTPUT_FOLDER
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class BankWriter
{
    // Opcodes of ScriptVm, by what they drive in GameScreen.
    static final int END = 2, IF = 3, JUMP = 11, CALL = 12, SET = 16, SCENE = 22, RETURN = 23,
            DIALOG = 24, DRAW_FRAME = 25, KEYS = 32, KEYS_UP = 33, FADE_OVERLAY = 34,
            UNIT_FRAME = 56, UNIT_POSITION = 57, CAMERA = 64, UNIT_SPRITE = 65, UNIT_STATE = 66,
            UNIT_SCRIPT_SLOT = 67, CLEAR_UNITS = 68, MENU_LABEL = 69, TIMER = 70, PANEL_TEXTURE = 71,
            COLLISION = 72, PORTRAIT = 75, FILL_BACKGROUND = 76, TITLE_MENU = 78, RUN_MAP = 79,
            START_BATTLE = 80, ADD_MEMBER = 81, BATTLE_DIALOG = 82, END_BATTLE = 86,
            RESET_GAME = 96, CLEAR_FLAGS = 97, LOAD_GAME = 98, REDRAW = 112,
            SCROLL_CAMERA = 113, WALK_UNIT = 114, FADE_OUT = 115, FADE_IN = 116, WAIT = 117,
            RUN_BATTLE = 118, SET_SKILL = 119;

    // Flags the scripts use: the title choice, a battle's outcome, the way back from map 2, the
    // scene of map 2 seen, and the time that scene took.
    static final int MENU_CHOICE = 200, OUTCOME = 201, FROM_MAP2 = 50, SCENE_SEEN = 51, SCENE_TIME = 52;

    // Collision bits: wall, overlay under the units, overlay over them, trigger (low nibble = entry).
    static final int WALL = 0x80, UNDER = 0x40, OVER = 0x60, TRIGGER = 0x10;

    public static void main(String[] args) throws IOException
    {
        File folder = new File(args[0]);
        folder.mkdirs();
        byte[] header = Arrays.copyOf(png(1, 1, 0), 19);
        write(folder, 0, header, mainScript());
        write(folder, 1, picture(128, 16, 0x3060C0), picture(32, 16, 0x20A040),
                picture(48, 24, 0xC08020), picture(16, 16, 0x804080), picture(32, 16, 0x606060),
                picture(16, 16, 0xE0E0E0));
        write(folder, 2, picture(96, 48, 0x3060C0), picture(96, 48, 0x20A040),
                picture(96, 48, 0xC02020), picture(96, 48, 0x802060));
        byte[] none = new byte[0];
        write(folder, 3, startScript(), picture(128, 8, 0xD0A060), none, picture(128, 128, 0x405030),
                none, picture(128, 128, 0x284060), none, none, picture(128, 16, 0x70B070),
                picture(75, 16, 0x908020), picture(64, 64, 0xA0C0E0), keyScript());
        int[][] map1 = map1Collision(), map2 = map2Collision();
        write(folder, 4, terrain(map1), collision(map1), map1Script(), terrain(map2), collision(map2),
                map2Script());
    }

    // The key script: entry 0 paints, 1 takes a key press, 2 a release.
    static byte[] keyScript()
    {
        Script s = new Script();
        s.entry().op(DRAW_FRAME).op(FADE_OVERLAY).op(END);
        s.entry().op(KEYS).op(END);
        s.entry().op(KEYS_UP).op(END);
        return s.bytes();
    }

    // The main script: entry 0 at start, entry 1 for a new game.
    static byte[] mainScript()
    {
        Script s = new Script();
        s.entry().op(PANEL_TEXTURE, 0).op(END);
        s.entry().op(SCENE, 1);
        return s.bytes();
    }

    // The start script: the title menu, then a new game or the saved one; non-zero exits.
    static byte[] startScript()
    {
        Script s = new Script();
        s.entry().op(MENU_LABEL, 0, "开始").op(MENU_LABEL, 1, "继续").op(MENU_LABEL, 2, "帮助")
                .op(MENU_LABEL, 3, "退出").op(TITLE_MENU, MENU_CHOICE);
        s.unless(MENU_CHOICE, '=', 3, "play").op(RETURN, 1);
        s.label("play").unless(MENU_CHOICE, '=', 0, "continue");
        s.op(RESET_GAME).op(CLEAR_FLAGS).jump("map");
        s.label("continue").op(RESET_GAME).op(LOAD_GAME);
        s.label("map").op(RUN_MAP).op(RETURN, 0);
        return s.bytes();
    }

    // Map 1, 12 x 12: a wall, two overlay tiles, five units and the way to map 2.
    static int[][] map1Collision()
    {
        int[][] c = new int[12][12];
        for(int x = 3; x <= 8; x++)
            c[5][x] = WALL;
        c[3][1] = UNDER;
        c[3][2] = OVER;
        c[10][10] = TRIGGER | 1;
        return c;
    }

    static byte[] map1Script()
    {
        Script s = new Script();
        s.entry().unit(0, 0, 2, 16, 16, 0x10, 2, 2, 0).op(CAMERA, 0, 0);
        s.unless(FROM_MAP2, '=', 1, "units").op(UNIT_POSITION, 0, 10, 9).op(CAMERA, 4, 4)
                .op(SET, FROM_MAP2, 0);
        s.label("units").unit(1, 1, 2, 16, 16, 0x11, 5, 2, 2).unit(2, 2, 3, 16, 24, 0x12, 2, 7, 3)
                .unit(3, 3, 1, 16, 16, 0x10, 6, 8, 4).unit(4, 4, 1, 32, 16, 0x10, 8, 2, 5).op(END);
        // 1: the trigger tile to map 2.
        s.entry().op(SCENE, 2);
        // 2: dialog boxes in modes 0, 1 and 2.
        s.entry().op(DIALOG, 0, "红花会弟子：").op(DIALOG, 1, "李巴山来了！")
                .op(DIALOG, 2, "小心白眉道长。").op(END);
        // 3: the first battle, which teaches the timing; a win gives the martial art.
        s.entry().op(START_BATTLE, 0).op(ADD_MEMBER, 1, 2).op(ADD_MEMBER, 2, 0)
                .op(BATTLE_DIALOG, 2, 0, "李巴山：拿命来！").battle(0);
        s.unless(OUTCOME, '=', 8, "end3").op(SET_SKILL, 0, 0).op(DIALOG, 2, "学会了罗汉拳！");
        s.label("end3").op(END);
        // 4: two enemies beside the ally.
        s.entry().op(START_BATTLE, 2).op(ADD_MEMBER, 0, 3).op(ADD_MEMBER, 1, 2).op(ADD_MEMBER, 2, 0)
                .op(ADD_MEMBER, 3, 1).op(BATTLE_DIALOG, 2, 0, "悟远：师弟，一起上！").battle(2).op(END);
        // 5: a battle that allows escape.
        s.entry().op(START_BATTLE, 1).op(ADD_MEMBER, 1, 3).op(ADD_MEMBER, 2, 0)
                .op(BATTLE_DIALOG, 2, 0, "打不过可以撤离。").battle(1).op(END);
        // 6: after a battle: a loss ends the game, an escape or a win is told.
        s.entry().unless(OUTCOME, '=', 7, "not lost").op(RETURN, 7);
        s.label("not lost").unless(OUTCOME, '=', 6, "won").op(DIALOG, 2, "撤离成功。").op(END);
        s.label("won").op(DIALOG, 2, "胜利！").op(END);
        return s.bytes();
    }

    // Map 2, 10 x 10: a scene the first time, the elder who ends the game, the way back.
    static int[][] map2Collision()
    {
        int[][] c = new int[10][10];
        for(int x = 0; x <= 8; x++)
            c[5][x] = WALL;
        c[2][0] = TRIGGER | 1;
        return c;
    }

    static byte[] map2Script()
    {
        Script s = new Script();
        s.entry().op(CLEAR_UNITS, 0).unit(0, 0, 2, 16, 16, 0x10, 1, 1, 0).op(CAMERA, 0, 0);
        s.unless(SCENE_SEEN, '=', 0, "elder").op(SET, SCENE_SEEN, 1).op(TIMER, 0)
                .unit(2, 1, 2, 16, 16, 0x10, 8, 1, 0).op(REDRAW).op(FADE_IN, 1).op(FILL_BACKGROUND, 0)
                .op(PORTRAIT, 10, 32, 16).op(DIALOG, 2, "白眉道长在等你。").op(WAIT, 300)
                .op(FADE_OUT, 1).op(WALK_UNIT, 0, 4, 3).op(UNIT_FRAME, 2, 2).op(COLLISION, 8, 2, WALL)
                .op(REDRAW).op(SCROLL_CAMERA, 2, 2).op(SCROLL_CAMERA, 0, 0).op(CLEAR_UNITS, 0)
                .op(REDRAW).op(TIMER, SCENE_TIME);
        s.label("elder").unit(1, 5, 1, 16, 16, 0x10, 7, 7, 2).op(END);
        // 1: the trigger tile back to map 1.
        s.entry().op(SET, FROM_MAP2, 1).op(SCENE, 1);
        // 2: the elder: the game ends here.
        s.entry().op(DIALOG, 0, "白眉道长：").op(DIALOG, 1, "恩怨到此为止。").op(RETURN, 7);
        return s.bytes();
    }

    // Terrain: width, height, base tiles (2 under a wall, else 0), then overlay tiles (1 where the
    // collision has one).
    static byte[] terrain(int[][] c)
    {
        ByteArrayOutputStream out = size(c);
        for(int[] row : c)
            for(int cell : row)
                out.write((cell & WALL) != 0 ? 2 : 0);
        for(int[] row : c)
            for(int cell : row)
                out.write((cell & OVER) != 0 ? 1 : 0);
        return out.toByteArray();
    }

    static byte[] collision(int[][] c)
    {
        ByteArrayOutputStream out = size(c);
        for(int[] row : c)
            for(int cell : row)
                out.write(cell);
        return out.toByteArray();
    }

    static ByteArrayOutputStream size(int[][] c)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        short2(out, c[0].length);
        short2(out, c.length);
        return out;
    }

    static void short2(ByteArrayOutputStream out, int value)
    {
        out.write(value & 255);
        out.write(value >> 8 & 255);
    }

    // A short operand of a script: '#', low, high.
    static void number(ByteArrayOutputStream out, int value)
    {
        out.write('#');
        short2(out, value);
    }

    // A PNG less its first 19 bytes, which every PNG this narrow shares and decrypt puts back.
    static byte[] picture(int w, int h, int rgb) throws IOException
    {
        byte[] png = png(w, h, rgb);
        return Arrays.copyOfRange(png, 19, png.length);
    }

    static byte[] png(int w, int h, int rgb) throws IOException
    {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for(int y = 0; y < h; y++)
            for(int x = 0; x < w; x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // A bank: block count, start offsets, lengths (2 bytes each, low byte first), then the blocks.
    static void write(File folder, int bank, byte[]... blocks) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        short2(out, blocks.length);
        int start = 0;
        for(byte[] block : blocks)
        {
            short2(out, start);
            start += block.length;
        }
        for(byte[] block : blocks)
            short2(out, block.length);
        for(byte[] block : blocks)
            out.write(block);
        try(FileOutputStream file = new FileOutputStream(new File(folder, Integer.toString(bank))))
        {
            out.writeTo(file);
        }
    }

    // A script: count byte, entry offsets, then instructions of opcode, length and operands.
    static class Script
    {
        final ByteArrayOutputStream code = new ByteArrayOutputStream();
        final List<Integer> entries = new ArrayList<>();
        final Map<String, Integer> labels = new HashMap<>();
        final Map<Integer, String> targets = new HashMap<>();

        Script entry()
        {
            entries.add(code.size());
            return this;
        }

        Script label(String name)
        {
            labels.put(name, code.size());
            return this;
        }

        // Numbers are short operands ('#', low, high); strings are a byte length and UTF-16LE.
        Script op(int opcode, Object... operands)
        {
            ByteArrayOutputStream args = new ByteArrayOutputStream();
            for(Object operand : operands)
            {
                if(operand instanceof String)
                {
                    byte[] text = ((String) operand).getBytes(StandardCharsets.UTF_16LE);
                    args.write(text.length);
                    args.write(text, 0, text.length);
                } else
                {
                    number(args, (Integer) operand);
                }
            }
            code.write(opcode);
            code.write(args.size());
            code.write(args.toByteArray(), 0, args.size());
            return this;
        }

        // Runs on when flags[flag] op value holds, else jumps to the label (ops 3 and 6 jump when
        // the comparison is false).
        Script unless(int flag, char comparison, int value, String label)
        {
            code.write(IF);
            code.write(4 + 3 + 1 + 3);
            target(label);
            number(code, flag);
            code.write(comparison);
            number(code, value);
            return this;
        }

        Script jump(String label)
        {
            code.write(JUMP);
            code.write(4);
            target(label);
            return this;
        }

        private void target(String label)
        {
            targets.put(code.size(), label);
            code.write(new byte[4], 0, 4);
        }

        // Places a unit: sprite, state (active << 4 | behaviour), position and script entry.
        Script unit(int slot, int image, int frames, int width, int height, int state, int x, int y,
                int entry)
        {
            return op(UNIT_SPRITE, slot, image, frames, width, height).op(UNIT_STATE, slot, state)
                    .op(UNIT_POSITION, slot, x, y).op(UNIT_SCRIPT_SLOT, slot, entry);
        }

        // Runs a battle of the stage into OUTCOME, ends it and calls the outcome entry 6 of map 1.
        Script battle(int stage)
        {
            return op(RUN_BATTLE, stage, OUTCOME).op(END_BATTLE).op(CALL, 6);
        }

        byte[] bytes()
        {
            byte[] body = code.toByteArray();
            for(Map.Entry<Integer, String> t : targets.entrySet())
            {
                int at = labels.get(t.getValue());
                for(int k = 0; k < 4; k++)
                    body[t.getKey() + k] = (byte) (at >> 8 * k);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(entries.size());
            for(int entry : entries)
                short2(out, entry);
            out.write(body, 0, body.length);
            return out.toByteArray();
        }
    }
}
