// Stand-in for the phone's own Nokia UI API, which no registry serves: a Canvas that takes the
// full screen, so the soft keys reach keyPressed as key codes.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
