/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that takes
 * the whole screen, with only what GameScreen uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
