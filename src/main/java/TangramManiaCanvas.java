/*
 * Runs a tangram puzzle on a canvas. Seven pieces and a target outline are kept in world units and
 * drawn at one pixel per `scale` units. `startGame` or `loadGame` must run first, because they
 * build the puzzle, pick the scale and lay out the pieces; `paint` and the key handlers rely on
 * that state. Key presses go through `dealWith`, which rotates, selects or moves the selected
 * piece, and only moves it if the move hits no other piece. The `KeyTimer` task repeats a held
 * move with growing steps and slides the options strip. On key release the piece snaps to a nearby
 * vertex and is tested against the target; once all seven pieces lie inside, the game is won.
 */
import com.bsg.nokia.BSCanvas;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TangramManiaCanvas extends BSCanvas {

    /**
     * Integer point in world units. `add` and `subtract` return new instances, so vertices held by
     * one piece are never changed through another reference.
     */
    private class Coordinate {

        public int x;
        public int y;

        Coordinate() {
            x = 0;
            y = 0;
        }

        Coordinate(int xC, int yC) {
            x = xC;
            y = yC;
        }

        public Coordinate add(Coordinate c) {
            return new Coordinate(x + c.x, y + c.y);
        }

        public Coordinate subtract(Coordinate c) {
            return new Coordinate(x - c.x, y - c.y);
        }

        /**
         * Squared distance, so no square root is needed; `keyReleased` compares it with 256, which
         * means a distance under 16 units.
         */
        public int squareDist(Coordinate c) {
            return (c.x - x) * (c.x - x) + (c.y - y) * (c.y - y);
        }

        // <0 for this point right of the line through P1 and P2
        // =0 for this point on the line
        // >0 for this point left of the line
        public int isLeft(Coordinate p1, Coordinate p2) {
            return ((p2.x - p1.x) * (y - p1.y) - (x - p1.x) * (p2.y - p1.y));
        }

        // Winding number; with onEdge a point on an edge counts as inside, otherwise as outside
        public int inPoly(Coordinate[] poly, boolean onEdge) {
            int wn = 0;
            for (int i = 0; i < poly.length; i++) {
                // An upward edge adds one only when the point is strictly left of it, and a
                // downward edge subtracts one only when the point is strictly right of it, so each
                // crossing is counted once.
                if (poly[i].y <= y) {
                    if (poly[(i + 1) % poly.length].y > y) {
                        if (isLeft(poly[i], poly[(i + 1) % poly.length]) > 0) {
                            wn++;
                        }
                    }
                } else {
                    if (poly[(i + 1) % poly.length].y <= y) {
                        if (isLeft(poly[i], poly[(i + 1) % poly.length]) < 0) {
                            wn--;
                        }
                    }
                }
            }
            if (wn < 0) {
                wn *= -1;
            }
            if (onEdge) {
                if (wn == 0) {
                    for (int i = 0; i < poly.length; i++) {
                        int xp1 = poly[i].x;
                        int xp2 = poly[(i + 1) % poly.length].x;
                        int yp1 = poly[i].y;
                        int yp2 = poly[(i + 1) % poly.length].y;
                        // `u` is the dot product of (point - p1) and the edge direction, times
                        // 256, so `u / |edge|²` is the projection parameter in 1/256 steps. For
                        // example, edge (0,0)-(10,0) and point (5,0) give u = 12800 and a
                        // parameter of 128, and the projected x is 12800*10/100 = 1280 = 5*256, so
                        // the point counts as on the edge. A parameter from 0 to 256 covers the
                        // whole segment.
                        long u = ((x - xp1) * (xp2 - xp1) + (y - yp1) * (yp2 - yp1)) * 256L;
                        if (x * 256 == xp1 * 256 + u * (xp2 - xp1) / ((xp2 - xp1) * (xp2 - xp1) + (yp2 - yp1) * (yp2 - yp1)) && y * 256 == yp1 * 256 + u * (yp2 - yp1) / ((xp2 - xp1) * (xp2 - xp1) + (yp2 - yp1) * (yp2 - yp1)) && (u / ((xp2 - xp1) * (xp2 - xp1) + (yp2 - yp1) * (yp2 - yp1)) > -1) && (u / ((xp2 - xp1) * (xp2 - xp1) + (yp2 - yp1) * (yp2 - yp1)) < 257)) {
                            wn = 1;
                        }
                    }
                }
            } else {
                // In strict mode a point lying on any edge is reported as outside, whatever the
                // winding count gave.
                for (int i = 0; i < poly.length; i++) {
                    int xp1 = poly[i].x;
                    int xp2 = poly[(i + 1) % poly.length].x;
                    int yp1 = poly[i].y;
                    int yp2 = poly[(i + 1) % poly.length].y;
                    long u = ((x - xp1) * (xp2 - xp1) + (y - yp1) * (yp2 - yp1)) * 256L;
                    if (x * 256 == xp1 * 256 + u * (xp2 - xp1) / ((xp2 - xp1) * (xp2 - xp1) + (yp2 - yp1) * (yp2 - yp1)) && y * 256 == yp1 * 256 + u * (yp2 - yp1) / ((xp2 - xp1) * (xp2 - xp1) + (yp2 - yp1) * (yp2 - yp1)) && (u / ((xp2 - xp1) * (xp2 - xp1) + (yp2 - yp1) * (yp2 - yp1)) > -1) && (u / ((xp2 - xp1) * (xp2 - xp1) + (yp2 - yp1) * (yp2 - yp1)) < 257)) {
                        wn = 0;
                    }
                }
            }
            return wn;
        }
    }

    Shape generator = new Shape();
    /**
     * Current vertices of each piece in world units; drawing divides every coordinate by `scale`.
     */
    Coordinate[][] shape = new Coordinate[7][];
    /**
     * Truncated vertex average of each piece. It is moved together with the piece and used by both
     * the overlap test and the containment test.
     */
    Coordinate[] centres = new Coordinate[7];
    /**
     * Vertices of the puzzle outline, already shifted so that the outline sits centred in the
     * scaled screen area.
     */
    Coordinate[] target;
    Image options;
    Image back = null;
    /**
     * Played through `BSCanvas.playSound` from `paint` whenever `victory` is set.
     */
    Sound wonMelody = new Sound(new byte[]{
        (byte) 0x02, (byte) 0x4a, (byte) 0x3a, (byte) 0x51, (byte) 0xd1, (byte) 0x95, (byte) 0xcd, (byte) 0xd0, (byte) 0x04, (byte) 0x00, (byte) 0x1b, (byte) 0x18, (byte) 0x46, (byte) 0x04, (byte) 0xe0, (byte) 0x56,
        (byte) 0x05, (byte) 0xa0, (byte) 0x62, (byte) 0x00, (byte) 0x00}, 1);
    Timer timer = null;

    /**
     * One entry per piece index, passed to `fillTriangle` as that piece's fill colour.
     */
    int[] colours = new int[]{0x7f3f00, 0x7f00, 0x7f, 0x7f7f00, 0x7f007f, 0x7f7f, 0x7f7f7f};
    /**
     * Rotation of each piece in eighth turns, kept in the range 0 to 7 by `dealWith`.
     */
    int[] angles = new int[7];
    /**
     * Filled by the constructor with 30 flattened x,y lists, one for each puzzle.
     */
    int[][] puzzles = new int[30][];

    private class Shape {

        /**
         * Every template's bounding box starts at (0,0), so `origin` becomes the top-left corner
         * of the piece's bounding box. `saveGame` and rotation depend on this.
         */
        public Coordinate[] generate(int i, int angle, Coordinate origin) {
            Coordinate[] shape = shape(i, angle);
            if (shape == null) {
                return null;
            }
            for (int j = 0; j < shape.length; j++) {
                shape[j] = shape[j].add(origin);
            }
            return shape;
        }

        /**
         * Reads consecutive pairs as x,y; a trailing odd value is ignored because the count is
         * halved.
         */
        public Coordinate[] generate(int[] coordinates) {
            Coordinate[] target = new Coordinate[coordinates.length / 2];
            for (int i = 0; i < coordinates.length / 2; i++) {
                target[i] = new Coordinate(coordinates[i * 2], coordinates[i * 2 + 1]);
            }
            return target;
        }

        /**
         * Templates for each piece and angle. 58 and 82 are the straight and diagonal forms of the
         * same edge (58·√2 ≈ 82). Piece 6 reuses piece 3 turned two eighths, and piece 1 reuses
         * piece 0 turned four eighths. The square repeats every two steps and the parallelogram
         * every four. Any other piece index, or an angle outside 0 to 7 for the triangles, gives
         * null.
         */
        public Coordinate[] shape(int i, int a) {
            switch (i) {
                case 6: // Small triangle
                    return shape(3, (a + 2) % 8);
                case 5: // Parallelogram
                    switch (a % 4) {
                        case 0:
                            return new Coordinate[]{
                                        new Coordinate(0, 0), new Coordinate(58, 58), new Coordinate(58, 116), new Coordinate(0, 58)};
                        case 1:
                            return new Coordinate[]{
                                        new Coordinate(41, 0), new Coordinate(41, 82), new Coordinate(0, 123), new Coordinate(0, 41)};
                        case 2:
                            return new Coordinate[]{
                                        new Coordinate(58, 0), new Coordinate(116, 0), new Coordinate(58, 58), new Coordinate(0, 58)};
                        case 3:
                            return new Coordinate[]{
                                        new Coordinate(0, 0), new Coordinate(82, 0), new Coordinate(123, 41), new Coordinate(41, 41)};
                    }
                    break;
                case 4: // Medium triangle
                    switch (a) {
                        case 0:
                            return new Coordinate[]{
                                        new Coordinate(58, 0), new Coordinate(116, 58), new Coordinate(0, 58)};
                        case 1:
                            return new Coordinate[]{
                                        new Coordinate(0, 0), new Coordinate(82, 0), new Coordinate(82, 82)};
                        case 2:
                            return new Coordinate[]{
                                        new Coordinate(0, 0), new Coordinate(58, 58), new Coordinate(0, 116)};
                        case 3:
                            return new Coordinate[]{
                                        new Coordinate(82, 0), new Coordinate(82, 82), new Coordinate(0, 82)};
                        case 4:
                            return new Coordinate[]{
                                        new Coordinate(0, 0), new Coordinate(116, 0), new Coordinate(58, 58)};
                        case 5:
                            return new Coordinate[]{
                                        new Coordinate(0, 0), new Coordinate(82, 82), new Coordinate(0, 82)};
                        case 6:
                            return new Coordinate[]{
                                        new Coordinate(58, 0), new Coordinate(58, 116), new Coordinate(0, 58)};
                        case 7:
                            return new Coordinate[]{
                                        new Coordinate(0, 0), new Coordinate(82, 0), new Coordinate(0, 82)};
                    }
                    break;
                case 3: // Small triangle
                    switch (a) {
                        case 0:
                            return new Coordinate[]{
                                        new Coordinate(0, 0), new Coordinate(58, 0), new Coordinate(0, 58)};
                        case 1:
                            return new Coordinate[]{
                                        new Coordinate(41, 0), new Coordinate(82, 41), new Coordinate(0, 41)};
                        case 2:
                            return new Coordinate[]{
                                        new Coordinate(0, 0), new Coordinate(58, 0), new Coordinate(58, 58)};
                        case 3:
                            return new Coordinate[]{
                                        new Coordinate(0, 0), new Coordinate(41, 41), new Coordinate(0, 82)};
                        case 4:
                            return new Coordinate[]{
                                        new Coordinate(58, 0), new Coordinate(58, 58), new Coordinate(0, 58)};
                        case 5:
                            return new Coordinate[]{
                                        new Coordinate(0, 0), new Coordinate(82, 0), new Coordinate(41, 41)};
                        case 6:
                            return new Coordinate[]{
                                        new Coordinate(0, 0), new Coordinate(58, 58), new Coordinate(0, 58)};
                        case 7:
                            return new Coordinate[]{
                                        new Coordinate(41, 0), new Coordinate(41, 82), new Coordinate(0, 41)};
                    }
                    break;
                case 2: // Square
                    switch (a % 2) {
                        case 0:
                            return new Coordinate[]{
                                        new Coordinate(0, 0), new Coordinate(58, 0), new Coordinate(58, 58), new Coordinate(0, 58)};
                        case 1:
                            return new Coordinate[]{
                                        new Coordinate(41, 0), new Coordinate(82, 41), new Coordinate(41, 82), new Coordinate(0, 41)};
                    }
                    break;
                case 1: // Large triangle
                    return shape(0, (a + 4) % 8);
                case 0: // Large triangle
                    switch (a) {
                        case 0:
                            return new Coordinate[]{
                                        new Coordinate(0, 0), new Coordinate(116, 0), new Coordinate(116, 116)};
                        case 1:
                            return new Coordinate[]{
                                        new Coordinate(0, 0), new Coordinate(82, 82), new Coordinate(0, 164)};
                        case 2:
                            return new Coordinate[]{
                                        new Coordinate(116, 0), new Coordinate(116, 116), new Coordinate(0, 116)};
                        case 3:
                            return new Coordinate[]{
                                        new Coordinate(0, 0), new Coordinate(164, 0), new Coordinate(82, 82)};
                        case 4:
                            return new Coordinate[]{
                                        new Coordinate(0, 0), new Coordinate(116, 116), new Coordinate(0, 116)};
                        case 5:
                            return new Coordinate[]{
                                        new Coordinate(82, 0), new Coordinate(82, 164), new Coordinate(0, 82)};
                        case 6:
                            return new Coordinate[]{
                                        new Coordinate(0, 0), new Coordinate(116, 0), new Coordinate(0, 116)};
                        case 7:
                            return new Coordinate[]{
                                        new Coordinate(82, 0), new Coordinate(164, 82), new Coordinate(0, 82)};
                    }
            }
            return null;
        }

        /**
         * Integer average of the vertices, truncated. For example, (0,0), (58,0) and (0,58) give
         * (19,19).
         */
        public Coordinate centre(Coordinate[] shape) {
            Coordinate c = new Coordinate();
            for (int i = 0; i < shape.length; i++) {
                c = c.add(shape[i]);
            }
            return new Coordinate(c.x / shape.length, c.y / shape.length);
        }

        /**
         * `i` indexes the 30-entry puzzle table, so it must be 0 to 29.
         */
        public int[] puzzle(int i) {
            return puzzles[i];
        }
    }

    /**
     * Index of the piece that keys act on, 0 to 6.
     */
    int selected = 0;
    /**
     * Number of pixels of the options image shown above the bottom edge; the timer keeps it
     * between 1 and 8.
     */
    int optDelta = 1;
    /**
     * Timer ticks (100 ms each) without a held key before the options strip starts to rise.
     */
    int idleWait = 30;
    /**
     * Key code repeated by the timer; 0 means no repeat.
     */
    int currentKey = 0;
    /**
     * Step size in world units for each move; the timer makes it larger while a key is held.
     */
    int factor = 1;
    /**
     * World units per screen pixel.
     */
    int scale = 4;
    /**
     * Puzzle index, written first in saved data.
     */
    int diff = 0;

    /**
     * Per-vertex flags set by `keyReleased` for vertices outside the target and drawn as blue
     * dots. Rows 2 and 5 are widened to four entries for the four-vertex pieces.
     */
    boolean points[][] = new boolean[7][3];
    /**
     * True for each piece that `keyReleased` found fully inside the target.
     */
    boolean shapeIn[] = new boolean[7];

    /**
     * When set, the next timer tick only clears it, which delays auto-repeat after a fresh key
     * press.
     */
    boolean slowDown = true;
    boolean victory = false;
    /**
     * Turns the green centre markers on or off.
     */
    boolean colour = true;

    /**
     * Reads the puzzle resource: for each of the 30 puzzles, a byte holding the vertex count n,
     * then 2n ints. Any exception is swallowed, which leaves the remaining entries null.
     */
    public TangramManiaCanvas() {
        try {
            options = Image.createImage("/options.png");
            InputStream is = getClass().getResourceAsStream("/puzzles");
            DataInputStream dis = new DataInputStream(is);
            for (int i = 0; i < 30; i++) {
                puzzles[i] = new int[dis.readByte() * 2];
                for (int j = 0; j < puzzles[i].length; j++) {
                    puzzles[i][j] = dis.readInt();
                }
            }
            dis.close();
        } catch (Exception e) {
        }
        // The square (2) and the parallelogram (5) have four vertices, so their flag rows need
        // four slots.
        points[5] = new boolean[4];
        points[2] = new boolean[4];
    }

    public void setColourAvail(boolean colour) {
        this.colour = colour;
    }

    /**
     * When not paused, this replaces any running timer with a fresh 100 ms `KeyTimer`. When
     * paused, it shows the whole options strip and restarts the idle countdown.
     */
    @Override
    public void showNotify() {
        if (!paused) {
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timer.schedule(new KeyTimer(), 0, 100);
        } else {
            optDelta = 8;
            idleWait = 30;
        }
    }

    @Override
    public void hideNotify() {
        // Stops auto-repeat and the options animation while the canvas is hidden.
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    /**
     * Reads the layout written by `saveGame`: a difficulty byte, then seven pieces, each as ints
     * for the top-left x and y and a byte for the angle. It resets all per-piece state before
     * reading.
     */
    @Override
    public void loadGame(byte[] gameData, Gauge g) throws Exception {
        shape = new Coordinate[7][];
        centres = new Coordinate[7];
        shapeIn = new boolean[7];
        angles = new int[7];
        points[5] = new boolean[4];
        points[2] = new boolean[4];
        if (back == null) {
            back = Image.createImage("/back.png");
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(gameData);
        DataInputStream is = new DataInputStream(bais);
        diff = is.readByte();
        target = generator.generate(generator.puzzle(diff));
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < target.length; i++) {
            if (target[i].x > maxX) {
                maxX = target[i].x;
            }
            if (target[i].y > maxY) {
                maxY = target[i].y;
            }
        }
        // Chooses the larger of the two integer ratios between outline size and screen size, then
        // adds 2. For example, with a 128x128 screen, maxX 600 and maxY 450, the ratios are 4 and
        // 3, so the scale is 6.
        scale = maxX / getWidth();
        if ((maxY / getHeight()) > scale) {
            scale = maxY / getHeight();
        }
        scale += 2;
        // Offsets the outline so its extent sits in the middle of the screen's world area. With
        // the numbers above, x shifts by (768 - 600) / 2 = 84.
        Coordinate centring = new Coordinate((getWidth() * scale - maxX) / 2, (getHeight() * scale - maxY) / 2);
        for (int i = 0; i < target.length; i++) {
            target[i] = target[i].add(centring);
        }
        Coordinate[] origins = new Coordinate[7];
        for (int i = 0; i < 7; i++) {
            // Saved origins are already in the centred world frame, so pieces are rebuilt directly
            // at those corners.
            origins[i] = new Coordinate(is.readInt(), is.readInt());
            angles[i] = is.readByte();
            shape[i] = generator.generate(i, angles[i], origins[i]);
            centres[i] = generator.centre(shape[i]);
        }

        optDelta = 1;
        idleWait = 30;
        currentKey = 0;
        factor = 1;
        selected = 0;
        // Runs `keyReleased` once for each piece so that `points` and `shapeIn` are filled. Code
        // 666 skips the snap move, and `selected` must go through every index because
        // `keyReleased` only looks at the selected piece.
        while (selected < 7) {
            keyReleased(666);
            selected++;
        }
        // The pass may set `victory`; it is cleared here, and the selection is reset to the first
        // piece.
        selected = 0;
        victory = false;
    }

    @Override
    public byte[] saveGame(Gauge g) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeByte(diff);
            for (int i = 0; i < 7; i++) {
                int minX = shape[i][0].x;
                for (int j = 1; j < shape[i].length; j++) {
                    if (shape[i][j].x < minX) {
                        minX = shape[i][j].x;
                    }
                }
                int minY = shape[i][0].y;
                for (int j = 1; j < shape[i].length; j++) {
                    if (shape[i][j].y < minY) {
                        minY = shape[i][j].y;
                    }
                }
                dos.writeInt(minX);
                dos.writeInt(minY);
                dos.writeByte(angles[i]);
            }
        } catch (Exception e) {
        }
        return baos.toByteArray();
    }

    @Override
    public void nextLevel(Gauge g) {
    }

    /**
     * Builds a fresh game for puzzle `diff` using the same scale rule as `loadGame`, lays the
     * pieces out at fixed positions, evaluates them, then asks the listener to show the canvas.
     */
    @Override
    public void startGame(int diff, Gauge gauge) {
        shape = new Coordinate[7][];
        centres = new Coordinate[7];
        shapeIn = new boolean[7];
        if (back == null) {
            try {
                back = Image.createImage("/back.png");
            } catch (Exception e) {
            }
        }
        angles = new int[7];
        this.diff = diff;
        selected = 0;
        currentKey = 0;
        factor = 1;
        slowDown = true;
        scale = 4;
        points[5] = new boolean[4];
        points[2] = new boolean[4];
        target = generator.generate(generator.puzzle(diff));
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < target.length; i++) {
            if (target[i].x > maxX) {
                maxX = target[i].x;
            }
            if (target[i].y > maxY) {
                maxY = target[i].y;
            }
        }
        scale = maxX / getWidth();
        if ((maxY / getHeight()) > scale) {
            scale = maxY / getHeight();
        }
        scale += 2;
        // At angle 0, pieces 2 to 6 tile a 116-unit square at the top-left, and the two large
        // triangles form a second one against the right edge.
        Coordinate[] origins = {new Coordinate((getWidth() - 1) * scale - 116, 0),
            new Coordinate((getWidth() - 1) * scale - 116, 0),
            new Coordinate(0, 0),
            new Coordinate(0, 58),
            new Coordinate(0, 58),
            new Coordinate(58, 0),
            new Coordinate(58, 0),};
        for (int i = 0; i < shape.length; i++) {
            shape[i] = generator.generate(i, 0, origins[i]);
            shapeIn[i] = false;
            centres[i] = generator.centre(shape[i]);
        }
        // The outline is centred after the pieces are placed; the pieces keep their fixed start
        // positions.
        Coordinate centring = new Coordinate((getWidth() * scale - maxX) / 2, (getHeight() * scale - maxY) / 2);
        for (int i = 0; i < target.length; i++) {
            target[i] = target[i].add(centring);
        }
        gauge.setValue(100);
        selected = 0;
        // Same evaluation pass as in `loadGame`; code 666 prevents any snapping of the start
        // layout.
        while (selected < 7) {
            keyReleased(666);
            selected++;
        }
        selected = 0;
        victory = false;
        commandListener.commandAction(BSCanvas.DISPLAY_CANVAS, this);
    }

    /**
     * Draws, in order: background, dotted target outline, filled pieces with black outlines, the
     * red highlight, blue dots for vertices outside the target, green centres of unfinished
     * pieces, the options strip, the pause text and the victory text. Later layers cover earlier
     * ones.
     */
    public synchronized void paint(Graphics g) {
        g.drawImage(back, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        g.setStrokeStyle(Graphics.DOTTED);
        for (int i = 0; i < target.length; i++) {
            g.drawLine(target[i].x / scale, target[i].y / scale, target[(i + 1) % target.length].x / scale, target[(i + 1) % target.length].y / scale);
        }
        g.setStrokeStyle(Graphics.SOLID);
        g.setColor(0, 0, 0);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        for (int i = 0; i < shape.length; i++) {
            // A four-vertex piece is filled as two triangles split along the diagonal from vertex
            // 0 to vertex 2.
            dg.fillTriangle(shape[i][0].x / scale, shape[i][0].y / scale, shape[i][1].x / scale, shape[i][1].y / scale, shape[i][2].x / scale, shape[i][2].y / scale, colours[i]);
            if (shape[i].length == 4) {
                dg.fillTriangle(shape[i][0].x / scale, shape[i][0].y / scale, shape[i][3].x / scale, shape[i][3].y / scale, shape[i][2].x / scale, shape[i][2].y / scale, colours[i]);
            }
            // The selected piece gets no black outline unless the game is won, because it is
            // outlined in red below.
            if ((i != selected) || (victory)) {
                for (int j = 0; j < shape[i].length; j++) {
                    g.drawLine(shape[i][j].x / scale, shape[i][j].y / scale, shape[i][(j + 1) % shape[i].length].x / scale, shape[i][(j + 1) % shape[i].length].y / scale);
                }
            }
        }

        if (!victory) {
            g.setColor(0xff, 0, 0);
            for (int i = 0; i < shape[selected].length; i++) {
                g.drawLine(shape[selected][i].x / scale, shape[selected][i].y / scale, shape[selected][(i + 1) % shape[selected].length].x / scale, shape[selected][(i + 1) % shape[selected].length].y / scale);
                // Spokes from each vertex to the centre mark the selected piece besides its red
                // outline.
                g.drawLine(shape[selected][i].x / scale, shape[selected][i].y / scale, centres[selected].x / scale, centres[selected].y / scale);
            }
        }

        g.setColor(0, 0, 0xff);
        for (int i = 0; i < shape.length; i++) {
            for (int j = 0; j < shape[i].length; j++) {
                if (points[i][j]) {
                    g.fillRect(shape[i][j].x / scale - 1, shape[i][j].y / scale - 1, 3, 3);
                }
            }
        }
        if (colour) {
            g.setColor(0, 0xff, 0);
            for (int i = 0; i < centres.length; i++) {
                if (!shapeIn[i]) {
                    g.fillRect(centres[i].x / scale - 1, centres[i].y / scale - 1, 3, 3);
                }
            }
        }

        // Only the top `optDelta` pixels of the options image appear above the bottom edge.
        g.drawImage(options, getWidth() - options.getWidth(), getHeight() - optDelta, Graphics.TOP | Graphics.LEFT);
        if (paused) {
            g.setColor(0);
            g.setFont(getFont(langA[1]));
            g.drawString(langT[1], (getWidth() - options.getWidth()) / 2, getHeight() - 13, Graphics.TOP | Graphics.HCENTER);
        }

        if (victory) {
            BSCanvas.playSound(wonMelody);
            drawText(g, new String[]{langT[2], langT[3]}, getFont(langA[2]), true, getWidth() / 2, 2);
            drawText(g, new String[]{langT[4], langT[5]}, getFont(langA[4]), true, getWidth() / 2, getHeight() * 2 / 3 - 1);
        }
    }

    /**
     * Uses the same font for every line.
     */
    private void drawText(Graphics g, String[] text, Font textFont, boolean border, int x, int y) {
        Font[] f = new Font[text.length];
        for (int i = 0; i < f.length; i++) {
            f[i] = textFont;
        }
        drawText(g, text, f, border, x, y);
    }

    /**
     * Measures the non-empty lines (widest width and total height), clears a white box behind
     * them, then draws them centred on `x` from `y` downwards. Empty strings take no space.
     */
    private void drawText(Graphics g, String[] text, Font[] textFont, boolean border, int x, int y) {
        int width = 0;
        int line = 0;
        int h = 0;
        for (int i = 0; i < text.length; i++) {
            if (!text[i].equals("")) {
                width = Math.max(textFont[i].stringWidth(text[i]), width);
                h += textFont[i].getHeight();
            }
        }
        g.setColor(0xffffff);
        g.fillRect(x - width / 2 - 2, y - 2, width + 2, h + 2);
        g.setColor(0);
        for (int i = 0; i < text.length; i++) {
            if (!text[i].equals("")) {
                g.setFont(textFont[i]);
                g.drawString(text[i], x, y + line, Graphics.HCENTER | Graphics.TOP);
                line += textFont[i].getHeight();
            }
        }
        if (border) {
            g.drawRect(x - width / 2 - 2, y - 2, width + 2, h + 2);
        }
    }

    /**
     * Stops auto-repeat, then snaps the selected piece and decides whether it now lies inside the
     * target. When all seven pieces are inside, it declares victory.
     */
    public synchronized void keyReleased(int keyCode) {
        currentKey = 0;
        factor = 1;
        // Squared-distance threshold: a vertex within 16 world units of another vertex pulls the
        // piece onto it.
        final int snap = 256;
        boolean foundPull = false;
        Coordinate pull = null;
        for (int i = 0; (i < shape[selected].length) && (!foundPull); i++) {
            for (int j = 0; (j < target.length) && (!foundPull); j++) {
                // Target vertices are tried first, and the first close pair found wins.
                if ((shape[selected][i].squareDist(target[j]) < snap)) {
                    foundPull = true;
                    pull = target[j].subtract(shape[selected][i]);
                }
            }
        }
        if (!foundPull) {
            for (int i = 0; (i < shape[selected].length) && (!foundPull); i++) {
                for (int j = 0; (j < shape.length) && (!foundPull); j++) {
                    if (j == selected) {
                        continue;
                    }
                    // This inner loop does not stop on a match, so within one piece the last close
                    // vertex sets the pull.
                    for (int k = 0; k < shape[j].length; k++) {
                        if ((shape[selected][i].squareDist(shape[j][k]) < snap)) {
                            foundPull = true;
                            pull = shape[j][k].subtract(shape[selected][i]);
                        }
                    }
                }
            }
        }

        if (foundPull) {
            // Code 666 marks an evaluation-only call; any other key moves the piece by `pull`,
            // still subject to the overlap checks in `dealWith`.
            if (keyCode != 666) {
                dealWith(0, false, pull);
            }
        }
        boolean pCol = false;
        for (int i = 0; i < shape[selected].length; i++) {
            // A vertex counts as inside when it is within or on the outline; otherwise it is
            // flagged for a blue dot.
            int c1 = shape[selected][i].inPoly(target, true);
            if (c1 != 1) {
                pCol = true;
            }
            points[selected][i] = (c1 != 1);
        }
        if (!pCol) {
            // The centre must be strictly inside, so a piece lying along the outer edge is still
            // rejected.
            pCol = centres[selected].inPoly(target, false) != 1;
        }
        if (!pCol) {
            for (int i = 0; (i < target.length) && (!pCol); i++) {
                // A target vertex strictly inside the piece means the piece sticks out past a
                // corner of the outline.
                pCol = target[i].inPoly(shape[selected], false) == 1;
            }
        }
        if (!pCol) {
            for (int i = 0; (i < shape[selected].length) && (!pCol); i++) {
                for (int j = 0; (j < target.length) && (!pCol); j++) {
                    // Any proper crossing between a piece edge and an outline edge also means the
                    // piece is not fully inside.
                    pCol = lineCrosses(shape[selected][i], shape[selected][(i + 1) % shape[selected].length], target[j], target[(j + 1) % target.length]);
                }
            }
        }
        shapeIn[selected] = !pCol;

        boolean in = true;
        for (int i = 0; (i < 7) && in; i++) {
            in &= shapeIn[i];
        }
        if (in) {
            victory = true;
            // Stopping the timer ends auto-repeat and the options animation once the puzzle is
            // won.
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        }
        repaint();
    }

    /**
     * Key code -7 hands control to the menu through the listener. Other keys act only when not
     * paused. After victory, any key ends the game.
     */
    public synchronized void keyPressed(int keyCode) {
        if (!victory) {
            if (keyCode == -7) {
                commandListener.commandAction(DISPLAY_MENU, this);
            } else {
                if (!paused) {
                    idleWait = 30;
                    dealWith(keyCode, false, null);
                    repaint();
                }
            }
        } else {
            commandListener.commandAction(GAME_ENDED, this);
        }
    }

    /**
     * Applies one key: rotate (1 and 3), cycle selection (7, 9 and fire) or move. A non-null
     * `pull` replaces the move vector. The change is kept only if the moved piece neither crosses
     * another piece's edges nor puts its centre on or inside another piece.
     */
    public void dealWith(int keyCode, boolean fromTimer, Coordinate pull) {
        if (!fromTimer) {
            slowDown = true;
        }
        // Only the four direction cases set `currentKey` again, so any other key stops the timer's
        // auto-repeat.
        currentKey = 0;
        int key = 0;
        if (keyCode != 0) {
            key = getGameAction(keyCode);
        }
        int dx = 0;
        int dy = 0;
        boolean rotate = false;
        int oldA = angles[selected];
        if (keyCode == Canvas.KEY_NUM1) {
            angles[selected]--;
            rotate = true;
        } else if (keyCode == Canvas.KEY_NUM3) {
            angles[selected]++;
            rotate = true;
        } else if (keyCode == Canvas.KEY_NUM7) {
            // Java's `%` keeps the sign, so -1 % 7 is -1; adding 7 turns it into 6.
            selected--;
            selected %= 7;
            if (selected < 0) {
                selected += 7;
            }
        } else if (keyCode == Canvas.KEY_NUM9) {
            selected++;
            selected %= 7;
        } else {
            // Number keys 2, 4, 5, 6 and 8 override whatever `getGameAction` returned for them.
            switch (keyCode) {
                case Canvas.KEY_NUM2:
                    key = Canvas.UP;
                    break;
                case Canvas.KEY_NUM4:
                    key = Canvas.LEFT;
                    break;
                case Canvas.KEY_NUM5:
                    key = Canvas.FIRE;
                    break;
                case Canvas.KEY_NUM6:
                    key = Canvas.RIGHT;
                    break;
                case Canvas.KEY_NUM8:
                    key = Canvas.DOWN;
                    break;
            }
            switch (key) {
                case Canvas.FIRE: // Next piece
                    selected++;
                    selected %= shape.length;
                    break;
                case Canvas.UP:
                    dy -= factor;
                    currentKey = keyCode;
                    break;
                case Canvas.LEFT:
                    dx -= factor;
                    currentKey = keyCode;
                    break;
                case Canvas.RIGHT:
                    dx += factor;
                    currentKey = keyCode;
                    break;
                case Canvas.DOWN:
                    dy += factor;
                    currentKey = keyCode;
                    break;
            }
        }
        Coordinate[] oldShape = null;
        Coordinate oldCentre = null;
        if (rotate) {
            // The rotated piece keeps the top-left corner of its old bounding box, because
            // `generate` places the new template's box at that corner. The old vertices and centre
            // are kept so a blocked rotation can be undone.
            int smallestY = 4000;
            int smallestX = 4000;
            oldShape = shape[selected];
            oldCentre = centres[selected];
            for (int i = 0; i < shape[selected].length; i++) {
                if (shape[selected][i].x < smallestX) {
                    smallestX = shape[selected][i].x;
                }
                if (shape[selected][i].y < smallestY) {
                    smallestY = shape[selected][i].y;
                }
            }
            // Brings an angle stepped out of range back to 0 to 7; for example, -1 becomes 7 and 8
            // becomes 0.
            while (angles[selected] < 0) {
                angles[selected] += 8;
            }
            angles[selected] %= 8;
            shape[selected] = generator.generate(selected, angles[selected], new Coordinate(smallestX, smallestY));
            centres[selected] = generator.centre(shape[selected]);
        }

        boolean ok = true;
        Coordinate dist;
        if (pull == null) {
            dist = new Coordinate(dx, dy);
        } else {
            dist = pull;
        }
        int smallX = 4000;
        int smallY = 4000;
        int bigX = -4000;
        int bigY = -4000;
        for (int i = 0; i < shape[selected].length; i++) {
            if (shape[selected][i].x < smallX) {
                smallX = shape[selected][i].x;
            }
            if (shape[selected][i].y < smallY) {
                smallY = shape[selected][i].y;
            }
            if (shape[selected][i].x > bigX) {
                bigX = shape[selected][i].x;
            }
            if (shape[selected][i].y > bigY) {
                bigY = shape[selected][i].y;
            }
        }

        // Wrap-around: a piece entirely off one side that keeps moving outward jumps to just
        // beyond the opposite side. For example, at width 128 and scale 6, moving right with
        // smallX above 762 gives dist.x = -bigX, which puts the piece's right edge at x = 0.
        if ((bigX < 0) && (dist.x < 0)) {
            dist.x = getWidth() * scale - smallX;
        }
        if ((bigY < 0) && (dist.y < 0)) {
            dist.y = getHeight() * scale - smallY;
        }
        if ((smallX > (getWidth() - 1) * scale) && (dist.x > 0)) {
            dist.x = -bigX;
        }
        if ((smallY > (getHeight() - 1) * scale) && (dist.y > 0)) {
            dist.y = -bigY;
        }

        // Every edge of each other piece is tested against every moved edge of the selected piece.
        for (int i = 0; (i < shape.length) && ok; i++) {
            if (i == selected) {
                continue;
            }
            for (int j = 0; (j < shape[i].length) && ok; j++) {
                for (int k = 0; (k < shape[selected].length) && ok; k++) {
                    if (ok) {
                        ok &= !lineCrosses(shape[i][j], shape[i][(j + 1) % shape[i].length], shape[selected][k].add(dist), shape[selected][(k + 1) % shape[selected].length].add(dist));
                    }
                }
            }
        }
        if (ok) {
            for (int i = 0; (i < shape.length) && ok; i++) {
                if (i == selected) {
                    continue;
                }
                // The moved centre must not be inside or on another piece.
                ok = ok && (centres[selected].add(dist).inPoly(shape[i], true) == 0);
            }
        }

        // Each vertex is replaced by a new point, so any saved references to the old vertices are
        // unaffected.
        if (ok) {

            for (int i = 0; i < shape[selected].length; i++) {
                shape[selected][i] = shape[selected][i].add(dist);
            }
            centres[selected] = centres[selected].add(dist);
        } else {
            // A blocked step sets the size to 0, so held-key repeat starts again from small steps.
            // A blocked rotation beeps if sound is on, vibrates and puts back the old vertices,
            // centre and angle.
            factor = 0;
            if (rotate) {
                if (this.getSound()) {
                    try {
                        Sound s = new Sound(1000, 100);
                        s.init(1000, 100);
                        s.play(1);
                    } catch (Exception e) {
                    }
                }
                vibrate(1, 100);
                shape[selected] = oldShape;
                centres[selected] = oldCentre;
                angles[selected] = oldA;
            }
        }
    }

    /**
     * Intersects p1-p2 with v1-v2 in 1/256 fixed point. Parallel segments never count, and the
     * result is true only for a crossing strictly away from both start points and before both end
     * points.
     */
    private boolean lineCrosses(Coordinate p1, Coordinate p2, Coordinate v1, Coordinate v2) {
        final int MULTIPLIER = 256;
        final int dx = p2.x - p1.x;
        final int dy = p2.y - p1.y;
        final int da = v2.x - v1.x;
        final int db = v2.y - v1.y;

        // Zero when the two segments are parallel
        final int s = (dx * db) - (dy * da);
        if (s != 0) {
            // `nT / s` is the position along p1-p2 and `nS / s` the position along v1-v2, both in
            // 1/256 steps. For example, two segments crossing at their midpoints give 128 for
            // each.
            final int nS = (((dx * (p1.y - v1.y)) - (dy * (p1.x - v1.x))) * MULTIPLIER);
            final int nT = (((da * (p1.y - v1.y)) - (db * (p1.x - v1.x))) * MULTIPLIER);

            final int nS2 = nS / s;
            final int nT2 = nT / s;

            final boolean middle = ((nS2 < MULTIPLIER) && (nS2 > -1) && (nT2 < MULTIPLIER) && (nT2 > -1));
            // A zero numerator means the crossing lies exactly at a segment's start point, which
            // does not count, so pieces can share vertices.
            final boolean notZero = ((nS != 0) && (nT != 0));
            return middle && notZero;
        }
        return false;
    }

    /**
     * Fires every 100 ms. It repeats a held move with growing steps, or it counts idle ticks and
     * slides the options strip.
     */
    private class KeyTimer extends TimerTask {

        public void run() {
            // Locks the canvas so that this tick and key handling never change pieces at the same
            // time.
            synchronized (TangramManiaCanvas.this) {
                if (currentKey != 0) {
                    if (!slowDown) {
                        // Each repeat adds 2 to the step, so a fresh hold moves 3, 5, 7 and so on
                        // units, capped at 20.
                        factor += 2;
                        if (factor > 20) {
                            factor = 20;
                        }
                        if (optDelta > 1) {
                            optDelta--;
                        }
                        dealWith(currentKey, true, null);
                        repaint();
                    } else {
                        slowDown = false;
                    }
                    idleWait = 30;
                } else {
                    // The strip sinks towards 1 pixel during the 30 idle ticks, then rises to 8.
                    // Painting happens only when the offset actually changed.
                    int oT = optDelta;
                    if (idleWait > 0) {
                        idleWait--;
                        if (optDelta > 1) {
                            optDelta--;
                        }
                    } else {
                        if (optDelta < 8) {
                            optDelta++;
                        }
                    }
                    if (oT != optDelta) {
                        repaint();
                    }
                }
            }
        }
    }
}
