/*
 * Drives the game's screens. The first startApp builds the canvas, a loading form with a gauge,
 * and a list of thirty puzzles, then shows a menu whose entries depend on whether a save record
 * exists and whether a game is running. commandAction takes both the canvas's commands and list
 * selections, and matches menu entries by their text, so the strings appended in showMenu and
 * compared there must stay equal. The saved game is record 1 of the record store "save", which the
 * Save entry writes and savedGame reads for Continue.
 */
import com.bsg.nokia.BSCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: it shows the menu, starts, continues, saves and resumes the game on its canvas.
 */
public class TangramMania extends MIDlet implements CommandListener {

    /**
     * Null until the first startApp, which uses it to tell a first start from a return after
     * pauseApp.
     */
    TangramManiaCanvas canvas = null;
    Display display;
    List menu;
    List puzzleList;
    Form loading;
    Gauge gauge;
    /**
     * True from the start or continuation of a game until the canvas sends GAME_ENDED; it adds
     * Resume and Save to the menu and lets pauseApp pause the canvas.
     */
    boolean gameOn = false;

    protected void startApp() {
        if (canvas == null) {
            display = Display.getDisplay(this);
            canvas = new TangramManiaCanvas();
            canvas.setFullScreenMode(true);
            canvas.setCommandListener(this);
            canvas.setColourAvail(display.isColor());
            gauge = new Gauge(null, false, 100, 0);
            loading = new Form(canvas.langT[0]);
            loading.append(gauge);
            puzzleList = new List("New game", List.IMPLICIT);
            // Entry i is shown as the text i, and getSelectedIndex gives i − 1, which is the
            // puzzle index passed to startGame; picking "5" starts puzzle 4.
            for (int i = 1; i <= 30; i++) {
                puzzleList.append(String.valueOf(i), null);
            }
            puzzleList.setCommandListener(this);
            showMenu();
        } else if (canvas.paused && display.getCurrent() == canvas) {
            // Back from an interruption: the canvas shows that it is paused.
            canvas.showNotify();
            canvas.repaint();
        }
    }

    protected void pauseApp() {
        if (gameOn) {
            canvas.paused = true;
            canvas.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional) {
    }

    void showMenu() {
        // Rebuilt on each call so that the entries follow the current save record, gameOn and
        // sound; commandAction reads the selection back from this field.
        menu = new List(canvas.langT[0], List.IMPLICIT);
        menu.append("New game", null);
        if (savedGame() != null) {
            menu.append("Continue", null);
        }
        if (gameOn) {
            menu.append("Resume", null);
            menu.append("Save", null);
        }
        // The label shows the current setting; choosing it falls through to commandAction's last
        // branch, which flips the setting.
        menu.append(BSCanvas.sound ? "Sound on" : "Sound off", null);
        menu.append("Exit", null);
        menu.setCommandListener(this);
        display.setCurrent(menu);
    }

    /**
     * The saved game's bytes, or null when none is saved.
     */
    byte[] savedGame() {
        try {
            // Opening with false throws when the store does not exist, and getRecord throws when
            // record 1 is missing; both end in the catch and give null, which leaves Continue out
            // of the menu.
            RecordStore rs = RecordStore.openRecordStore("save", false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public void commandAction(Command c, Displayable d) {
        try {
            // Commands are checked first because the canvas sends them with itself as the
            // Displayable; only then is d compared with puzzleList, and anything else is taken as
            // a selection in menu.
            if (c == BSCanvas.DISPLAY_CANVAS) {
                display.setCurrent(canvas);
            } else if (c == BSCanvas.DISPLAY_MENU) {
                showMenu();
            } else if (c == BSCanvas.GAME_ENDED) {
                gameOn = false;
                showMenu();
            } else if (d == puzzleList) {
                display.setCurrent(loading);
                gauge.setValue(0);
                gameOn = true;
                canvas.paused = false;
                canvas.startGame(puzzleList.getSelectedIndex(), gauge);
            } else {
                String entry = menu.getString(menu.getSelectedIndex());
                if (entry.equals("New game")) {
                    display.setCurrent(puzzleList);
                } else if (entry.equals("Continue")) {
                    // If loadGame throws, the catch below is reached before gameOn and the display
                    // change, so the menu stays showing.
                    canvas.loadGame(savedGame(), gauge);
                    gameOn = true;
                    canvas.paused = false;
                    display.setCurrent(canvas);
                } else if (entry.equals("Resume")) {
                    canvas.paused = false;
                    display.setCurrent(canvas);
                } else if (entry.equals("Save")) {
                    byte[] data = canvas.saveGame(gauge);
                    RecordStore rs = RecordStore.openRecordStore("save", true);
                    // A new store has no records, so the first save adds record 1; later saves
                    // overwrite record 1, the one savedGame reads.
                    if (rs.getNumRecords() == 0) {
                        rs.addRecord(data, 0, data.length);
                    } else {
                        rs.setRecord(1, data, 0, data.length);
                    }
                    rs.closeRecordStore();
                    showMenu();
                } else if (entry.equals("Exit")) {
                    notifyDestroyed();
                } else {
                    // Any entry not matched above is the sound entry, whose text is "Sound on" or
                    // "Sound off".
                    BSCanvas.sound = !BSCanvas.sound;
                    showMenu();
                }
            }
        } catch (Exception e) {
            // A failure is only printed, and the screen stays as it was.
            e.printStackTrace();
        }
    }
}
