/*
 * Runs the MIDlet in MicroEmulator without a window and with records kept in memory, and drives it
 * as a player would. Menu entries are picked through commandAction, and keys go straight to the
 * canvas. Game states are set up by writing piece layouts in the save format, and they are read
 * back through saveGame. placing computes where the canvas puts a puzzle, so that hand-made
 * layouts and the lines of the /solutions resource can be shifted onto its outline. All tests
 * share one MIDlet and canvas in static fields, so each test begins with newGame; relaunch
 * replaces both after Exit.
 */
import com.bsg.nokia.BSCanvas;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/**
 * The jobs of the game, played through the MIDlet as MicroEmulator starts it, without a window.
 */
public class TangramManiaTest {

    /**
     * relaunch replaces these, so helpers read the fields each time instead of keeping copies.
     */
    static TangramMania midlet;
    static TangramManiaCanvas canvas;

    /**
     * Puzzle 0 (scale 3, outline from (120, 227) to (407, 432)) with every piece apart from the
     * others and from the outline: for each piece its x, y and angle.
     */
    static final int[] APART = {40, 480, 0, 300, 480, 0, 20, 20, 0, 110, 20, 0, 200, 20, 0, 350, 20, 0, 440, 20, 0};

    @BeforeClass
    public static void start() throws Exception {
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--quiet", "TangramMania"});
        midlet = (TangramMania) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
    }

    /**
     * What the phone shows once the events sent so far have been handled.
     */
    static Displayable current() throws Exception {
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Each round waits until everything the display had queued before it has run; repeating it
        // lets work queued by that work finish as well before getCurrent is read.
        for (int i = 0; i < 3; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            display.callSerially(done::countDown);
            done.await();
        }
        return display.getCurrent();
    }

    static List menu() throws Exception {
        return (List) current();
    }

