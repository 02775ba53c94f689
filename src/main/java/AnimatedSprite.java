/*
 * Loads a cut-out sprite from a binary resource and plays its named animations. The constructor
 * reads strip images and per-frame piece lists, play selects an animation by name, advance moves a
 * frame clock kept in 1/1024-frame units, and draw shows each piece of the current frame through a
 * clip. advance and draw share frameTime and animIndex, so play must have set them first, which
 * the constructor does by ending with play("still", false). When a non-looping animation other
 * than "still" ends, the sprite drops back to "still" and reports the finished name to its
 * GameCanvas owner.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
    public String[] imageNames;
    public int animIndex;
    /**
     * Position in the current animation in 1/1024 frame units; frameTime >> 10 is the frame index
     * draw uses.
     */
    private int frameTime;
    /**
     * Frame count shifted left by 10, the value at which frameTime wraps or stops.
     */
    private int animLength;
    public boolean isStill;
    private boolean loop;
    public int offsetX;
    public int offsetY;
    public int frameWidth;
    public int frameHeight;
    /**
     * Indexed [animation][frame][piece]; the four piece arrays share this shape, and piece k of a
     * frame uses entry k of each.
     */
    private byte[][][] pieceX;
    private byte[][][] pieceY;
    private byte[][][] pieceImageIndex;
    private byte[][][] pieceClipIndex;
    public String[] animNames;
    /**
     * Indexed [image][clip]: the top of each clip strip inside its image, the running sum of the
     * heights of the strips above it.
     */
    private short[][] clipYOffsets;
    private byte[][] clipHeights;
    private Image[] images;
    private int speed;
    private GameCanvas owner;

    public AnimatedSprite(GameCanvas owner, String name, int speed) throws IOException {
        this.owner = owner;
        this.speed = speed;
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/" + name + ".dat"));
        this.frameWidth = in.readShort();
        this.frameHeight = in.readShort();
        short imageCount = in.readShort();
        this.imageNames = new String[imageCount];
        for (int i = 0; i < imageCount; i++) {
            this.imageNames[i] = in.readUTF();
        }
        this.clipYOffsets = new short[imageCount][];
        this.clipHeights = new byte[imageCount][];
        this.images = new Image[imageCount];
        for (int i = 0; i < imageCount; i++) {
            short clipCount;
            // An image with no clips leaves its image and clip arrays null, so no piece may refer
            // to it.
            if ((clipCount = in.readShort()) == 0) continue;
            try {
                this.images[i] = Image.createImage("/" + this.imageNames[i] + ".png");
            } catch (IOException ex) {
                // A missing PNG leaves the slot null, and draw then skips every piece that uses
                // it.
                this.images[i] = null;
            }
            this.clipYOffsets[i] = new short[clipCount];
            this.clipHeights[i] = new byte[clipCount];
            for (int j = 0; j < clipCount; j++) {
                // The offset comes from the previous strip only, before this strip's height is
                // read: heights 10, 12 and 8 give offsets 0, 10 and 22.
                this.clipYOffsets[i][j] = (short)(j == 0 ? 0 : this.clipYOffsets[i][j - 1] + this.clipHeights[i][j - 1]);
                // The first short of each clip entry is read and not used.
                in.readShort();
                this.clipHeights[i][j] = (byte)in.readShort();
            }
        }
        System.gc();
        short animCount = in.readShort();
        this.pieceX = new byte[animCount][][];
        this.pieceY = new byte[animCount][][];
        this.pieceImageIndex = new byte[animCount][][];
        this.pieceClipIndex = new byte[animCount][][];
        this.animNames = new String[animCount];
        for (int i = 0; i < animCount; i++) {
            this.animNames[i] = in.readUTF();
            short frameCount = in.readShort();
            this.pieceX[i] = new byte[frameCount][];
            this.pieceY[i] = new byte[frameCount][];
            this.pieceImageIndex[i] = new byte[frameCount][];
            this.pieceClipIndex[i] = new byte[frameCount][];
            for (int j = 0; j < frameCount; j++) {
                short pieceCount = in.readShort();
                this.pieceX[i][j] = new byte[pieceCount];
                this.pieceY[i][j] = new byte[pieceCount];
                this.pieceImageIndex[i][j] = new byte[pieceCount];
                this.pieceClipIndex[i][j] = new byte[pieceCount];
                for (int k = 0; k < pieceCount; k++) {
                    // Each value is read as a short and narrowed to a byte, so only values in
                    // -128..127 keep their value.
                    this.pieceX[i][j][k] = (byte)in.readShort();
                    this.pieceY[i][j][k] = (byte)in.readShort();
                    this.pieceImageIndex[i][j][k] = (byte)in.readShort();
                    this.pieceClipIndex[i][j][k] = (byte)in.readShort();
                }
            }
        }
        in.close();
        // Starting on "still" makes frameTime, animIndex and animLength valid before the first
        // advance or draw.
        this.play("still", false);
    }

    public final void playRandom(String[] sequence, boolean loop) {
        if (sequence.length == 0) {
            return;
        }
        this.play(sequence[GameCanvas.randomBelow(sequence.length)], loop);
    }

    public final void play(String animationName, boolean loop) {
        this.isStill = animationName.equals("still");
        this.loop = loop;
        int i;
        for (i = 0; i < this.animNames.length; i++) {
            if (this.animNames[i].equals(animationName)) {
                this.frameTime = 0;
                this.animIndex = i;
                break;
            }
        }
        // No name matched: fall back to the non-looping "still" animation, whose own call resets
        // frameTime and the index.
        if (i == this.animNames.length) {
            this.play("still", false);
            return;
        }
        // frame time is kept in 1/1024 steps of a frame
        this.animLength = this.pieceX[i].length << 10;
    }

    public final void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public final void advance(int timeStep) {
        // With speed 2 and a 40 ms step, frameTime gains 80 per call, so a 4-frame animation (4096
        // units) ends on the 52nd call.
        this.frameTime += timeStep * this.speed;
        if (this.frameTime >= this.animLength) {
            if (this.loop) {
                // One subtraction keeps the overrun: 4100 in a 4096-unit animation becomes 4.
                this.frameTime -= this.animLength;
            } else {
                // Holding at the last unit keeps frameTime >> 10 on the final frame, so draw never
                // indexes past it.
                this.frameTime = this.animLength - 1;
                if (!this.isStill) {
                    // The name is read before play replaces animIndex.
                    String finishedAnimation = this.animNames[this.animIndex];
                    this.play("still", false);
                    this.owner.onAnimationFinished(finishedAnimation);
                }
            }
        }
    }

    public final void draw(Graphics g) {
        Gfx.setGraphics(g);
        int frameIndex = this.frameTime >> 10;
        for (int i = 0; i < this.pieceX[this.animIndex][frameIndex].length; i++) {
            int pieceDrawX = this.pieceX[this.animIndex][frameIndex][i] + this.offsetX;
            int pieceDrawY = this.pieceY[this.animIndex][frameIndex][i] + this.offsetY;
            byte clipIndex = this.pieceClipIndex[this.animIndex][frameIndex][i];
            byte imageIndex = this.pieceImageIndex[this.animIndex][frameIndex][i];
            Image currentImage;
            if ((currentImage = this.images[imageIndex]) == null) continue;
            // The clip is frameWidth wide and as tall as the piece's strip, so only that strip of
            // the image shows.
            Gfx.setClip(pieceDrawX, pieceDrawY, this.frameWidth, this.clipHeights[imageIndex][clipIndex]);
            // Shifting up by the strip's offset puts that strip at pieceDrawY inside the clip.
            Gfx.drawImage(currentImage, pieceDrawX, pieceDrawY - this.clipYOffsets[imageIndex][clipIndex], Graphics.TOP | Graphics.LEFT);
        }
    }
}
