/*
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, which no package registry serves: a plain
 * MIDP 2.0 Canvas that switches itself to full-screen mode, so the game's canvas fills the
 * emulator's screen. It holds nothing beyond what the game uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas ()
    {
        setFullScreenMode (true);
    }
}
