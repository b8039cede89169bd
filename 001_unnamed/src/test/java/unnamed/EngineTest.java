/*
 * Tests the formula engine with no screen: cells are typed onto a Sheet and their values, flags
 * and displayed text are checked. The tests cover literal parsing, operator precedence, functions,
 * error codes, change propagation through dependents, reference shifting on row and column insert
 * or delete, and relative references on paste. setUp resets the date order each time because it is
 * static and shared with other tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;

/** The formula engine as the screen joins it: Cell objects on a Sheet. */
public class EngineTest {
	private Sheet sheet;

	@Before
	public void setUp() {
		Cell.debugMode = false;
		Utils.setDateOrder(0);
		sheet = new Sheet("Test");
	}

	/**
	 * Creates the cell if needed and sets its input text, which parses it and computes its value.
	 */
	private Cell set(String ref, String text) {
		Cell cell = sheet.getCell(index(ref), true);
		cell.setInputText(text);
		return cell;
	}

	private Object value(String ref) {
		return sheet.getCell(index(ref), false).getValueQuietly();
	}

	private String text(String ref) {
		Cell cell = sheet.getCell(index(ref), false);
		return cell == null ? null : cell.getDisplayText();
	}

	private static int index(String ref) {
		// Converts a reference such as "B3" into the sheet's cell index.
		return Cell.getIndex(Cell.parseReference(ref));
	}

	@Test
	public void literalsGetTheirType() {
		assertEquals(new Decimal(5), set("A1", "5").getValue());
		assertEquals("5", text("A1"));
		Cell currency = set("A2", "$7.5");
		// $7.5 stores just the number 7.5, with the currency flag set; the displayed text keeps
		// the dollar sign.
		assertEquals(new Decimal(75, (short)-1), currency.getValue());
		assertTrue(currency.isCurrency());
		assertEquals("$7.5", text("A2"));
		Cell percent = set("A3", "15%");
		assertEquals(new Decimal(15, (short)-2), percent.getValue());
		assertTrue(percent.isPercent());
		assertEquals(Utils.TRUE, set("A4", "true").getValue());
		assertEquals("TRUE", text("A4"));
		Date date = (Date)set("A5", "25/12/2024").getValue();
		assertEquals(2024, Utils.dateToFields(null, date)[0]);
		// The displayed text follows date order 0 with a two-digit year, even though the date was
		// typed with four.
		assertEquals("25/12/24", text("A5"));
		assertEquals(2, Utils.classifyDate((Date)set("A6", "14:30").getValue()));
		// 12:30 pm keeps hour 12, while 12:30 am becomes hour 0.
		assertEquals(12, Utils.dateToFields(null, (Date)set("A6", "12:30 pm").getValue())[3]);
		assertEquals(0, Utils.dateToFields(null, (Date)set("A6", "12:30 am").getValue())[3]);
		assertEquals("hello", set("A7", "hello").getValue());
		// A leading quote forces text, so "123" is stored as a string, yet the displayed text
		// keeps the quote.
		assertEquals("123", set("A8", "'123").getValue());
		assertEquals("'123", text("A8"));
	}

	@Test
	public void formulasOfEachOperatorFamily() {
		set("A1", "6");
		set("A2", "4");
		// 6 + 4 * 2 - (6 + 4) = 6 + 8 - 10 = 4, which shows * binding tighter than + and -.
		assertEquals(new Decimal(4), set("B1", "=A1+A2*2-(A1+A2)").getValue());
		assertEquals(new Decimal(15, (short)-1), set("B2", "=A1/A2").getValue());
		// Unary minus binds tighter than ^, so this is (-6)^2 = 36, not -36.
		assertEquals(new Decimal(36), set("B3", "=-A1^2").getValue());
		// 6% is 0.06, and the percent flag is carried onto the cell.
		assertEquals(new Decimal(6, (short)-2), set("B4", "=A1%").getValue());
		assertTrue(sheet.getCell(index("B4"), false).isPercent());
		assertEquals(new Decimal(6), set("B5", "=$5+1").getValue());
		assertTrue(sheet.getCell(index("B5"), false).isCurrency());
		assertEquals("ab6", set("B6", "=\"a\"&\"b\"&A1").getValue());
		assertEquals(Utils.TRUE, set("B7", "=A1>A2").getValue());
		assertEquals(Utils.FALSE, set("B8", "=A1<=A2").getValue());
		assertEquals(Utils.TRUE, set("B9", "=A1<>A2").getValue());
		assertEquals(Utils.TRUE, set("B10", "=A1=6").getValue());
		// A number compares as less than text here.
		assertEquals(Utils.TRUE, set("B11", "=A1<\"x\"").getValue());
		// Z1 is empty, and its value does not equal 6.
		assertEquals(Utils.FALSE, set("B12", "=Z1=A1").getValue());
	}

