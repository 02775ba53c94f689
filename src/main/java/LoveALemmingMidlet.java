import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class LoveALemmingMidlet extends MIDlet {
	private LemmingScreen gameCanvas; // game canvas

	public Display display = Display.getDisplay(this);
	public boolean paused;

	// constructor
	public LoveALemmingMidlet() {
		// get the screen size from the JAD file
		int width = -1;
		int height = -1;
		// A missing property makes parseInt throw, so -1 stays as the "not given" size.
		try {
			width = Integer.parseInt(getAppProperty("Width"));
		} catch (Exception ex) {
		}
		try {
			height = Integer.parseInt(getAppProperty("Height"));
		} catch (Exception ex) {
		}

		// create the rendering canvas and show it
		gameCanvas = new LemmingScreen(this, width, height);
		display.setCurrent(gameCanvas);
		gameCanvas.startThread();

		paused = false;
	}

	// start midlet
	public final void startApp() throws MIDletStateChangeException {
		// The paused flag makes repeated startApp calls (showNotify also calls it) resume sound
		// only once; pauseApp below is guarded the same way.
		if (paused) {
			paused = false;
			gameCanvas.onPause(false);
		}
	}

	// pause midlet
	public final void pauseApp() {
		if (!paused) {
			paused = true;
			gameCanvas.onPause(true);
		}
	}

	// destroy midlet
	public final void destroyApp(boolean force)
			throws MIDletStateChangeException {
		// stop rendering thread
		gameCanvas.stopThread();
		// notify app manager
		notifyDestroyed();
	}

	// quit game
	public final void exit() {
		try {
			destroyApp(true);
		} catch (MIDletStateChangeException ex) {
		}
	}
}