    static boolean has(List list, String entry) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks an entry of the list that shows.
     */
    static void choose(String entry) throws Exception {
        List list = menu();
        // Fails with the missing entry's text as message instead of silently selecting nothing.
        assertTrue(entry, has(list, entry));
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
            }
        }
        ((CommandListener) MIDletBridge.getCurrentMIDlet()).commandAction(List.SELECT_COMMAND, list);
        // Waits for the screen change that the selection causes.
        current();
    }

    static void newGame(int diff) throws Exception {
        if (current() == canvas) {
            // In these tests key −7 leaves the canvas for the menu, so newGame works whether or
            // not a game is showing.
            canvas.keyPressed(-7);
        }
        choose("New game");
        // Puzzle list entries are numbered from 1, so puzzle diff is entry diff + 1.
        choose(String.valueOf(diff + 1));
        assertSame(canvas, current());
    }

    /**
     * Starts the MIDlet again in the same phone, as MicroEmulator's restart does, after it was
     * closed.
     */
    static void relaunch() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        midlet = (TangramMania) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
    }

    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    /**
     * The scale at which the canvas draws puzzle diff, and where it places the outline.
     */
    static int[] placing(int diff) {
        int[] puzzle = canvas.puzzles[diff];
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < puzzle.length; i += 2) {
            maxX = Math.max(maxX, puzzle[i]);
            maxY = Math.max(maxY, puzzle[i + 1]);
        }
        // The scale is the larger whole ratio of outline extent to screen size, plus 2; for an
        // outline 300 wide and 200 high on a 176 by 220 screen it is max(1, 0) + 2 = 3.
        int scale = Math.max(maxX / canvas.getWidth(), maxY / canvas.getHeight()) + 2;
        // The offsets centre the outline on the screen measured in scaled units, the frame that
        // piece coordinates use.
        return new int[]{scale, (canvas.getWidth() * scale - maxX) / 2, (canvas.getHeight() * scale - maxY) / 2};
    }

    /**
     * Loads the pieces (x, y and angle each, shifted by dx, dy) in the save format.
     */
    static void load(int diff, int[] pieces, int dx, int dy) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: one byte for the puzzle, then for each of the seven pieces an int x, an int y
        // and a byte angle.
        out.writeByte(diff);
        for (int i = 0; i < 7; i++) {
            out.writeInt(pieces[3 * i] + dx);
            out.writeInt(pieces[3 * i + 1] + dy);
            out.writeByte(pieces[3 * i + 2]);
        }
        // Goes straight to the canvas and leaves the MIDlet's gameOn as it was.
        canvas.loadGame(bytes.toByteArray(), midlet.gauge);
    }

    /**
     * Every piece's x, y and angle, as saveGame stores them.
     */
    static int[] pieces() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(canvas.saveGame(midlet.gauge)));
        in.readByte();
        int[] pieces = new int[21];
        for (int i = 0; i < 21; i++) {
            // Every third value is the angle byte, read as signed.
            pieces[i] = i % 3 == 2 ? in.readByte() : in.readInt();
        }
        return pieces;
    }

    static int[] solution(int diff) throws Exception {
        // Line diff of the resource holds puzzle diff's 21 values in the same x, y, angle order,
        // before the outline's offset is added.
        BufferedReader in = new BufferedReader(new InputStreamReader(TangramManiaTest.class.getResourceAsStream("/solutions")));
        for (int i = 0; i < diff; i++) {
            in.readLine();
        }
        String[] values = in.readLine().trim().split(" ");
        int[] pieces = new int[21];
        for (int i = 0; i < 21; i++) {
            pieces[i] = Integer.parseInt(values[i]);
        }
        return pieces;
    }

    static void solve(int diff) throws Exception {
        int[] at = placing(diff);
        load(diff, solution(diff), at[1], at[2]);
        // After the key release the tests read victory to see whether the loaded layout counts as
        // solved.
        canvas.keyReleased(Canvas.KEY_NUM5);
    }

    static int paint(int x, int y) {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off so that the pixel compares with plain RGB colours.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void startShowsTheMenu() throws Exception {
        TangramMania before = midlet;
        relaunch();
        assertNotSame(before, midlet);
        assertTrue(has(menu(), "New game"));
        assertTrue(has(menu(), "Exit"));
        // The later tests that compute scale and offsets run on this 220-pixel-high screen.
        assertEquals(220, canvas.getHeight());
    }

    @Test
    public void newGameShowsThePuzzleWithPiecesAtTheirStart() throws Exception {
        newGame(4);
        assertEquals(100, midlet.gauge.getValue());
        int scale = placing(4)[0];
        int[] pieces = pieces();
        assertEquals((canvas.getWidth() - 1) * scale - 116, pieces[0]);
        assertEquals(0, pieces[1]);
        assertEquals(0, pieces[6]);
        assertEquals(58, pieces[10]);
        // Screen pixels are piece coordinates divided by the scale, so the point (20, 40) is read
        // at (20/scale, 40/scale).
        assertEquals(canvas.colours[2], paint(20 / scale, 40 / scale));
    }

    @Test
    public void moveStepsGrowWhileHeldAndAreRefusedAcrossAPiece() throws Exception {
        newGame(0);
        load(0, APART, 0, 0);
        press(Canvas.KEY_NUM4);
        // Piece 0 is selected after the layout is loaded, and one stroke of 4 moves it left by one
        // unit, from 40 to 39.
        assertEquals(39, pieces()[0]);
        canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
        Thread.sleep(1000);
        canvas.keyReleased(canvas.getKeyCode(Canvas.LEFT));
        // Held for a second, LEFT must take x to 35 or less, more than one unit per step.
        assertTrue(pieces()[0] <= 39 - 1 - 3);

        int[] layout = APART.clone();
        // Piece 3 at (156, 500) sits just right of piece 0 at (40, 480), so the step right is
        // refused and x stays 40.
        layout[9] = 156;
        layout[10] = 500;
        load(0, layout, 0, 0);
        press(Canvas.KEY_NUM6);
        assertEquals(40, pieces()[0]);
    }

    @Test
    public void pieceFullyOffAnEdgeComesInAtTheOpposite() throws Exception {
        newGame(0);
        int[] layout = APART.clone();
        // At x −130 piece 0 lies wholly left of the screen; one step left brings it in at the
        // screen width in scaled units.
        layout[0] = -130;
        load(0, layout, 0, 0);
        press(Canvas.KEY_NUM4);
        assertEquals(canvas.getWidth() * placing(0)[0], pieces()[0]);
    }

    @Test
    public void moveThatLandsInsideAnotherPieceIsRefused() throws Exception {
        newGame(0);
        int[] layout = APART.clone();
        // Piece 0 goes to (520, 300) at angle 6 and piece 3 to (−70, 310); three presses of 9
        // select piece 3, and its step left is refused, so x stays −70.
        layout[0] = 520;
        layout[1] = 300;
        layout[2] = 6;
        layout[9] = -70;
        layout[10] = 310;
        load(0, layout, 0, 0);
        press(Canvas.KEY_NUM9);
        press(Canvas.KEY_NUM9);
        press(Canvas.KEY_NUM9);
        press(Canvas.KEY_NUM4);
        assertEquals(-70, pieces()[9]);
    }

    @Test
    public void turnIsRefusedAcrossAPieceWithBeepAndVibra() throws Exception {
        newGame(0);
        int[] layout = APART.clone();
        // With piece 3 at (60, 600), 1 turns piece 0 to angle 7 and 3 turns it back to 0; another
        // 3 would cross piece 3, so it is refused with one beep and one vibra, and x is unchanged.
        layout[9] = 60;
        layout[10] = 600;
        load(0, layout, 0, 0);
        press(Canvas.KEY_NUM1);
        assertEquals(7, pieces()[2]);
        press(Canvas.KEY_NUM3);
        assertEquals(0, pieces()[2]);
        int plays = Sound.plays;
        int vibra = DeviceControl.vibraStarts;
        press(Canvas.KEY_NUM3);
        assertEquals(0, pieces()[2]);
        assertEquals(40, pieces()[0]);
        assertEquals(plays + 1, Sound.plays);
        assertEquals(vibra + 1, DeviceControl.vibraStarts);
    }

    @Test
    public void keysSelectThePieces() throws Exception {
        newGame(0);
        load(0, APART, 0, 0);
        press(Canvas.KEY_NUM9);
        // 9 selects the next piece and 7 the previous one, wrapping: 1 → 0 → 6; 5 goes back to
        // piece 0, and FIRE then moves to piece 1.
        assertEquals(1, canvas.selected);
        press(Canvas.KEY_NUM7);
        press(Canvas.KEY_NUM7);
        assertEquals(6, canvas.selected);
        press(Canvas.KEY_NUM5);
        assertEquals(0, canvas.selected);
        press(canvas.getKeyCode(Canvas.FIRE));
        assertEquals(1, canvas.selected);
    }

    @Test
    public void releasedPieceSnapsToTheOutlineOrElseAPiece() throws Exception {
        newGame(0);
        int[] at = placing(0);
        int vx = canvas.puzzles[0][0] + at[1];
        int vy = canvas.puzzles[0][1] + at[2];
        int[] layout = APART.clone();
        // Piece 2 is put 5 and 7 units off the outline's first vertex; selecting it and then
        // leaving it with a third 9 snaps it onto the vertex, while piece 3, far from the outline,
        // snaps to a piece at (142, 78).
        layout[6] = vx + 5;
        layout[7] = vy + 7;
        layout[9] = 138;
        layout[10] = 75;
        load(0, layout, 0, 0);
        press(Canvas.KEY_NUM9);
        press(Canvas.KEY_NUM9);
        assertEquals(vx, pieces()[6]);
        assertEquals(vy, pieces()[7]);
        press(Canvas.KEY_NUM9);
        assertEquals(142, pieces()[9]);
        assertEquals(78, pieces()[10]);

        assertFalse(canvas.shapeIn[4]);
        assertTrue(canvas.points[4][0]);
        // The pixel near piece 4's corner is green only while colour is available.
        assertEquals(0x00ff00, paint((440 + 38) / 3, (20 + 19) / 3));
        canvas.setColourAvail(false);
        assertNotEquals(0x00ff00, paint((440 + 38) / 3, (20 + 19) / 3));
        // Colour is set back because later tests share this canvas.
        canvas.setColourAvail(true);
    }

    @Test
    public void solvedPuzzlePlaysTheTuneAndAKeyGoesToTheMenu() throws Exception {
        newGame(0);
        solve(0);
        assertTrue(canvas.victory);
        assertNull(canvas.timer);
        int plays = Sound.plays;
        // The tune plays when the solved puzzle is painted, so the counter is checked after paint.
        paint(0, 0);
        assertTrue(Sound.plays > plays);
        canvas.keyPressed(Canvas.KEY_NUM2);
        // A key after the win ends the game, so the menu no longer offers Resume.
        assertFalse(has(menu(), "Resume"));
    }

    @Test
    public void everyPuzzleIsSolvedByItsSolution() throws Exception {
        for (int diff = 0; diff < 30; diff++) {
            newGame(diff);
            solve(diff);
            assertTrue("puzzle " + (diff + 1), canvas.victory);
        }
        // The square in the rectangle's lower left corner, a vertex on the long lower edge
        int[] layout = solution(28);
        layout[6] = 0;
        layout[7] = 58;
        layout[8] = 0;
        int[] at = placing(28);
        load(28, layout, at[1], at[2]);
        assertTrue(canvas.shapeIn[2]);
    }

    @Test
    public void menuKeyOpensTheMenuAndResumeGoesBack() throws Exception {
        newGame(0);
        canvas.keyPressed(-7);
        assertTrue(has(menu(), "Save"));
        choose("Resume");
        assertSame(canvas, current());
    }

    @Test
    public void savedGameContinuesAfterTheGameIsStartedAgain() throws Exception {
        newGame(0);
        load(0, APART, 0, 0);
        press(Canvas.KEY_NUM4);
        int[] saved = pieces();
        canvas.keyPressed(-7);
        choose("Save");
        // The in-memory record store outlives the closed MIDlet, so the relaunched one offers
        // Continue.
        choose("Exit");
        relaunch();
        choose("Continue");
        assertSame(canvas, current());
        assertArrayEquals(saved, pieces());
        paint(0, 0);
    }

    @Test
    public void pausedGameShowsPausedUntilResume() throws Exception {
        newGame(0);
        load(0, APART, 0, 0);
        // Pausing and then starting again, as an interruption does, leaves the canvas paused with
        // its timer stopped, and the move key is ignored until Resume.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertTrue(canvas.paused);
        assertNull(canvas.timer);
        assertEquals(8, canvas.optDelta);
        press(Canvas.KEY_NUM4);
        assertEquals(40, pieces()[0]);
        canvas.keyPressed(-7);
        choose("Resume");
        assertFalse(canvas.paused);
        assertNotNull(canvas.timer);
    }

    @Test
    public void soundOffSilencesTheTuneAndTheBeep() throws Exception {
        newGame(0);
        canvas.keyPressed(-7);
        // The entry reads "Sound on" while sound is on, and choosing it turns sound off.
        choose("Sound on");
        assertFalse(canvas.getSound());
        try {
            choose("Resume");
            int[] layout = APART.clone();
            layout[9] = 60;
            layout[10] = 600;
            load(0, layout, 0, 0);
            int plays = Sound.plays;
            press(Canvas.KEY_NUM3);
            solve(0);
            paint(0, 0);
            assertEquals(plays, Sound.plays);
        } finally {
            // Sound is a static setting shared by every test, so it is switched back on even when
            // an assertion fails.
            BSCanvas.sound = true;
        }
    }

    @Test
    public void idleOptionsImageSlidesUpAndBackOnAKey() throws Exception {
        newGame(0);
        press(Canvas.KEY_NUM5);
        // After two idle seconds optDelta is below 8, then within ten more seconds it is back at
        // 8, and one key makes it fall again.
        Thread.sleep(2000);
        assertTrue(canvas.optDelta < 8);
        for (int i = 0; i < 100 && canvas.optDelta < 8; i++) {
            Thread.sleep(100);
        }
        assertEquals(8, canvas.optDelta);
        press(Canvas.KEY_NUM5);
        Thread.sleep(1000);
        assertTrue(canvas.optDelta < 8);
    }

    @Test
    public void exitClosesTheGame() throws Exception {
        if (current() == canvas) {
            canvas.keyPressed(-7);
        }
        choose("Exit");
        try {
            assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        } finally {
            // Run in finally so that later tests still have a MIDlet and canvas.
            relaunch();
        }
    }
}
