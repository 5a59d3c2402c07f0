/*
 * The first startApp creates a MainCanvas and shows it; later calls only resume it, pauseApp hides
 * it, and destroyApp posts event 3 to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BondVersusBondBattleMailMIDlet extends MIDlet {
	private volatile GameScreen canvas;
	
	public BondVersusBondBattleMailMIDlet() {}
	
	public void startApp() {
		if (canvas == null) {
			canvas = new MainCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
		} else {
			canvas.showNotify();
		}
	}
	
	public void pauseApp() {
		canvas.hideNotify();
	}
	
	public void destroyApp(boolean unconditional) {
		canvas.postEvent(3);
	}
	
}
