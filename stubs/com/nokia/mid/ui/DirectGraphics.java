package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia phone's own DirectGraphics, which no registry serves: only the member
 * that the game calls.
 */
public interface DirectGraphics {

    /**
     * Fills the triangle in the colour's red, green and blue.
     */
    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
