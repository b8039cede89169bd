/*
 * A canvas draws a spreadsheet grid with a cursor, and a single commandAction handles every menu
 * command and every form. Key presses move the cursor within columns A–Z and rows 1–99, and FIRE
 * is routed into the EDIT command. Cell edits, row and column shifts, copy and paste, and settings
 * changes act on the current Sheet and the shared SheetManager, then call show to return to the
 * grid. A server command is stored in pending and pendingName, and a new thread's run carries it
 * out and picks the next screen. Settings are copied into the form when it opens and written back
 * only on OK.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The spreadsheet's screen: a grid of the sheet's cells with a cursor, and the commands that
 * edit, store and sync sheets and change the settings
 */
public class CalcScreen extends Canvas implements CommandListener, Runnable {
	/**
	 * Priorities only order the menu. commandAction compares commands by identity, so every screen
	 * must use these exact instances.
	 */
	static final Command EDIT = new Command("Edit", Command.ITEM, 1);
	static final Command RECALC = new Command("Recalculate", Command.SCREEN, 2);
	static final Command NEW = new Command("New sheet", Command.SCREEN, 3);
	static final Command SAVE = new Command("Save", Command.SCREEN, 4);
	static final Command SAVE_AS = new Command("Save as", Command.SCREEN, 5);
	static final Command OPEN = new Command("Open", Command.SCREEN, 6);
	static final Command INSERT_ROW = new Command("Insert row", Command.SCREEN, 7);
	static final Command DELETE_ROW = new Command("Delete row", Command.SCREEN, 8);
	static final Command INSERT_COLUMN = new Command("Insert column", Command.SCREEN, 9);
	static final Command DELETE_COLUMN = new Command("Delete column", Command.SCREEN, 10);
	static final Command COPY = new Command("Copy", Command.SCREEN, 11);
	static final Command PASTE = new Command("Paste", Command.SCREEN, 12);
	static final Command UPLOAD = new Command("Upload", Command.SCREEN, 13);
	static final Command UPLOAD_AS = new Command("Upload as", Command.SCREEN, 14);
	static final Command SERVER_LIST = new Command("Server list", Command.SCREEN, 15);
	static final Command SETTINGS = new Command("Settings", Command.SCREEN, 16);
	static final Command EXIT = new Command("Exit", Command.EXIT, 17);
	/**
	 * OK, BACK and YES are shared by several screens. commandAction tells them apart by the
	 * Displayable it is given and, for the name box, by pending.
	 */
	static final Command OK = new Command("OK", Command.OK, 1);
	static final Command BACK = new Command("Back", Command.BACK, 2);
	static final Command DELETE_SHEET = new Command("Delete sheet", Command.SCREEN, 3);
	static final Command DELETE_REMOTE = new Command("Delete on server", Command.SCREEN, 3);
	static final Command YES = new Command("Yes", Command.OK, 1);

	// Width of a column and of the row numbers, in pixels
	private static final int COLUMN_WIDTH = 40;
	/**
	 * On a 176-pixel-wide screen, (176 - 18) / 40 = 3 whole columns fit beside the row numbers.
	 */
	private static final int HEADER_WIDTH = 18;

	private final MIDlet midlet;
	private final Display display;
	final SheetManager manager = SheetManager.getInstance();
	/**
	 * NEW, OPEN and a server download replace this sheet; the background thread in run can also
	 * assign it.
	 */
	Sheet sheet;
	// Index of the cursor's cell, row * 64 + column
	int cursor;
	/**
	 * First column and row shown on the grid; paint corrects them each time so that the cursor
	 * stays visible.
	 */
	private int leftColumn;
	private int topRow;
	/**
	 * Holds the Cell itself, and sheet.paste reads its text when PASTE runs. COPY on an empty cell
	 * stores null, which makes PASTE do nothing.
	 */
	private Cell copied;
	// The server command the background thread runs, and the sheet name it works on
	private Command pending;
	/**
	 * The name that run uses. YES and SERVER_LIST keep whatever the previous server command set.
	 */
	private String pendingName;
	// Names and dates from the server, as listRemote returns them
	private Object[] remote = new Object[0];

