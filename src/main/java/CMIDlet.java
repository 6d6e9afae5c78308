import javax.microedition.midlet.MIDlet;

/** Creates the game engine and forwards MIDlet lifecycle callbacks to it. */
public class CMIDlet extends MIDlet {
	/** Single shared engine instance for the app's lifetime. */
	public static Effects engine;

	/** The running MIDlet. */
	public static CMIDlet instance;

	/** Creates the engine and exposes it via {@link #instance} and {@link #engine}. */
	public CMIDlet() {
		CMIDlet.instance = this;
		CMIDlet.engine = new Effects();
	}

	public final void destroyApp(final boolean unconditional) {
		this.notifyDestroyed();
	}

	public final void pauseApp() {
		CMIDlet.engine.running = false;
		this.notifyPaused();
	}

	public final void startApp() {
		CMIDlet.engine.start();
	}
}
