/*
 * Drives CalcScreen through keyPressed, commandAction and its package-visible fields and forms,
 * then checks the text that valueText gives for each cell. Phone.start supplies the screen, and
 * Phone.waitFor returns the screen currently shown, so the tests can assert which form a command
 * opened. The tests cover typing and automatic recalculation, saving and reopening a sheet in the
 * record store, settings that persist across a restart, and row insertion through the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Drives CalcScreen as a user does, with SxCalc started in MicroEmulator. */
public class CalcScreenTest {
	@BeforeClass
	public static void useThrowawayHome() throws Exception {
		// Points user.home at a new temporary directory before any test runs.
		System.setProperty("user.home", Files.createTempDirectory("sxcalc").toString());
		Cell.debugMode = false;
	}

	/**
	 * Types text into one cell the way a user would: move the cursor, choose Edit, check that the
	 * editor opened, fill it and press OK.
	 */
	private static void type(CalcScreen screen, int column, int row, String text) throws Exception {
		screen.cursor = Cell.toIndex(column, row);
		screen.commandAction(CalcScreen.EDIT, screen);
		assertSame(screen.editor, Phone.waitFor(TextBox.class));
		screen.editor.setString(text);
		screen.commandAction(CalcScreen.OK, screen.editor);
		Phone.waitFor(CalcScreen.class);
	}

	@Test
	public void typedCellShowsOnTheGrid() throws Exception {
		CalcScreen screen = Phone.start("memory");
		assertEquals("Sheet1", screen.getTitle());
		// RIGHT and then DOWN move the cursor from A1 to B2, and FIRE opens the editor through the
		// EDIT command.
		screen.keyPressed(screen.getKeyCode(Canvas.RIGHT));
		screen.keyPressed(screen.getKeyCode(Canvas.DOWN));
		screen.keyPressed(screen.getKeyCode(Canvas.FIRE));
		assertSame(screen.editor, Phone.waitFor(TextBox.class));
		screen.editor.setString("=2*21");
		screen.commandAction(CalcScreen.OK, screen.editor);
		Phone.waitFor(CalcScreen.class);
		// 2 * 21 = 42, shown with the default two decimal places.
		assertEquals("42.00", screen.valueText(Cell.toIndex(1, 1)));
		type(screen, 0, 0, "2");
		type(screen, 1, 0, "=A1*10");
		type(screen, 0, 0, "3");
		// The new value of A1 reaches B1 without a Recalculate command: 3 * 10 = 30.
		assertEquals("30.00", screen.valueText(Cell.toIndex(1, 0)));
		// Paints onto an off-screen 176 x 220 image to run the drawing code with real cells.
		screen.paint(Image.createImage(176, 220).getGraphics());
	}

	@Test
	public void saveOpenAndDeleteASheet() throws Exception {
		CalcScreen screen = Phone.start("memory");
		type(screen, 0, 0, "1.5");
		type(screen, 0, 1, "=A1*2");
		type(screen, 0, 2, "$3");
		// Enough cells to fill more than one record
		for(int i=0; i<40; i++)
			screen.sheet.getCell(Cell.toIndex(2, i), true).setInputText("text in row " + i);
		screen.commandAction(CalcScreen.SAVE_AS, screen);
		screen.nameBox.setString("Budget");
		screen.commandAction(CalcScreen.OK, screen.nameBox);
		assertEquals("Budget", screen.getTitle());

		screen.commandAction(CalcScreen.NEW, screen);
		assertEquals("Sheet1", screen.getTitle());
		assertEquals("", screen.valueText(0));
		// Settings not saved yet
		RecordStore.deleteRecordStore("_SXCALC");
		// OPEN has to list the saved sheet even after the settings store has been deleted.
		screen.commandAction(CalcScreen.OPEN, screen);
		assertSame(screen.sheetList, Phone.waitFor(List.class));
		assertEquals("Budget", screen.sheetList.getString(0));
		screen.commandAction(List.SELECT_COMMAND, screen.sheetList);
		Phone.waitFor(CalcScreen.class);
		assertEquals("Budget", screen.getTitle());
		// A2 is =A1*2 with A1 = 1.5, giving 3.00; A3 keeps its currency form as $3.00.
		assertEquals("3.00", screen.valueText(Cell.toIndex(0, 1)));
		assertEquals("$3.00", screen.valueText(Cell.toIndex(0, 2)));
		assertEquals("=A1*2", screen.sheet.getCell(Cell.toIndex(0, 1), false).getDisplayText());
		// The 40 filler cells all come back, up to row 40.
		assertEquals("text in row 39", screen.valueText(Cell.toIndex(2, 39)));

		screen.commandAction(CalcScreen.OPEN, screen);
		screen.commandAction(CalcScreen.DELETE_SHEET, screen.sheetList);
		assertEquals(0, screen.sheetList.size());
		assertFalse(Arrays.asList(screen.manager.listSheetNames()).contains("Budget"));
	}