	@Test
	public void functions() {
		set("A1", "1");
		set("A2", "2");
		set("A3", "x");
		// SUM skips the text in A3: 1 + 2 = 3.
		assertEquals(new Decimal(3), set("B1", "=SUM(A1:A3)").getValue());
		assertEquals("big", set("B2", "=IF(A2>1,\"big\",\"small\")").getValue());
		// AVERAGE ignores the text too, giving 3 / 2 = 1.5.
		assertEquals(new Decimal(15, (short)-1), set("B3", "=AVERAGE(A1:A3)").getValue());
		assertEquals(new Decimal(2), set("B4", "=COUNT(A1:A3)").getValue());
		// The empty Z1 is not counted either, so COUNT is still 2.
		assertEquals(new Decimal(2), set("B4", "=COUNT(Z1,A1:A3)").getValue());
		assertEquals(new Decimal(257, (short)-2), set("B5", "=ROUND(2.567,2)").getValue());
		assertEquals(new Decimal(2024), set("B6", "=YEAR(DATE(2024,12,25))").getValue());
		// PMT on 1000 at 1% over 12 periods gives -88.85, and the result is flagged as currency.
		Cell pmt = set("B7", "=PMT(0.01,12,1000)");
		assertEquals("-88.85", ((Decimal)pmt.getValue()).formatFixed(2, false));
		assertTrue(pmt.isCurrency());
		assertEquals("-78.85", ((Decimal)set("B7", "=PMT(0.01,12,0,1000)").getValue()).formatFixed(2, false));
		assertEquals("-127.00", ((Decimal)set("B7", "=PMT(0.01,12,1000,500,1)").getValue()).formatFixed(2, false));
		assertEquals("1234.6", set("B8", "=FIXED(1234.567,1)").getValue());
		// Results are rounded before comparing so that small digit errors in SQRT and LN do not
		// fail the test.
		assertEquals(new Decimal(4), Decimal.roundTo((Decimal)set("B9", "=SQRT(16)").getValue(), 6, 0));
		assertEquals(new Decimal(-46052, (short)-4), Decimal.roundTo((Decimal)set("B9", "=LN(0.01)").getValue(), 4, 0));
	}

	@Test
	public void errorsShowTheirCode() {
		set("A1", "1");
		assertEquals("#DIV/0!", set("B1", "=A1/0").getValueQuietly());
		assertEquals("#NAME?", set("B2", "=NOSUCH(1)").getValueQuietly());
		assertEquals("#NAME?", set("B3", "=A1+XY").getValueQuietly());
		assertEquals("#VALUE!", set("B4", "=SQRT(1,2)").getValueQuietly());
		// Syntax errors such as a trailing operator or an unclosed quote show #VALUE!, not an
		// exception.
		assertEquals("#VALUE!", set("B5", "=1+").getValueQuietly());
		assertEquals("#VALUE!", set("B6", "=\"open").getValueQuietly());
		set("C1", "=C2");
		// C1 and C2 refer to each other, and the loop shows as #REF!.
		assertEquals("#REF!", set("C2", "=C1+1").getValueQuietly());
	}

	@Test
	public void dependentFollowsAChangedCell() {
		set("A1", "2");
		set("B1", "=A1*10");
		set("C1", "=SUM(B1:B2)");
		assertEquals(new Decimal(20), value("C1"));
		set("A1", "3");
		// The change to A1 reaches C1 through B1: 3 * 10 = 30.
		assertEquals(new Decimal(30), value("C1"));

		sheet.autoRecalc = false;
		set("A1", "4");
		// With automatic recalculation off, C1 keeps its old 30 until recalculate(false) produces
		// 40.
		assertEquals(new Decimal(30), value("C1"));
		sheet.recalculate(false);
		assertEquals(new Decimal(40), value("C1"));
	}

	@Test
	public void insertAndDeleteShiftReferences() {
		set("A1", "1");
		set("A2", "2");
		set("A3", "3");
		set("B3", "=A1+A3");
		set("C5", "=SUM(A1:A3)");
		sheet.shift(3, 1, 1); // insert a row before row 2
		// B3 moves down to B4; A1 above the insert stays, while A3 becomes A4.
		assertEquals("=A1+A4", text("B4"));
		assertEquals("=SUM(A1:A4)", text("C6"));
		assertEquals(null, text("A2"));
		sheet.shift(4, 1, 1); // delete row 2
		assertEquals("=SUM(A1:A3)", text("C5"));
		assertEquals(new Decimal(6), value("C5"));
		sheet.shift(4, 0, 1); // delete row 1
		// Deleting row 1 removes A1, so the reference to it becomes #REF! and the cell's value is
		// the error.
		assertEquals("=A#REF!+A2", text("B2"));
		assertEquals("#REF!", value("B2"));

		set("E10", "=A10+B10");
		sheet.shift(1, 0, 2); // insert two columns before A
		// Inserting two columns before A moves E10 to G10 and both of its references right by two.
		assertEquals("=C10+D10", text("G10"));
		sheet.shift(2, 2, 1); // delete column C
		// Deleting column C breaks the reference to C10, while D10 shifts back to C10.
		assertEquals("=#REF!10+C10", text("F10"));
		assertEquals("#REF!", value("F10"));
	}

	@Test
	public void pasteShiftsRelativeReferencesOnly() {
		set("A1", "1");
		set("A2", "2");
		set("B1", "=A1+$A$1+A$1");
		sheet.paste(sheet.getCell(index("B1"), false), index("C2"));
		// Moving from B1 to C2 is one column and one row. A1 becomes B2, $A$1 stays, and A$1 moves
		// only its column to B$1.
		assertEquals("=B2+$A$1+B$1", text("C2"));
	}
}
