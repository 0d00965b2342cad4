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
        // Only the part inside the clip is drawn.
        int left=Math.max(x,graphics.getClipX());
        int top=Math.max(y,graphics.getClipY());
        int right=Math.min(x+width,graphics.getClipX()+graphics.getClipWidth());
        int bottom=Math.min(y+height,graphics.getClipY()+graphics.getClipHeight());
        if((right<=left)||(bottom<=top))
            return;
        int[]rgb=new int[(right-left)*(bottom-top)];
        for(int row=top;row<bottom;row++)
        {
            for(int column=left;column<right;column++)
            {
                int pixel=pixels[offset+(row-y)*scanlength+column-x];
                // Each 4-bit channel times 17 spreads 0..15 over 0..255.
                int argb=((pixel>>12&0xF)*17)<<24|((pixel>>8&0xF)*17)<<16|((pixel>>4&0xF)*17)<<8|(pixel&0xF)*17;
                rgb[(row-top)*(right-left)+column-left]=transparency?argb:argb|0xFF000000;
            }
        }
        graphics.drawRGB(rgb,0,right-left,left,top,right-left,bottom-top,transparency);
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
