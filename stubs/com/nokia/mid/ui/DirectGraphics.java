// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: drawPixels in the
// 4444 ARGB format, drawn through MIDP's Graphics.drawRGB. Only what the game uses is here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics
{
    private final Graphics graphics;

    DirectGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }

    // Each 4-bit channel n becomes n * 17, so 0xF is 0xFF; without transparency alpha is opaque.
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format)
    {
        int[] argb = new int[width * height];
        for(int row = 0; row < height; row++)
        {
            for(int col = 0; col < width; col++)
            {
                int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                int a = transparency ? (p >> 12 & 0xF) * 17 : 0xFF;
                argb[row * width + col] = a << 24 | (p >> 8 & 0xF) * 17 << 16
                        | (p >> 4 & 0xF) * 17 << 8 | (p & 0xF) * 17;
            }
        }
        graphics.drawRGB(argb, 0, width, x, y, width, height, true);
    }
}
