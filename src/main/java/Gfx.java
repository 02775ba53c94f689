/*
 * Keeps one Graphics in a static field and forwards drawing calls to it, so drawing code passes no
 * Graphics around. setGraphics must come first: every other method draws on whichever Graphics was
 * set last, shared by all callers, and fails while none is set. Clip, colour and font changes stay
 * on that Graphics for later calls.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Gfx {
    /**
     * Set by AnimatedSprite.draw, GridAnimation.draw and paintSoftKeys before they draw.
     */
    public static Graphics graphics;

    public static final void setGraphics(Graphics g) {
        graphics = g;
    }

    public static final void drawString(String text, int x, int y, int anchor) {
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Under the MIDP Graphics contract this replaces the previous clip rather than intersecting
     * it.
     */
    public static final void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public static final void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public static final void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public static final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        graphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    public static final void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public static final void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    public static final void drawLine(int xStart, int yStart, int xEnd, int yEnd) {
        graphics.drawLine(xStart, yStart, xEnd, yEnd);
    }

    public static final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public static final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public static final void setFont(Font font) {
        graphics.setFont(font);
    }
}
