package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia phone's own DirectUtils, which no registry serves: it hands the drawing
 * on to the MIDP Graphics given.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
                // The Graphics keeps its own colour for what is drawn after.
                int old = g.getColor();
                // The alpha byte is dropped here, unlike Nokia's DirectGraphics, which fills with
                // the full ARGB colour.
                g.setColor(argbColor & 0xffffff);
                g.fillTriangle(x1, y1, x2, y2, x3, y3);
                g.setColor(old);
            }
        };
    }
}
