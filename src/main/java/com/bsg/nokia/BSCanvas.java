package com.bsg.nokia;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;

/**
 * A game's canvas on a Nokia phone: its texts, its sound setting, and the commands it sends to
 * the MIDlet that listens to it.
 */
public abstract class BSCanvas extends Canvas {

    /**
     * Sent to the listener to show the menu, to end the game, and to show the canvas once a game
     * is started.
     */
    public static final Command DISPLAY_MENU = new Command("Menu", Command.SCREEN, 1);
    /**
     * These commands are never added to a screen. The canvas hands them to its listener, which
     * compares them by identity.
     */
    public static final Command GAME_ENDED = new Command("End", Command.STOP, 1);
    public static final Command DISPLAY_CANVAS = new Command("Game", Command.SCREEN, 1);

    /**
     * The sound setting, read by getSound and playSound.
     */
    public static boolean sound = true;

    /**
     * While true the canvas shows langT[1], its key timer stays stopped and only the menu key
     * works.
     */
    public boolean paused = false;

    /**
     * MIDP's Displayable has no getter for its listener, so this copy is kept for sending the
     * commands above.
     */
    protected CommandListener commandListener;

    /**
     * The texts, and for each the font as a Font size and style added together (see getFont).
     */
    public String[] langT = {"Tangram", "Paused", "Well done!", "Puzzle solved", "Press any key",
        "for the menu"};
    /**
     * Entry i gives the font for langT[i], so both arrays must keep the same length and order.
     */
    public int[] langA = {Font.SIZE_LARGE | Font.STYLE_BOLD, Font.SIZE_SMALL, Font.SIZE_MEDIUM | Font.STYLE_BOLD,
        Font.SIZE_MEDIUM | Font.STYLE_BOLD, Font.SIZE_SMALL, Font.SIZE_SMALL};

    public void setCommandListener(CommandListener l) {
        super.setCommandListener(l);
        commandListener = l;
    }

    public Font getFont(int font) {
        // The masks split the sum again, since the style bits are 1, 2 and 4 and the sizes are 8
        // (small), 0 (medium) and 16 (large). For example, SIZE_LARGE | STYLE_BOLD = 17 gives
        // style 1 and size 16.
        return Font.getFont(Font.FACE_SYSTEM, font & (Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED),
                font & (Font.SIZE_SMALL | Font.SIZE_LARGE));
    }

    public boolean getSound() {
        return sound;
    }

    /**
     * Plays the tune once when the sound is on.
     */
    public static void playSound(Sound s) {
        if (sound) {
            // The argument 1 plays the tune a single time.
            s.play(1);
        }
    }

    public void vibrate(int freq, long duration) {
        DeviceControl.startVibra(freq, duration);
    }

    /**
     * diff is the puzzle's index, 0 to 29 as listed by the MIDlet.
     */
    public abstract void startGame(int diff, Gauge gauge);

    public abstract void loadGame(byte[] gameData, Gauge g) throws Exception;

    public abstract byte[] saveGame(Gauge g);

    public abstract void nextLevel(Gauge g);
}