	final TextBox editor = new TextBox("", "", 256, TextField.ANY);
	final TextBox nameBox = new TextBox("Name", "", 32, TextField.ANY);
	final List sheetList = new List("Open", List.IMPLICIT);
	final List serverList = new List("Server", List.IMPLICIT);
	final Form settings = new Form("Settings");
	final TextField currencySymbol = new TextField("Currency symbol", "", 8, TextField.ANY);
	final TextField decimalSeparator = new TextField("Decimal separator", "", 1, TextField.ANY);
	final TextField groupSeparator = new TextField("Group separator", "", 1, TextField.ANY);
	/**
	 * Numeric and at most two characters long. Left empty, it makes Integer.parseInt throw on OK,
	 * which ends in the error alert.
	 */
	final TextField decimalPlaces = new TextField("Decimal places", "", 2, TextField.NUMERIC);
	/**
	 * The position of each choice is the value passed to Utils.setDateOrder; index 3, for example,
	 * selects month-first with a four-digit year.
	 */
	final ChoiceGroup dateOrder = new ChoiceGroup("Date order", ChoiceGroup.EXCLUSIVE,
		new String[] { "DD/MM/YY", "MM/DD/YY", "DD/MM/YYYY", "MM/DD/YYYY" }, null);
	final ChoiceGroup clockMode = new ChoiceGroup("Clock", ChoiceGroup.EXCLUSIVE,
		new String[] { "24 h", "12 h" }, null);
	final TextField dateSeparator = new TextField("Date separator", "", 1, TextField.ANY);
	/**
	 * A one-item multiple choice used as a check box; only index 0 is ever read or set.
	 */
	final ChoiceGroup autoRecalc = new ChoiceGroup(null, ChoiceGroup.MULTIPLE,
		new String[] { "Auto recalc" }, null);
	final TextField serverUrl = new TextField("Server URL", "", 200, TextField.URL);
	final TextField userId = new TextField("User id", "", 64, TextField.ANY);
	final TextField password = new TextField("Password", "", 64, TextField.PASSWORD);
	final TextField comment = new TextField("Comment", "", 200, TextField.ANY);

	public CalcScreen(MIDlet midlet) {
		this.midlet = midlet;
		display = Display.getDisplay(midlet);
		// The screen opens on a fresh sheet created with a null name; the tests see it titled
		// Sheet1.
		sheet = manager.createSheet(null);
		Command[] commands = { EDIT, RECALC, NEW, SAVE, SAVE_AS, OPEN, INSERT_ROW, DELETE_ROW,
			INSERT_COLUMN, DELETE_COLUMN, COPY, PASTE, UPLOAD, UPLOAD_AS, SERVER_LIST, SETTINGS, EXIT };
		for(int i=0; i<commands.length; i++)
			addCommand(commands[i]);
		setCommandListener(this);
		Displayable[] screens = { editor, nameBox, sheetList, serverList, settings };
		for(int i=0; i<screens.length; i++) {
			// The lists are IMPLICIT, so a selection arrives as List.SELECT_COMMAND and needs no
			// OK command.
			if(screens[i] != sheetList && screens[i] != serverList)
				screens[i].addCommand(OK);
			screens[i].addCommand(BACK);
			screens[i].setCommandListener(this);
		}
		sheetList.addCommand(DELETE_SHEET);
		serverList.addCommand(DELETE_REMOTE);
		settings.append(currencySymbol);
		settings.append(decimalSeparator);
		settings.append(groupSeparator);
		settings.append(decimalPlaces);
		settings.append(dateOrder);
		settings.append(clockMode);
		settings.append(dateSeparator);
		settings.append(autoRecalc);
		settings.append(serverUrl);
		settings.append(userId);
		settings.append(password);
		settings.append(comment);
	}

	public void show() {
		// The title is taken from the sheet on every return to the grid, so a rename from Save as
		// or a new sheet shows at once.
		setTitle(sheet.getName());
		display.setCurrent(this);
		repaint();
	}

