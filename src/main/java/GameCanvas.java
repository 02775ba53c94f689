/*
 * Base canvas that runs a fixed-pace game loop on its own thread and turns key events into bit
 * flags for subclasses. Each tick run() caps the elapsed time at 125 ms, refreshes the key flags,
 * calls update, and either swaps screens through unloadScreen and loadScreen or repaints and waits
 * on a lock that paint() notifies; it then yields until 40 ms have passed since the tick began.
 * keyPressed and keyReleased arrive on the event thread and only set bits, which updateKeyState on
 * the loop thread folds into keyState and pressedKeys. Saves and loads keep one record per named
 * store, holding the bytes from the subclass's writeState and readState.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class GameCanvas extends FullCanvas implements Runnable, CommandListener {
	/**
	 * Bits for KEY_NUM0..KEY_NUM9 when numericKeys is set, placed above the direction and soft-key
	 * bits 1 to 32.
	 */
	private static final int[] digitKeyBits = { 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768 };
	/**
	 * Bits of keys held down: 1 fire or left soft key, 2 right soft key, 4 right, 8 left, 16 up,
	 * 32 down, plus the digit bits.
	 */
	public int keyState;
	/**
	 * Bits that went down since the previous tick, set only by updateKeyState.
	 */
	public int pressedKeys;
	private int previousKeys;
	/**
	 * Releases collected between ticks and removed from keyState only after pressedKeys is
	 * computed, so a tap shorter than one tick still shows in pressedKeys once.
	 */
	private int releasedKeys;
	/**
	 * Integer.MAX_VALUE means no code was configured, so that soft key matches nothing.
	 */
	private int softKey1Code;
	private int softKey2Code;
	private boolean hasSoftLabels;
	private Image softKeyLeftImage;
	private Image softKeyRightImage;
	public String leftLabel;
	public String rightLabel;
	public boolean numericKeys;
	public Font font;
	public Font labelFont;
	public int fontHeight;
	public int fontOffsetY;
	public int screenWidth;
	public int screenHeight;
	private Thread thread;
	public LoveALemmingMidlet midlet;
	private static Random random;
	/**
	 * -1 means no screen; run() switches when nextScreen differs, and a nextScreen of -1 exits the
	 * MIDlet.
	 */
	public int currentScreen;
	public int nextScreen;
	public SoundPlayer soundPlayer;
	public boolean softKeysVisible;
	/**
	 * Monitor for the handshake in which run() waits and paint() or stopThread() notifies.
	 */
	private Object lock;

	public GameCanvas(LoveALemmingMidlet midlet, int width, int height) {
		this.soundPlayer = new SoundPlayer();
		System.gc();
		// One shared generator for randomBelow, replaced by each new canvas.
		random = new Random();
		random.setSeed(System.currentTimeMillis());
		this.thread = null;
		this.midlet = midlet;
		this.lock = new Object();
		// A width or height of zero or less falls back to the canvas's own size.
		this.screenWidth = (width > 0) ? width : this.getWidth();
		this.screenHeight = (height > 0) ? height : this.getHeight();
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.fontHeight = this.font.getHeight();
		this.fontOffsetY = 0;
		try {
			// A missing property gives null, which parseInt rejects with NumberFormatException, so
			// the default of 0 stays.
			this.fontOffsetY = Integer.parseInt(midlet
					.getAppProperty("FontOffsetY"));
		} catch (NumberFormatException ex) {
		}
		this.numericKeys = false;
		this.hasSoftLabels = false;
		this.softKey1Code = Integer.MAX_VALUE;
		this.softKey2Code = Integer.MAX_VALUE;
		this.softKeyLeftImage = null;
		this.softKeyRightImage = null;
		this.leftLabel = null;
		this.rightLabel = null;
		try {
			this.softKey1Code = Integer.parseInt(midlet
					.getAppProperty("SoftKey1"));
		} catch (NumberFormatException ex2) {
		}
		try {
			this.softKey2Code = Integer.parseInt(midlet
					.getAppProperty("SoftKey2"));
		} catch (NumberFormatException ex3) {
		}
		this.currentScreen = -1;
		this.nextScreen = -1;
	}

	/**
	 * Starts the loop thread only if none is running; stopThread clears the field so a later call
	 * can start a new one.
	 */
	public final synchronized void startThread() {
		if (this.thread == null) {
			(this.thread = new Thread(this)).start();
		}
	}

	public final synchronized void stopThread() {
		// Clearing the reference ends run() at its next loop check; the notify wakes a thread that
		// waits for a paint, which a hidden canvas never gets.
		synchronized (this.lock) {
			this.thread = null;
			this.lock.notifyAll();
		}
	}

	/**
	 * Hiding the canvas pauses the MIDlet, which stops update calls in run().
	 */
	public final void hideNotify() {
		this.midlet.pauseApp();
	}

	/**
	 * Clearing held keys on return keeps bits set before the canvas was hidden from staying on.
	 */
	public final void showNotify() {
		try {
			this.midlet.startApp();
		} catch (MIDletStateChangeException ex) {
		}
		this.clearKeyFlags();
	}

	public final void run() {
		long lastTime = System.currentTimeMillis();
		while (this.thread != null) {
			long startTime;
			// Capping the elapsed time at 125 ms keeps a long stall from reaching update as one
			// large step.
			int deltaTime = (int) ((startTime = System.currentTimeMillis()) - lastTime);
			lastTime = startTime;
			if (deltaTime > 125) {
				deltaTime = 125;
			}
			// While paused the loop skips updating, switching and drawing but keeps its pacing.
			if (!this.midlet.paused) {
				if (this.currentScreen != -1) {
					this.updateKeyState();
					this.update(deltaTime);
				}
				// A switch tick neither repaints nor waits; the new screen gets its first update
				// on the next tick.
				if (this.nextScreen != this.currentScreen) {
					if (this.currentScreen != -1) {
						this.unloadScreen(this.currentScreen);
						// Unloading and collecting before loadScreen means the old and new
						// screens' data need not be held at once.
						System.gc();
					}
					if (this.nextScreen != -1) {
						try {
							this.loadScreen(this.nextScreen);
						} catch (IOException ex) {
							// A screen that cannot be loaded ends the MIDlet, as screen -1 does.
							this.nextScreen = -1;
							this.midlet.exit();
						}
					} else {
						this.midlet.exit();
					}
					// Records the switch; after a failed load this copies the -1 set in the catch.
					this.currentScreen = this.nextScreen;
				} else {
					// wait until paint() has run
					try {
						// A thread left behind by stopThread skips the wait, since this.thread no
						// longer refers to it; checking under the lock keeps stopThread's notify
						// from coming before the wait.
						synchronized (this.lock) {
							if (Thread.currentThread() == this.thread) {
								// paint() notifies this lock, so the next update waits until the
								// frame is drawn; repainting while the lock is held keeps that
								// notify from coming before the wait.
								this.repaint();
								this.lock.wait();
							}
						}
					} catch (InterruptedException ex2) {
					}
				}
			}
			// Yields until 40 ms after the tick began, so ticks come at most 25 times per second;
			// a tick that took longer goes straight on.
			for (Thread.yield(); System.currentTimeMillis() - startTime < 40L; Thread
					.yield()) {
			}
		}
	}

	private final void setKeyFlag(int keyFlag, boolean pressed) {
		if (pressed) {
			this.keyState |= keyFlag;
		} else {
			this.releasedKeys |= keyFlag;
		}
	}

	private final void handleKey(int keyCode, boolean pressed) {
		// Soft key presses count only while that side has a label, but releases always count so a
		// bit set earlier is still cleared. The left soft key and FIRE share bit 1.
		if (keyCode == this.softKey1Code && (!pressed || this.leftLabel != null)) {
			this.setKeyFlag(1, pressed);
			return;
		}
		if (keyCode == this.softKey2Code && (!pressed || this.rightLabel != null)) {
			this.setKeyFlag(2, pressed);
			return;
		}
		// With numericKeys set, digit keys take their own bits and never reach the game-action
		// mapping.
		if (this.numericKeys && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			this.setKeyFlag(digitKeyBits[keyCode - KEY_NUM0], pressed);
			return;
		}
		switch (this.getGameAction(keyCode)) {
		case UP: {
			this.setKeyFlag(16, pressed);
			break;
		}
		case LEFT: {
			this.setKeyFlag(8, pressed);
			break;
		}
		case RIGHT: {
			this.setKeyFlag(4, pressed);
			break;
		}
		case DOWN: {
			this.setKeyFlag(32, pressed);
			break;
		}
		case FIRE: {
			this.setKeyFlag(1, pressed);
			break;
		}
		}
	}

	public final void keyPressed(int keyCode) {
		this.handleKey(keyCode, true);
	}

	public final void keyReleased(int keyCode) {
		this.handleKey(keyCode, false);
	}

	public final void keyRepeated(int keyCode) {
		// A repeat only sets the held bit again; pressedKeys does not report it, since
		// previousKeys already holds it.
		if (this.hasRepeatEvents()) {
			this.keyPressed(keyCode);
		}
	}

	public final void clearKeyFlags() {
		// Only held bits are cleared; pending releases and previousKeys stay.
		this.keyState = 0;
	}

	private final void updateKeyState() {
		// Example: keyState 5 and previousKeys 1 give pressedKeys 4; a pending release of bit 4
		// then drops keyState to 1 for the next tick.
		this.pressedKeys = (this.keyState & ~this.previousKeys);
		this.previousKeys = this.keyState;
		this.keyState &= ~this.releasedKeys;
		this.releasedKeys = 0;
	}

	public final void setNextScreen(int screenID) {
		// The switch itself happens on the loop thread's next tick.
		this.nextScreen = screenID;
		this.clearKeyFlags();
	}

	/**
	 * failed is set when an exception occurs; the method returns true only when record 1 was read
	 * without one. A newly created, empty store throws at getRecord and returns false.
	 */
	public final boolean loadRecord(String recordName, int slotIndex) {
		boolean failed = false;
		RecordStore rs = null;
		DataInputStream dataIn = null;
		ByteArrayInputStream byteIn = null;
		try {
			// The store name is recordName followed by the slot number, so "save" and 2 give
			// "save2"; it is created if absent.
			rs = RecordStore.openRecordStore(recordName + slotIndex, true);
			byte[] data= rs.getRecord(1);
			byteIn = new ByteArrayInputStream(data);
			dataIn = new DataInputStream(byteIn);
			this.readState(dataIn, slotIndex);
		} catch (Exception ex) {
			failed = true;
		} finally {
			try {
				if (dataIn != null) {
					dataIn.close();
				}
				if (byteIn != null) {
					byteIn.close();
				}
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception ex2) {
			}
		}
		return !failed;
	}

	public final void saveRecord(String recordName, int slotIndex) {
		RecordStore rs = null;
		ByteArrayOutputStream byteOut = null;
		DataOutputStream dataOut = null;
		try {
			// Deleting first makes the new record the store's only one, record 1, which loadRecord
			// reads; a missing store throws here and is ignored.
			RecordStore.deleteRecordStore(recordName + slotIndex);
		} catch (RecordStoreException ex) {
		}
		// Any failure below is swallowed and the caller is not told.
		try {
			rs = RecordStore.openRecordStore(recordName + slotIndex, true);
			this.writeState(dataOut = new DataOutputStream(byteOut = new ByteArrayOutputStream()), slotIndex);
			byte[] data = byteOut.toByteArray();
			rs.addRecord(data, 0, data.length);
		} catch (Exception ex2) {
		} finally {
			try {
				if (dataOut != null) {
					dataOut.close();
				}
				if (byteOut != null) {
					byteOut.close();
				}
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception ex3) {
			}
		}
	}

	/**
	 * Called on the loop thread; an IOException ends the MIDlet.
	 */
	public abstract void loadScreen(int index) throws IOException;

	public abstract void unloadScreen(int index);

	/**
	 * delta is milliseconds since the last tick, at most 125.
	 */
	public abstract void update(int delta);

	public abstract void readState(DataInputStream stream, int index)
			throws IOException;

	public abstract void writeState(DataOutputStream stream, int index)
			throws IOException;

	/**
	 * Called by AnimatedSprite.advance with the name of a non-looping animation that just ended.
	 */
	public abstract void onAnimationFinished(String name);

	public final void setSoftKeyImages(Image leftImage, Image rightImage) {
		this.softKeyLeftImage = leftImage;
		this.softKeyRightImage = rightImage;
	}

	public final void setSoftLabels(String leftLabel, String rightLabel) {
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;
		// Labels are drawn only if at least one side has both a label and a configured key code; a
		// null label also stops that soft key's presses in handleKey.
		this.hasSoftLabels = ((this.leftLabel != null && this.softKey1Code != Integer.MAX_VALUE) || (this.rightLabel != null && this.softKey2Code != Integer.MAX_VALUE));
	}

	public void paintSoftKeys(Graphics g) {
		Gfx.setGraphics(g);
		if (this.hasSoftLabels && this.softKeysVisible) {
			// Both sides use the left image's size, so the left image must be set whenever labels
			// are shown.
			int keyWidth = this.softKeyLeftImage.getWidth();
			int keyHeight = this.softKeyLeftImage.getHeight();
			Gfx.setFont(this.labelFont);
			Gfx.setColor(16777215);
			Gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
			// Centres text in the key bar, shifted by FontOffsetY: keyHeight 20 and fontHeight 14
			// give textY 3, and the label top sits 4 pixels below the bar's top.
			int textY = ((keyHeight - this.fontHeight) >> 1) + this.fontOffsetY;
			if (this.leftLabel != null) {
				Gfx.drawImage(this.softKeyLeftImage, 0, this.screenHeight - keyHeight, 0);
				Gfx.drawString(this.leftLabel, keyWidth / 2, (this.screenHeight - keyHeight) + textY + 1, Graphics.HCENTER | Graphics.TOP);
			}
			if (this.rightLabel != null) {
				Gfx.drawImage(this.softKeyRightImage, this.screenWidth - keyWidth, this.screenHeight - keyHeight, 0);
				Gfx.drawString(this.rightLabel, (this.screenWidth - keyWidth) + keyWidth / 2, (this.screenHeight - keyHeight) + textY + 1, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	public final void paint(Graphics g) {
		this.paintSoftKeys(g);
		try {
			synchronized (this.lock) {
				// Wakes run(), which waits on this lock after each repaint request.
				this.lock.notifyAll();
			}
		} catch (Exception ex) {
		}
	}

	public static final int randomBelow(int max) {
		// max must be above zero, since zero throws ArithmeticException; random exists only once a
		// canvas has been constructed.
		return Math.abs(random.nextInt()) % max;
	}

	public abstract void commandAction(Command command, Displayable displayable);
}
