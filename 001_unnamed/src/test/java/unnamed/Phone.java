package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts SxCalc in MicroEmulator inside the test's JVM and waits for its screens. */
final class Phone {
	static CalcScreen start(String rms) throws InterruptedException {
		Headless.main(new String[] { "--appclassloader", "system", "--rms", rms, "com.norvoza.sxcalc.SxCalc" });
		CalcScreen screen = (CalcScreen)waitFor(CalcScreen.class);
		// The settings are loaded in the background
		while(screen.manager.serverUrl == null)
			Thread.sleep(20);
		return screen;
	}

	static Displayable waitFor(Class type) throws InterruptedException {
		return waitFor(type, null);
	}

	// Waits for a screen of the type other than the one shown before
	static Displayable waitFor(Class type, Displayable before) throws InterruptedException {
		for(int i=0; i<500; i++) {
			Displayable current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
			if(type.isInstance(current) && current != before)
				return current;
			Thread.sleep(20);
		}
		throw new AssertionError("No " + type.getName() + " on the screen");
	}
}
