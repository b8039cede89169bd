/*
 * Each startApp call shows a new CalcScreen bound to this MIDlet, while pause and destroy do
 * nothing.
 */
package com.norvoza.sxcalc;

import javax.microedition.midlet.MIDlet;

import unnamed.CalcScreen;

/**
 * Spreadsheet MIDlet
 *
 */
public class SxCalc extends MIDlet {

	public void destroyApp(boolean unconditional) {
	}

	public void pauseApp() {
	}

	public void startApp() {
		new CalcScreen(this).show();
	}

}
