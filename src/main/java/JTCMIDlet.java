/*
 * MIDlet lifecycle entry. The constructor builds one Game canvas and shows it. startApp and
 * pauseApp forward to the canvas's show and hide notifications. shutdown clears Game.running,
 * releases the music players and asks the platform to end the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class JTCMIDlet extends MIDlet {
	public static Game canvas = null;
	public static Display display = null;
	public static String title = null;
	public static boolean debug = false;

	public JTCMIDlet() {
		display = Display.getDisplay(this);

		try {
			// The game object is only built while Game.screenState is still -1, so a second
			// constructor call leaves the existing canvas in place.
			if (Game.screenState == -1) {
				Game.screenState = 250;
				canvas = new Game(this);
				display.setCurrent(canvas);
			} else {
				return;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void startApp() {
		canvas.showNotify();
	}

	public final void pauseApp() {
		if (canvas != null) {
			canvas.hideNotify();
		}

		notifyPaused();
	}

	public final void destroyApp(boolean unconditional) {
	}

	public final void shutdown() {
		if (canvas != null) {
			canvas.hideNotify();
		}

		Game.running = false;
		MidiPlayer.releaseCurrent();
		notifyDestroyed();
	}

	/**
	 * Output is printed only while the static debug flag is set, and that flag starts false.
	 */
	public static final void log(String s) {
		if (debug) {
			System.out.println(s);
		}

	}
}
