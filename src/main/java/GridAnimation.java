/*
 * Plays a sequence of cells from a sprite sheet laid out as a grid. setCell turns a cell number
 * into a pixel offset, advance moves through the sequence in 1/1024-entry steps and selects the
 * matching cell, and draw shows that one cell through a clip. Cells count left to right, then top
 * to bottom.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GridAnimation {
    private Image image;
    /**
     * The whole image's width; with frameHeight it fixes the number of columns and rows.
     */
    private int frameWidth;
    private int frameHeight;
    public int x;
    public int y;
    public int cellWidth;
    public int cellHeight;
    private int[] sequence;
    private int speed;
    private int sequenceLength;
    private int sequencePosition;
    private int columns;
    private int rows;
    private int offsetX;
    private int offsetY;
    private boolean loop;
    public boolean finished;

    public GridAnimation(Image image, int cellWidth, int cellHeight) {
        this.x = 0;
        this.y = 0;
        this.image = image;
        this.frameWidth = image.getWidth();
        this.frameHeight = image.getHeight();
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.sequence = null;
        this.loop = false;
        // Starts finished with no sequence, so advance does nothing until play.
        this.finished = true;
        this.columns = this.frameWidth / this.cellWidth;
        this.rows = this.frameHeight / cellHeight;
        this.setCell(0);
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void play(int[] sequence, int speed, boolean loop) {
        this.loop = loop;
        this.finished = false;
        this.sequence = sequence;
        this.speed = speed;
        // positions are kept in 1/1024 steps of a sequence entry
        this.sequenceLength = sequence.length << 10;
        this.sequencePosition = 0;
        // Shows the first entry at once; an empty sequence throws here.
        this.setCell(this.sequence[0]);
    }

    public final void setCell(int cell) {
        // A single-row sheet uses the cell number directly, without wrapping.
        if (this.rows == 1) {
            this.offsetX = cell * this.cellWidth;
            this.offsetY = 0;
        } else {
            // Example: 4 columns of 16-by-16 cells; cell 6 gives offsetX 32 and offsetY 16.
            this.offsetX = cell % this.columns * this.cellWidth;
            this.offsetY = cell / this.columns * this.cellHeight;
        }
    }

    public final void advance(int timeStep) {
        if (this.sequence != null) {
            this.sequencePosition += timeStep * this.speed;
            if (this.loop) {
                // Looping subtracts as often as needed, so a step longer than the whole sequence
                // still lands inside it.
                while (this.sequencePosition >= this.sequenceLength) {
                    this.sequencePosition -= this.sequenceLength;
                }
            } else if (this.sequencePosition >= this.sequenceLength) {
                this.finished = true;
                // Holding at the last unit keeps the index below on the final entry.
                this.sequencePosition = this.sequenceLength - 1;
            }
            this.setCell(this.sequence[this.sequencePosition >> 10]);
        }
    }

    public final void draw(Graphics g, LemmingScreen screen) {
        Gfx.setGraphics(g);
        // x and y are world coordinates; subtracting the screen's view origin gives screen
        // coordinates.
        int drawX = this.x - screen.viewX;
        int drawY = this.y - screen.viewY;
        Gfx.setClip(drawX, drawY, this.cellWidth, this.cellHeight);
        Gfx.drawImage(this.image, drawX - this.offsetX, drawY - this.offsetY, 0);
    }

    public final void drawAt(Graphics g, int cell, int x, int y) {
        Gfx.setGraphics(g);
        if (cell != -1) {
            // -1 keeps the current cell; any other cell stays selected for later draws.
            this.setCell(cell);
        }
        Gfx.setClip(x, y, this.cellWidth, this.cellHeight);
        Gfx.drawImage(this.image, x - this.offsetX, y - this.offsetY, 0);
    }
}
