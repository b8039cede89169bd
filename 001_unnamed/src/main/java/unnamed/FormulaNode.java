/*
 * Holds one parsed formula element: a type code, an argument vector and a value, checked by
 * validate once the parser has added the arguments. Argument 0 carries the raw text, which
 * validate turns into a number, string, boolean or parsed reference. For functions, validate
 * instead looks the name up in FUNCTION_NAMES and checks the remaining argument count. The static
 * error field is shared by all nodes and holds the spreadsheet error for whichever step throws.
 */
package unnamed;

import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Representation of a formula node
 *
 */
public class FormulaNode implements Node {
	private int type;
	private Vector arguments;
	private Object value;
	/**
	 * Index into FUNCTION_NAMES, stored only after a function node passes its argument check;
	 * until then it keeps the int default 0.
	 */
	private int funcIndex;
	
	/**
	 * Shared by every node; validate sets it before each step that can throw, so a caller catching
	 * the exception can show the matching error text.
	 */
	public static String error;
	/**
	 * Set by the parser when the formula holds a cell reference; Cell registers such a formula at
	 * its sheet as a dependent.
	 */
	public static boolean hasReference;
	/**
	 * The validate switch matches on positions in this array, so inserting or reordering a name
	 * shifts every later case; for example, FIXED must stay at 36.
	 */
	private static final String[] FUNCTION_NAMES = new String[] {
		"SUM","IF","AND","OR","NOT","SIN","COS","TAN","ASIN","ACOS","ATAN","LOG",
		"LN","EXP","SQRT","ABS","PI","E","POWER","INT","ROUND","RAND","NOW","TODAY",
		"DATE","TIME","DATEVALUE","TIMEVALUE","YEAR","MONTH","DAY","HOUR","MINUTE",
		"SECOND","TRUE","FALSE","FIXED","COUNT","AVERAGE", "PMT"
	};
	
	/**
	 * Constructor
	 * @param type
	 */
	public FormulaNode(int type) {
		this.type = type;
		arguments = new Vector(3);
	}

	public FormulaNode(int type, Object arg) {
		this(type);
		addArg(arg);
	}
	
	public int getType() {
		return type;
	}
	
	public int getFuncIndex() {
		return funcIndex;
	}
	
	public Object getArg(int index) {
		return arguments.elementAt(index);
	}
	/**
	 * Vector.lastElement throws NoSuchElementException when no argument was added.
	 */
	public Object lastArg() throws NoSuchElementException {
		return arguments.lastElement();
	}
	public void addArg(Object arg) {
		arguments.addElement(arg);
	}

	public int argCount() {
		return arguments.size();
	}

	public final Object getValue() {
		return value;
	}

	public final void setValue(Object value) {
		this.value = value;
	}

	/**
	 * Needs at least one argument, since argument 0 is read before any type check; type codes not
	 * listed here leave the node unchanged.
	 */
	public void validate() throws RuntimeException {
		int type = getType();
		Object arg = getArg(0);
		switch (type) {
				case 1006 : // reference
					error = "#NAME?";
					// The parsed reference is appended, so argument 0 keeps the reference text and
					// the result sits after it.
					addArg(Cell.parseReference((String)arg));
					break;
				case 1005 : // function
					error = "#NAME?";
					int funcIndex = Utils.indexOf(arg,FUNCTION_NAMES);
					if(funcIndex >= 0) {
						// the first argument holds the function name
						int argCount = argCount() - 1;
						boolean valid = true;
						switch(funcIndex) {
							case 0 : // SUM(value1,value2...30)
							case 2 : // AND(value1,value2...30)
							case 3 : // OR(value1,value2...30)
							case 36: // FIXED(value,decimals,noCommas)
							case 37: // COUNT(value1,value2...30)
							case 38: // AVERAGE(value1,values2...30)
								if(argCount < 1) {
									valid = false;
								} else {
									switch(funcIndex) {
										case 36://FIXED
											// FIXED takes one to three arguments, and the other
											// functions in this group take one to thirty.
											if(argCount > 3)
												valid = false;
											break;
										default:
											if(argCount > 30)
												valid = false;
									}
								}
								break;
							case 1 : // IF(booleanExpression,trueValue,falseValue)
							case 24 : // DATE(year,month,day)
							case 25 : // TIME(hour,min,sec)
								if(argCount != 3)
									valid = false;
								break;
							case 4 : // NOT(value)
							case 5 : // SIN(value)
							case 6 : // COS(value)
							case 7 : // TAN(value)
							case 8 : // ASIN(value)
							case 9 : // ACOS(value)
							case 10 : // ATAN(value)
							case 11 : // LOG(value)
							case 12 : // LN(value)
							case 13 : // EXP(value)
							case 14 : // SQRT(value)
							case 15 : // ABS(value)
							case 19 : // INT(value)
							case 26 : // DATEVALUE(dateText)
							case 27 : // TIMEVALUE(timeText)
							case 28 : // YEAR(serialNumber)
							case 29 : // MONTH(serialNumber)
							case 30 : // DAY(serialNumber)
							case 31 : // HOUR(serialNumber)
							case 32 : // MINUTE(serialNumber)
							case 33 : // SECOND(serialNumber)
								if(argCount != 1)
									valid = false;
								break;
							case 16: // PI()
							case 17: // E()
							case 21: // RAND()
							case 22: // NOW()
							case 23: // TODAY()
							case 34 : // TRUE()
							case 35 : // FALSE()
								if(argCount > 0)
									valid = false;
								break;
							case 18 : // POWER(base,exponent)
								if(argCount != 2)
									valid = false;
								break;
							case 20 : // ROUND(value[,decimal])
								if(argCount != 1 && argCount != 2)
									valid = false;
								break;
							case 39: // PMT
								// PMT accepts three, four or five arguments.
								if(argCount < 3 || argCount > 5)
									valid = false;
								break;
						}
						if(valid) {
							this.funcIndex = funcIndex;
						} else {
							// Only the arity failure switches error to #VALUE!; an unknown name
							// below leaves #NAME? in place.
							error = "#VALUE!";
							throw new RuntimeException("Wrong number of argument(s)");
						}
					} else {
						throw new RuntimeException("Function name is not valid");
					}
					break;
				case 5 : // fall
				case 7 :
					error = "#NUM!";
					// Both codes 5 and 7 go through Decimal.parse in base 10 while error is #NUM!,
					// so a throw from it reports #NUM!.
					setValue(Decimal.parse((String)arg,10));
					break;
				case 9 : // string
					error = "#VALUE!";
					setValue(arg);
					break;
				case 11 : // boolean
					error = "#VALUE!";
					setValue(Utils.parseBoolean((String)arg));
					break;
			}
	}
	
}
