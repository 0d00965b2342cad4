/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the two calls
 * GameScreen makes, drawn through MIDP 2.0 Graphics, so the current clip applies.
 * Manipulations: 8192 flips horizontally, 16384 vertically, 90, 180 and 270 rotate
 * counter-clockwise. Pixels come in format 4444 (ARGB, 4 bits a channel).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
    private final Graphics graphics;

    DirectGraphics(Graphics graphics)
    {
        this.graphics=graphics;
    }

    public void drawImage(Image image,int x,int y,int anchor,int manipulation)
    {
        graphics.drawRegion(image,0,0,image.getWidth(),image.getHeight(),toTransform(manipulation),x,y,
                anchor==0?Graphics.TOP|Graphics.LEFT:anchor);
    }

    public void drawPixels(short[]pixels,boolean transparency,int offset,int scanlength,int x,int y,int width,int height,int manipulation,int format)
    {
        int[]rgb=new int[width*height];
        for(int row=0;row<height;row++)
        {
            for(int column=0;column<width;column++)
            {
                int pixel=pixels[offset+row*scanlength+column];
                // Each 4-bit channel times 17 spreads 0..15 over 0..255.
                int argb=((pixel>>12&0xF)*17)<<24|((pixel>>8&0xF)*17)<<16|((pixel>>4&0xF)*17)<<8|(pixel&0xF)*17;
                rgb[row*width+column]=transparency?argb:argb|0xFF000000;
            }
        }
        graphics.drawRGB(rgb,0,width,x,y,width,height,transparency);
    }

    private static int toTransform(int manipulation)
    {
        switch(manipulation)
        {
            case 8192:
                return Sprite.TRANS_MIRROR;
            case 16384:
                return Sprite.TRANS_MIRROR_ROT180;
            case 90:
                return Sprite.TRANS_ROT270;
            case 180:
                return Sprite.TRANS_ROT180;
            case 270:
                return Sprite.TRANS_ROT90;
        }
        return Sprite.TRANS_NONE;
    }
}