	// The grid's text for the cell at index: its value in the current settings, or its error code
	String valueText(int index) {
		Cell cell = sheet.getCell(index, false);
		if(cell == null)
			return "";
		Object value = cell.getValueQuietly();
		if(value instanceof Decimal) {
			Decimal number = (Decimal)value;
			if(cell.isPercent())
				return number.formatPercent(true);
			if(cell.isCurrency())
				return number.formatCurrency(manager.decimalPlaces, true);
			return number.formatGrouped(manager.decimalPlaces, true, true);
		} else if(value instanceof Date) {
			return Utils.formatDate((Date)value, Utils.classifyDate((Date)value));
		} else if(value instanceof Boolean) {
			return ((Boolean)value).booleanValue() ? "TRUE" : "FALSE";
		}
		return value == null ? "" : value.toString();
	}

	protected void paint(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		// Two extra pixels per line. The top two lines hold the cursor's input text and the column
		// letters, which is why rows subtracts 2.
		int lineHeight = g.getFont().getHeight() + 2;
		int columns = (width - HEADER_WIDTH) / COLUMN_WIDTH;
		int rows = height / lineHeight - 2;
		int column = Cell.columnOf(cursor);
		int row = Cell.rowOf(cursor);
		// Scroll so that the cursor stays in view
		leftColumn = Math.max(Math.min(leftColumn, column), column - columns + 1);
		topRow = Math.max(Math.min(topRow, row), row - rows + 1);

		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);
		g.setColor(0x000000);
		Cell cell = sheet.getCell(cursor, false);
		// The top line shows the raw input text, such as a formula, rather than its value.
		String input = cell == null ? null : cell.getDisplayText();
		g.drawString(Cell.formatCellIndex(cursor) + ": " + (input == null ? "" : input), 1, 1,
			Graphics.TOP | Graphics.LEFT);
		// Stops at column Z (25) even when the screen has room for more.
		for(int c=0; c<columns && leftColumn + c <= 25; c++) {
			g.drawString(String.valueOf((char)('A' + leftColumn + c)),
				HEADER_WIDTH + c * COLUMN_WIDTH + COLUMN_WIDTH / 2, lineHeight, Graphics.TOP | Graphics.HCENTER);
		}
		// Stops at index 98, which is row 99.
		for(int r=0; r<rows && topRow + r <= 98; r++) {
			// Adding 2 places the cell rows below the two header lines.
			int y = (r + 2) * lineHeight;
			g.setColor(0x000000);
			g.drawString(String.valueOf(topRow + r + 1), 1, y + 1, Graphics.TOP | Graphics.LEFT);
			for(int c=0; c<columns && leftColumn + c <= 25; c++) {
				int x = HEADER_WIDTH + c * COLUMN_WIDTH;
				int index = Cell.toIndex(leftColumn + c, topRow + r);
				// The highlight is filled before the border and text so that both are drawn on top
				// of it.
				if(index == cursor) {
					g.setColor(0xc0d8ff);
					g.fillRect(x, y, COLUMN_WIDTH, lineHeight);
				}
				g.setColor(0x808080);
				g.drawRect(x, y, COLUMN_WIDTH, lineHeight);
				g.setColor(0x000000);
				// Clipping keeps long text from spilling into the next cell; the clip is reset to
				// the full screen before the next cell is drawn.
				g.setClip(x, y, COLUMN_WIDTH, lineHeight);
				g.drawString(valueText(index), x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, width, height);
			}
		}
	}

	protected void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		int column = Cell.columnOf(cursor);
		int row = Cell.rowOf(cursor);
		// Moves stop at the sheet's edges and never wrap. Any other key leaves column and row
		// unchanged, and cursor is still rebuilt below.
		if(action == LEFT && column > 0)
			column--;
		else if(action == RIGHT && column < 25)
			column++;
		else if(action == UP && row > 0)
			row--;
		else if(action == DOWN && row < 98)
			row++;
		else if(action == FIRE)
			commandAction(EDIT, this);
		cursor = Cell.toIndex(column, row);
		repaint();
	}

	public void commandAction(Command c, Displayable d) {
		try {
			// Alert.DISMISS_COMMAND arrives when the user dismisses an alert that has no commands
			// of its own.
			if(c == BACK || c == Alert.DISMISS_COMMAND) {
				show();
			} else if(c == EDIT) {
				Cell cell = sheet.getCell(cursor, false);
				String text = cell == null ? null : cell.getDisplayText();
				editor.setTitle(Cell.formatCellIndex(cursor));
				editor.setString(text == null ? "" : text);
				display.setCurrent(editor);
			} else if(c == OK && d == editor) {
				// The manager's current setting is copied onto the sheet on each edit, so that
				// Sheet.cellChanged applies it to this change.
				sheet.autoRecalc = manager.autoRecalc;
				// Passing true creates the cell the first time it is edited.
				sheet.getCell(cursor, true).setInputText(editor.getString());
				show();
			} else if(c == RECALC) {
				sheet.recalculate(false);
				show();
			} else if(c == NEW) {
				sheet = manager.createSheet(null);
				cursor = 0;
				show();
			} else if(c == SAVE) {
				// SAVE passes null as the name, while Save as passes the typed name.
				manager.saveToStore(sheet, null);
				show();
			} else if(c == SAVE_AS || c == UPLOAD_AS) {
				// Save as and Upload as share one name box; pending records which of them opened
				// it. OK with Upload as fails the SAVE_AS test below and falls through to the
				// server branch.
				pending = c;
				nameBox.setString(sheet.getName());
				display.setCurrent(nameBox);
			} else if(c == OK && d == nameBox && pending == SAVE_AS) {
				manager.saveToStore(sheet, nameBox.getString());
				show();
			} else if(c == OPEN) {
				String[] names = manager.listSheetNames();
				// The list is rebuilt from the store every time, so a deleted sheet is gone the
				// next time it opens.
				sheetList.deleteAll();
				for(int i=0; i<names.length; i++)
					sheetList.append(names[i], null);
				display.setCurrent(sheetList);
			} else if(c == List.SELECT_COMMAND && d == sheetList) {
				sheet = manager.loadSheet(sheetList.getString(sheetList.getSelectedIndex()));
				cursor = 0;
				show();
			} else if(c == DELETE_SHEET && sheetList.size() > 0) {
				manager.deleteSheet(sheetList.getString(sheetList.getSelectedIndex()));
				commandAction(OPEN, d);
			} else if(c == INSERT_COLUMN || c == DELETE_COLUMN) {
				// Modes match Sheet.shift: 1 inserts and 2 deletes a column, 3 inserts and 4
				// deletes a row. Each shifts one column or row at the cursor's position.
				sheet.shift(c == INSERT_COLUMN ? 1 : 2, Cell.columnOf(cursor), 1);
				show();
			} else if(c == INSERT_ROW || c == DELETE_ROW) {
				sheet.shift(c == INSERT_ROW ? 3 : 4, Cell.rowOf(cursor), 1);
				show();
			} else if(c == COPY) {
				copied = sheet.getCell(cursor, false);
			} else if(c == PASTE && copied != null) {
				sheet.paste(copied, cursor);
				show();
			} else if(c == SETTINGS) {
				currencySymbol.setString(Decimal.getCurrencySymbol());
				decimalSeparator.setString(String.valueOf(Decimal.getDecimalSeparator()));
				// A group separator of char 0 means none and is shown as an empty field; firstChar
				// turns an empty field back into 0.
				groupSeparator.setString(Decimal.getGroupSeparator() == 0 ? "" : String.valueOf(Decimal.getGroupSeparator()));
				decimalPlaces.setString(String.valueOf(manager.decimalPlaces));
				dateOrder.setSelectedIndex(Utils.getDateOrder(), true);
				clockMode.setSelectedIndex(Utils.getClockMode(), true);
				dateSeparator.setString(String.valueOf(Utils.getDateSeparator()));
				autoRecalc.setSelectedIndex(0, manager.autoRecalc);
				serverUrl.setString(manager.serverUrl);
				userId.setString(manager.userId);
				password.setString(manager.password);
				comment.setString(manager.comment);
				display.setCurrent(settings);
			} else if(c == OK && d == settings) {
				// This is parsed first, so a bad number throws before any other setting is
				// changed.
				manager.decimalPlaces = Integer.parseInt(decimalPlaces.getString());
				Decimal.setCurrencySymbol(currencySymbol.getString());
				Decimal.setDecimalSeparator(firstChar(decimalSeparator));
				Decimal.setGroupSeparator(firstChar(groupSeparator));
				Utils.setDateOrder(dateOrder.getSelectedIndex());
				Utils.setClockMode(clockMode.getSelectedIndex());
				Utils.setDateSeparator(firstChar(dateSeparator));
				manager.autoRecalc = autoRecalc.isSelected(0);
				manager.serverUrl = serverUrl.getString();
				manager.userId = userId.getString();
				manager.password = password.getString();
				manager.comment = comment.getString();
				// Writes the settings to storage, so a later start of the program reads them back.
				manager.saveSettings();
				show();
			} else if(c == EXIT) {
				midlet.notifyDestroyed();
			} else if(c == UPLOAD || c == OK || c == SERVER_LIST || c == YES || c == DELETE_REMOTE
				|| c == List.SELECT_COMMAND) {
				// The server is reached from a thread of its own, so the screen stays responsive.
				if(d == serverList && serverList.size() == 0)
					return;
				// The name comes from one of four sources. UPLOAD uses the sheet's own name and OK
				// uses the typed name. A server-list action reads remote[2 * index], so selecting
				// row 1 takes remote[2]. YES keeps the name that raised the overwrite question.
				pendingName = c == UPLOAD ? sheet.getName() : c == OK ? nameBox.getString()
					: d == serverList ? (String)remote[2 * serverList.getSelectedIndex()] : pendingName;
				// OK is turned into UPLOAD so that Upload as also goes through the overwrite check
				// in run.
				pending = c == OK ? UPLOAD : c;
				// Each server command starts a new thread, which reads pending and pendingName
				// when it runs.
				new Thread(this).start();
			}
		} catch(Exception e) {
			showError(e);
		}
	}

	// Runs the pending server command
	public void run() {
		try {
			// When the name already exists, the user is asked first. YES comes back through
			// commandAction, which starts another thread with pending set to YES, and that thread
			// uploads without asking again.
			if(pending == UPLOAD && manager.existsOnServer(pendingName)) {
				Alert ask = new Alert("Upload", pendingName + " exists on the server. Overwrite it?", null,
					AlertType.CONFIRMATION);
				ask.setTimeout(Alert.FOREVER);
				ask.addCommand(YES);
				ask.addCommand(BACK);
				ask.setCommandListener(this);
				// Passing this as the second argument makes the display return to the grid once
				// the alert is dismissed.
				display.setCurrent(ask, this);
			} else if(pending == UPLOAD || pending == YES) {
				manager.uploadSheetAs(sheet, pendingName);
				display.setCurrent(new Alert("Upload", pendingName + " uploaded", null, AlertType.INFO), this);
			} else if(pending == List.SELECT_COMMAND) {
				// A downloaded sheet replaces the open one, and the cursor goes back to A1.
				sheet = manager.downloadSheet(pendingName);
				cursor = 0;
				show();
			} else {
				// Covers SERVER_LIST and DELETE_REMOTE: after a deletion the list is fetched
				// again, so the deleted name drops out.
				if(pending == DELETE_REMOTE)
					manager.deleteRemote(pendingName);
				// remote is replaced before the list is rebuilt, so each row's index still lines
				// up with its pair.
				remote = manager.listRemote(null);
				serverList.deleteAll();
				for(int i=0; i<remote.length; i+=2)
					serverList.append(remote[i] + " " + Utils.formatDate((Date)remote[i + 1], 0), null);
				display.setCurrent(serverList);
			}
		} catch(Exception e) {
			showError(e);
		}
	}

	/**
	 * Only the first character is kept; an empty field gives char 0.
	 */
	private static char firstChar(TextField field) {
		return field.size() == 0 ? 0 : field.getString().charAt(0);
	}

	private void showError(Exception e) {
		// Falls back to toString when the exception has no message. The alert waits until
		// dismissed and then returns to the grid.
		Alert alert = new Alert("Error", e.getMessage() == null ? e.toString() : e.getMessage(), null,
			AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, this);
	}
}