	@Test
	public void settingsApplyAndSurviveARestart() throws Exception {
		CalcScreen screen = Phone.start("file");
		type(screen, 0, 0, "1234.56");
		type(screen, 0, 1, "25/12/2024");
		type(screen, 0, 2, "10000");
		screen.commandAction(CalcScreen.SETTINGS, screen);
		screen.decimalSeparator.setString(",");
		screen.groupSeparator.setString(".");
		screen.decimalPlaces.setString("1");
		screen.dateOrder.setSelectedIndex(3, true);
		screen.dateSeparator.setString("-");
		screen.serverUrl.setString("http://127.0.0.1:1/");
		// Example: 1234.56 with 1 place, ',' as the decimal separator and '.' for groups gives
		// "1.234,6". Date order 3 with '-' gives "12-25-2024".
		screen.commandAction(CalcScreen.OK, screen.settings);
		assertEquals("1.234,6", screen.valueText(0));
		assertEquals("12-25-2024", screen.valueText(Cell.toIndex(0, 1)));
		assertEquals("10.000,0", screen.valueText(Cell.toIndex(0, 2)));

		// A second start reads back the settings just saved.
		screen = Phone.start("file");
		assertEquals(',', Decimal.getDecimalSeparator());
		assertEquals('.', Decimal.getGroupSeparator());
		assertEquals(1, screen.manager.decimalPlaces);
		assertEquals(3, Utils.getDateOrder());
		assertEquals("http://127.0.0.1:1/", screen.manager.serverUrl);
		screen.commandAction(CalcScreen.SETTINGS, screen);
		assertEquals("-", screen.dateSeparator.getString());

		// Unreadable settings give way to the defaults
		RecordStore settings = RecordStore.openRecordStore("_SXCALC", false);
		// Replaces record 1 with a single byte; the test then calls manager.run and expects the
		// default server URL and '.' separator.
		settings.setRecord(1, new byte[1], 0, 1);
		settings.closeRecordStore();
		screen.manager.run();
		assertEquals("https://sync.example/sheet/", screen.manager.serverUrl);
		assertEquals('.', Decimal.getDecimalSeparator());
	}

	@Test
	public void insertAndDeleteRowThroughTheMenu() throws Exception {
		CalcScreen screen = Phone.start("memory");
		type(screen, 0, 1, "7");
		type(screen, 1, 0, "=A2+1");
		screen.cursor = Cell.toIndex(0, 1);
		// Inserting a row at row 2 moves 7 from A2 to A3, and B1's reference follows it.
		screen.commandAction(CalcScreen.INSERT_ROW, screen);
		assertEquals("=A3+1", screen.sheet.getCell(Cell.toIndex(1, 0), false).getDisplayText());
		assertEquals("7.00", screen.valueText(Cell.toIndex(0, 2)));
		// The cursor still points at the now-empty row 2, so deleting it undoes the insert and B1
		// again computes 7 + 1 = 8.
		screen.commandAction(CalcScreen.DELETE_ROW, screen);
		assertEquals("=A2+1", screen.sheet.getCell(Cell.toIndex(1, 0), false).getDisplayText());
		assertEquals("8.00", screen.valueText(Cell.toIndex(1, 0)));
	}
}
