package unnamed;

import java.util.Date;
import java.util.Random;
import java.util.Vector;

public class Cell {

	// The sheet that contains this cell.
	private Sheet sheet;
	
	// Low order 16 bits are the cell index
	// Bit 16 is set once the formula has been parsed
	// Bit 17 is the error flag
	// Bit 18 is set while the cell is registered as a dependent at the sheet
	// Bit 19 is the uses currency flag
	// Bit 20 is the uses percent flag
	private int flags;
	
	// -1 unused, 1 value, 2 currency value, 3 percent value, 4 boolean value, 5 date value
	private short cellType;
	private String formulaText;
	private Object parsedValue;
	private Object result;
	
	// Cells currently being evaluated, used to detect circular references.
	private static Vector evaluating = new Vector(5);
	/**
	 * This is shared by all cells and set only around the single out-of-memory retry in getValue.
	 */
	private static boolean retrying = false;
	
	public static boolean debugMode = true;
	
	/**
	 * This is a sentinel compared by identity and never handed to callers.
	 */
	private static final Object nullMarker = new Object();
	
	public Cell(Sheet sheet, int index) {
		this.sheet = sheet;
		setCellIndex(index);
	}
	
	public int getCellIndex() {
		return flags & 0xffff;
	}
	
	public void setCellIndex(int index) {
		flags &= ~0xffff;
		flags |= index;
	}
	
	public String getDisplayText() {
		// A null formulaText means the input was classified, and the display is rendered from
		// parsedValue.
		if(formulaText == null) {
			if(cellType == -1 || parsedValue == null) {
				return null;
			} else if(cellType == 1) {
				return ((Decimal)parsedValue).formatFixed(-1, false);
			} else if(cellType == 2) {
				String sym = Decimal.getCurrencySymbol();
				// Only these symbols use formatCurrency. Any other locale symbol falls back to a
				// "$" prefix.
				if(Utils.objectsEqual("$", sym) ||
					Utils.objectsEqual("£", sym) ||
					Utils.objectsEqual("€", sym) ||
					Utils.objectsEqual("¥", sym))
						return ((Decimal)parsedValue).formatCurrency(-1, false);
				else
					return "$" + ((Decimal)parsedValue).formatFixed(-1, false);
			} else if(cellType == 3) {
				return ((Decimal)parsedValue).formatPercent(false);
			} else if(cellType == 4) {
				return ((Boolean)parsedValue).booleanValue() ? "TRUE" : "FALSE";
			} else if(cellType == 5) {
				Date curTime = (Date)parsedValue;
				return Utils.formatDate(curTime, Utils.classifyDate(curTime));
			} else {
				throw new RuntimeException("Unknown cell type");
			}
		}
		return formulaText;
	}
	
	// Sets the text of this cell as user input.
	public void setInputText(String formulaText) {
		setInput(formulaText, true);
	}
	
	// Sets the formula text for the cell and classifies it. If isUserInput
	// is true and the text changed, the cell is invalidated, which
	// notifies the sheet.
	public void setInput(String formulaText, boolean isUserInput) {
		String oldFormula = this.formulaText;
		this.formulaText = formulaText;
		// The type and parsed value are reset, so a failed classification leaves the cell untyped.
		cellType = -1;
		parsedValue = null;
		// The sheet is notified only for user input that actually changed.
		if(isUserInput && !Utils.objectsEqual(oldFormula, formulaText)) {
			invalidate();
		}
		// Finally, attempt to classify
		try {
			classifyValue();
		} catch(RuntimeException re) {
			if(debugMode)
				re.printStackTrace();
			// On a failed classification, user input is invalidated again, so the cached error
			// state is dropped and the sheet is notified.
			if(isUserInput) {
				invalidate();
			}
		}
		return;
	}
	
	// Attempts to determine the type of this cell.
	public void classifyValue() throws RuntimeException {
		// Formulas stay as text. Literal input is evaluated once here to find its type.
		if(isFormula())
			return;
		Object value = getValue();
		if(isError())
			return;
		// The currency and percent bits set during that evaluation decide the numeric type.
		if(value instanceof Decimal) {
			if(isCurrency())
				cellType = 2;
			else if(isPercent())
				cellType = 3;
			else
				cellType = 1;
			parsedValue = value;
			// Clearing the text makes getDisplayText rebuild the display from parsedValue.
			// Literals of other types keep their text.
			formulaText = null;
		} else if(value instanceof Boolean) {
			cellType = 4;
			parsedValue = value;
			formulaText = null;
		} else if(value instanceof Date) {
			cellType = 5;
			parsedValue = value;
			formulaText = null;
		}
	}
	
	// Returns a boolean determination as to whether this cell has a formula.
	public boolean isFormula() {
		String displayText = getDisplayText();
		if(displayText != null && displayText.length() != 0)
			return displayText.charAt(0) == '=';
		return false;
	}
	
	// Returns whether the last evaluation attempted earlier contained currency data.
	public final boolean isCurrency() {
		return (flags & (1 << 19)) != 0;
	}
	
	// Returns whether the last evaluation attempted earlier contained percentage data.
	public final boolean isPercent() {
		return (flags & (1 << 20)) != 0;
	}
	
	// Returns whether the last evaluation attempted earlier resulted in an error.
	public final boolean isError() {
		return (flags & (1 << 17)) != 0;
	}
	
	// Delegates to Utils.classifyDate.
	public final int toSerialNumber(Date date) {
		return Utils.classifyDate(date);
	}
	
	// Clears the cached result and notifies the sheet.
	public void invalidate() {
		// A cell registered at the sheet is removed before bit 18 is cleared below.
		if((flags & (1 << 18)) != 0) {
			sheet.removeDependent(this);
		}
		// Strip off all bits but leave the cell index.
		flags &= 0xffff;
		result = null;
		sheet.cellChanged(this);
	}
	
	// Scans the formula text for references to the given cell index,
	// either as a single reference or inside a range.
	public boolean referencesCell(int cellIndex) {
		// Only an evaluated cell that is registered at the sheet is scanned. Anything else reports
		// no reference.
		if(result == null || (flags & (1 << 18)) == 0)
			return false;
		String displayText = getDisplayText();
		// Text under three characters cannot hold "=" plus a reference, and a leading quote marks
		// literal text.
		if(displayText == null || displayText.length() <= 2 || displayText.charAt(0) == '\'')
			return false;
		// A range can legally follow a reference + colon. Anything else
		// that is not whitespace and not reference related discards
		// the current string buffer.
		char c;
		int len = displayText.length();
		boolean inQuote = false;

		StringBuffer sb = new StringBuffer(8);
		int state = 0;
		boolean isEndOfToken = false;
		boolean slashArmed = false;
		int[] rangeStart = null;
		
		try {
			int baseColumn = Cell.columnOf(cellIndex);
			int baseRow = Cell.rowOf(cellIndex);
			// Index 0 is skipped as the leading '='.
			for(int i=1; i<len; i++) {
				c = displayText.charAt(i);

				if(slashArmed)
					slashArmed = false;
				else {
					if(c == 34) {
						inQuote = !inQuote;
					} else if(c == '\\') {
						slashArmed = true;
					} else {
						if(inQuote)
							continue;
						// A second letter in a row discards the token, which drops function names
						// such as SUM. Only one letter followed by digits reaches state 2.
						if((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
							if(state != 0) {
								state = 0;
								sb.setLength(0);
							} else {
								state = 1;
								sb.append(c);
							}
						} else if(c >= '0' && c <= '9') {
							if(state == 1 || state == 2) {
								state = 2;
								sb.append(c);
							}
						} else if(c == '$' || c == ' ' || c == '\t') {
							// ignored
						} else if(c == ':') {
							// The buffer before ':' becomes the range start. A malformed start
							// throws, which the catch below turns into "no reference".
							state = 0;
							rangeStart = Cell.parseReference(sb.toString());
							sb.setLength(0);
						} else {
							if(state == 2) {
								isEndOfToken = true;
							} else if(state == 1) {
								state = 0;
								sb.setLength(0);
							}
						}
					}
				}

				// A reference ends at a foreign character or at the end of the text.
				if(isEndOfToken || i == len-1) {
					if(state == 2) {
						if(rangeStart == null) {
							// Single reference
							if(cellIndex == getIndex(Cell.parseReference(sb.toString())))
								return true;
						} else {
							// Range reference: check whether the cell lies inside the rectangle.
							int[] rangeEnd = Cell.parseReference(sb.toString());
							int cX0 = Cell.getColumn(rangeStart);
							int cX1 = Cell.getColumn(rangeEnd);
							int cY0 = Cell.getRow(rangeStart);
							int cY1 = Cell.getRow(rangeEnd);

							// The corners are normalized, so "C3:A1" covers the same rectangle as
							// "A1:C3".
							if(cX0 > cX1) {
								int tmp = cX0;
								cX0 = cX1;
								cX1 = tmp;
							}
							if(cY0 > cY1) {
								int tmp = cY0;
								cY0 = cY1;
								cY1 = tmp;
							}
							if(baseColumn >= cX0 && baseRow >= cY0 &&
								baseColumn <= cX1 && baseRow <= cY1)
									return true;
						}

						state = 0;
						sb.setLength(0);
						rangeStart = null;
					}
					isEndOfToken = false;
				}
			}
		} catch(Throwable e) {
			return false;
		}
		return false;
	}
	
	// Adjusts the cell references in the node tree for the given shift mode.
	// Returns bit 1 if a reference moved and bit 2 if a reference became invalid.
	private int adjustTokens(int mode, int offsetC, int offsetR, FormulaNode fn) {
		// In copy mode (0) the offsets are column and row deltas. In the insert and delete modes,
		// offsetC is the first column or row affected and offsetR is how many are inserted or
		// removed.
		int tc = fn.getType();
		int ret = 0;
		// Only intervene on simple references
		if(tc == 1006) {
			int[] sref = (int[])fn.lastArg();
			int column = getColumn(sref);
			int row = getRow(sref);
			switch(mode) {
				case 0: // copy
					// Absolute parts keep their position when copied. Copy results are not range
					// checked.
					if(Cell.isColumnAbsolute(sref) == false && offsetC != 0) {
						column += offsetC;
						ret |= 1;
					}
					if(Cell.isRowAbsolute(sref) == false && offsetR != 0) {
						row += offsetR;
						ret |= 1;
					}
					break;
				case 1: // insert columns
					// Inserting 2 columns at C (offsetC 2) moves D (3) to F (5). Any column above
					// 25 - 2 = 23 would pass Z, so it becomes invalid.
					if(column >= offsetC && column <= 25 - offsetR) {
						column += offsetR;
						ret |= 1;
					} else if(column > 25 - offsetR) {
						ret |= 2;
						column = 63;
					}
					break;
				case 2: // delete columns
					// Deleting 2 columns at C moves E (4) to C (2). References to C or D
					// themselves become invalid.
					if(column >= offsetC + offsetR) {
						column -= offsetR;
						ret |= 1;
					} else if(column >= offsetC && column < offsetC + offsetR) {
						ret |= 2;
						column = 63;
					}
					break;
				case 3: // insert rows
					// Rows follow the same rule as columns, with 98 as the last row index that
					// insertion may reach.
					if(row >= offsetC && row <= 98 - offsetR) {
						row += offsetR;
						ret |= 1;
					} else if(row > 98 - offsetR) {
						ret |= 2;
						row = 1023;
					}
					break;
				case 4: // delete rows
					if(row >= offsetC + offsetR) {
						row -= offsetR;
						ret |= 1;
					} else if(row >= offsetC && row < offsetC + offsetR) {
						ret |= 2;
						row = 1023;
					}
					break;
			}
			if(ret != 0) {
				// Store the new reference.
				Cell.setIndex(sref, Cell.toIndex(column, row));
			}
		} else {
			for(int i=0; i<fn.argCount(); i++) {
				Object obj = fn.getArg(i);
				if(obj instanceof FormulaNode) {
					ret |= adjustTokens(mode, offsetC, offsetR, (FormulaNode)obj);
				}
			}
		}			
		return ret;
	}
	
	// Shifts the references in this cell's formula according to the given
	// mode and offsets, and rewrites the formula text if anything changed.
	public void shiftReferences(int mode, int colOffset, int rowOffset) {
		FormulaNode fn = null;
		try {
			// Parse formula if it hasn't been parsed yet
			if((flags & (1 << 16)) == 0)
				fn = parseFormula();
			// No references to worry about
			if((flags & (1 << 18)) == 0)
				return;
			// Parse the formula from scratch
			if(fn == null)
				fn = parseFormula();
		} catch(Throwable t) {
			// If an error has occurred while parsing, not much we can do.
			if(debugMode)
				t.printStackTrace();
			return;
		}
		int tokenChk = 0;
		// An invalidated reference goes through setInputText, so the cell is invalidated and the
		// sheet notified. A plain move only rewrites and reclassifies the text.
		if((tokenChk = adjustTokens(mode, colOffset, rowOffset, fn)) != 0) {
			// Recompile the formula
			StringBuffer sb = new StringBuffer("=");
			appendTokenText(fn, sb, true);
			// Set the formula now
			if((tokenChk & 2) != 0) {
				// A reference became invalid: set it as user input
				setInputText(sb.toString());
			} else {
				setInput(sb.toString(), false);
			}
		}
	}
	
	// Converts the formula node tree back to formula text, recursing as needed.
	private static void appendTokenText(FormulaNode fn, StringBuffer sb, boolean nonLocal) {
		int tc = fn.getType();
		Object obj = null;
		FormulaNode arg1 = null;
		FormulaNode arg2 = null;
		String tmpStr = null;
		
		if(fn.argCount() > 0) {
			obj = fn.getArg(0);
			if(obj instanceof FormulaNode) {
				arg1 = (FormulaNode)obj;
			}
		}
		if(fn.argCount() > 1) {
			obj = fn.getArg(1);
			if(obj instanceof FormulaNode) {
				arg2 = (FormulaNode)obj;
			}
		}
		
		// Easy types first
		switch(tc) {
			// Basic values, uses obj
			case 5:
			case 7:
			case 11:
			case 1008:
			case 1009:
			case 1010:
				sb.append((String)obj);
				break;
			// With nonLocal set, strings are written back in double quotes. Otherwise a single
			// quote is used.
			case 9: // string
				if(nonLocal)
					sb.append((char)34);
				else
					sb.append('\'');
				sb.append((String)obj);
				if(nonLocal)
					sb.append((char)34);
				break;
			// Unaries
			case 10:
			case 1000:
			case 1001:
				switch(tc) {
					case 10: tmpStr = "$"; break;
					case 1000: tmpStr = "+"; break;
					case 1001: tmpStr = "-"; break;
				}
				sb.append(tmpStr);
				appendTokenText(arg1, sb, nonLocal);
				break;
			case 31: // percent
				appendTokenText(arg1, sb, nonLocal);
				sb.append("%");
				break;
			// Comparisons
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
				
			// Binary operators
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
				// The comparisons fall through into this block and share the infix output. No
				// parentheses are added here, so grouping survives only through explicit 1011
				// nodes.
				switch(tc) {
					case 15: tmpStr = ">";
					break;

					case 16: tmpStr = "<";
					break;

					case 17: tmpStr = "=";
					break;

					case 18: tmpStr = "<=";
					break;

					case 19: tmpStr = ">=";
					break;

					case 20: tmpStr = "<>";
					break;

					case 21: tmpStr = "+";
					break;

					case 22: tmpStr = "-";
					break;

					case 23: tmpStr = "*";
					break;

					case 24: tmpStr = "/";
					break;

					case 25: tmpStr = "^";
					break;

					case 26: tmpStr = "&";
					break;
				}
				appendTokenText(arg1, sb, nonLocal);
				sb.append(tmpStr);
				appendTokenText(arg2, sb, nonLocal);
				break;

			case 1011: // parentheses, recurses
				sb.append('(');
				appendTokenText(arg1, sb, nonLocal);
				sb.append(')');
				break;

			case 1006: // simple reference
				sb.append(Cell.formatReference((int[])fn.lastArg()));
				break;

			case 1007: // range
				appendTokenText(arg1, sb, nonLocal);
				sb.append(':');
				appendTokenText(arg2, sb, nonLocal);
				break;

			case 1005: // function call
				// Argument 0 of a call node is the function name. The remaining arguments are the
				// parameter nodes.
				sb.append(fn.getArg(0)); // function name
				sb.append('(');
				for(int i=1; i<fn.argCount(); i++) {
					if(i != 1)
						sb.append(',');
					appendTokenText((FormulaNode)fn.getArg(i), sb, nonLocal);
				}
				sb.append(')');
				break;

			default:
				throw new RuntimeException("#VALUE!: " + tc);
		}
		return;
	}
	
	// Parse the formula
	private FormulaNode parseFormula() throws FormulaException, RuntimeException {
		FormulaNode fn;
		String displayText = getDisplayText();
		// Unregister first, so re-parsing never leaves a duplicate registration at the sheet. Bit
		// 18 always mirrors the registration.
		if((flags & (1 << 18)) != 0) {
			// unset flag bit 18
			flags &= ~(1 << 18);
			sheet.removeDependent(this);
		}
		// Bit 16 is set before parsing, so a parse that throws still counts as attempted.
		flags |= (1 << 16);
		fn = Parser.parse(displayText);
		if(FormulaNode.hasReference) {
			sheet.addDependent(this);
			flags |= (1 << 18);
		}
		return fn;
	}
	
	private Object evaluateFunction(FormulaNode node) throws RuntimeException {
		int fi = node.getFuncIndex();
		Object eval = null;
		Object obj;
		// Each operand is evaluated with this function's index as its invoke mode. That lets a
		// range operand return the aggregate this function expects.
		Object[] operands = new Object[node.argCount()-1];
		
		int count = 0;
		for(int i=1; i<node.argCount(); i++) {
			obj = node.getArg(i);
			operands[count++] = evaluateNode((FormulaNode)obj, fi);
		}
		
		switch(fi) {
			// Statistical functions
			case 0: // SUM
			case 37: // COUNT
			case 38: // AVERAGE
				Decimal sum = Decimal.ZERO;
				Object tmpObj;
				// Running count of values for the average
				int countCells = 0;
				// Operand i comes from argument node i + 1, whose type tells whether it was a range.
				int type;
				for(int i=0; i<operands.length; i++) {
					tmpObj = operands[i];
					if(tmpObj == null) continue;
					
					switch(fi) {
						case 0:
							sum = sum.add((Decimal)convert(tmpObj, Utils.decimalClass));
							break;
						// COUNT only counts numbers or dates
						case 37:
							// Under COUNT a range operand arrives already counted, as a Decimal,
							// so it is added directly.
							type = ((FormulaNode)node.getArg(i + 1)).getType();
							if(type == 1007) {
								sum = sum.add((Decimal)tmpObj);
							} else if(isNumeric(tmpObj)) {
								sum = sum.add(Decimal.ONE);
							}
							break;
						// AVERAGE sums numbers and booleans; ranges deliver their sum and count.
						case 38:
							// Under AVERAGE a range operand arrives as { sum, count }. That keeps
							// cells skipped inside the range out of the divisor.
							type = ((FormulaNode)node.getArg(i + 1)).getType();
							if(type == 1007) {
								Object[] tmp = (Object[])tmpObj;
								sum = sum.add((Decimal)tmp[0]);
								countCells += ((Integer)tmp[1]).intValue();
							} else if((isNumeric(tmpObj) || tmpObj instanceof Boolean)) {
								sum = sum.add((Decimal)convert(tmpObj, Utils.decimalClass));
								countCells++;
							} else if(type == 1006) {
								// skip values of referenced cells that are not numbers
							} else  {
								FormulaNode.error = "#VALUE!";
								throw new RuntimeException(FormulaNode.error);
							}
							break;
						default: break;
					}
				}
					
				eval = sum;
				// Only AVERAGE increments countCells. An AVERAGE with nothing counted returns the
				// zero sum instead of dividing by zero.
				if(countCells > 0)
					eval = sum.divideLong(countCells);
				break;
			// Mathematical functions
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			// Number formatting functions
			case 19:
			case 20:
			case 36:
				Decimal val0 = (Decimal)convert(operands[0], Utils.decimalClass);
				switch(fi) {
					case 5: val0 = Decimal.sin(val0); break;
					case 6: val0 = Decimal.cos(val0); break;
					case 7: val0 = Decimal.tan(val0); break;
					case 8: val0 = Decimal.asin(val0); break;
					case 9: val0 = Decimal.acos(val0); break;
					case 10: val0 = Decimal.atan(val0); break;
					case 11: val0 = Decimal.log10(val0); break;
					case 12: val0 = Decimal.ln(val0); break;
					case 13: val0 = Decimal.expTaylor(val0); break;
					case 14: val0 = Decimal.sqrt(val0); break;
					case 15: val0 = Decimal.abs(val0); break;
					case 19: // ROUND
						val0 = Decimal.roundTo(val0, 0, 2);
						break;
					case 20:
						Decimal dec = Decimal.ZERO;
						if(operands.length == 2)
							dec = (Decimal)convert(operands[1], Utils.decimalClass);
						val0 = Decimal.roundTo(val0, (int)dec.toLongValue(), 0);
						break;
					case 36:
						int decimals;
						// This function defaults to 2 decimals. A true third argument keeps the
						// decimals, and negative decimals round before formatting.
						int ops = operands.length;
						if(ops >= 2)
							decimals = (int)((Decimal)convert(operands[1], Utils.decimalClass)).toLongValue();
						else
							decimals = 2;
						boolean discardDecimals = true;
						if(ops == 3)
							discardDecimals = !((Boolean)convert(operands[2], Utils.booleanClass)).booleanValue();
						if(decimals < 0)
							val0 = Decimal.roundTo(val0, decimals, 0);
						// This returns a formatted String directly, without passing through eval.
						return val0.formatGrouped(decimals, true, discardDecimals);
				}
				eval = val0;
				break;
			case 16: eval = Decimal.PI; break;
			case 17: eval = Decimal.E; break;

			case 21: // RAND
				Random rnd = new Random();
				// The value is held in a long, so negating Integer.MIN_VALUE cannot overflow.
				long rand = rnd.nextInt();
				if(rand < 0)
					rand = -rand;
				short se = -1;
				
				// se ends at minus the digit count, so 12345 gives se = -5.
				long tmpVal = rand;
				while((tmpVal /= 10) != 0)
					se--;
				
				eval = new Decimal(rand, se);
				break;
			case 18: // POWER
			case 24: // DATE
			case 25: // TIME
			case 39: // PMT
				Decimal first = (Decimal)convert(operands[0], Utils.decimalClass);
				Decimal second = (Decimal)convert(operands[1], Utils.decimalClass);

				switch(fi) {
					case 18: eval = Decimal.pow(first, second); break;
					case 24: 
						Decimal day = (Decimal)convert(operands[2], Utils.decimalClass);
						eval = Utils.buildDate(null, (int)first.toLongValue(), (int)second.toLongValue(), (int)day.toLongValue(), 0, 0, 0, 0);
						break;

					case 25: 
						Decimal seconds = (Decimal)convert(operands[2], Utils.decimalClass);
						eval = Utils.buildDate(null, 1970, 1, 1, (int)first.toLongValue(), (int)second.toLongValue(), (int)seconds.toLongValue(), 0);
						break;

					case 39:
						Decimal presentValue = (Decimal)convert(operands[2], Utils.decimalClass);
						Decimal futureValue = Decimal.ZERO;
						if(operands.length >= 4)
							futureValue = (Decimal)convert(operands[3], Utils.decimalClass);
						int payType = 0;
						if(operands.length == 5)
							payType = (int)((Decimal)convert(operands[4], Utils.decimalClass)).toLongValue();
						Decimal opRate = Decimal.ONE.add(first);
						Decimal comBase = Decimal.pow(opRate, second);
						Decimal payment;
						if(payType == 1) {
							payment = presentValue.multiply(Decimal.pow(opRate, second.subtract(Decimal.ONE)));
							payment = payment.add(futureValue.divide(opRate)).multiply(first).divide(comBase.subtract(Decimal.ONE));
						} else {
							payment = futureValue.negate().subtract(presentValue.multiply(comBase));
							payment = payment.multiply(first).divide(Decimal.ONE.subtract(comBase));
						}
						payment = payment.negate();
						eval = payment;
						// A PMT result marks the cell as currency.
						flags |= (1 << 19);
						break;
				}
				break;
			case 23: // TODAY
				int[] today = Utils.dateToFields(null, new Date());
				eval = Utils.buildDate(null, today[0], today[1], today[2], 0, 0, 0, 0);
				break;
			case 22: eval = new Date(); break; // NOW
			case 26:
			case 27:
				Decimal curDay = Utils.toDay((Date)convert(operands[0], Utils.dateClass));
				switch(fi) {
					case 26: eval = Decimal.roundTo(curDay, 0, 2); break;
					case 27: 
						eval = Decimal.fraction(curDay);
						break;
				}
				break;
			// YEAR, MONTH, DAY, HOUR, MINUTE, SECOND
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
				Date date = (Date)convert(operands[0], Utils.dateClass);
				switch(fi) {
					case 28: eval = new Decimal(Utils.dateToFields(null, date)[0]); break;
					case 29: eval = new Decimal(Utils.dateToFields(null, date)[1]); break;
					case 30: eval = new Decimal(Utils.dateToFields(null, date)[2]); break;
					case 31: eval = new Decimal(Utils.dateToFields(null, date)[3]); break;
					case 32: eval = new Decimal(Utils.dateToFields(null, date)[4]); break;
					case 33: eval = new Decimal(Utils.dateToFields(null, date)[5]); break;
					default:
						eval = Decimal.PI; // NOT USED, placeholder
				}
				break;

			// Logical
			case 1: // IF
				// Returns only one of the two parameters, based on what the condition resolved to.
				boolean check = false;
				// An empty condition counts as false and selects the third operand.
				if(operands[0] != null) {
					check = ((Boolean)convert(operands[0], Utils.booleanClass)).booleanValue();
				}
				if(check) {
					eval = operands[1];
				} else {
					eval = operands[2];
				}
				break;
			// For an AND, we return the first false case. If that doesn't occur,
			// we return the last one, true.
			case 2:
			// For an OR, we return the first true case. If that doesn't occur,
			// we return whatever we got last, which is false.
			case 3:
				// Empty operands are skipped. If all are empty, both AND and OR return FALSE.
				Boolean accum = Utils.FALSE;
				for(int i=0; i<operands.length; i++) {
					obj = operands[i];
					
					// Empty values are ignored.
					if(obj == null) continue;

					switch(fi) {
						case 2:
							accum = (Boolean)convert(obj, Utils.booleanClass);
							if(accum == false)
								return accum;
							break;
						case 3:
							accum = (Boolean)convert(obj, Utils.booleanClass);
							// return the first true we get.
							if(accum == true)
								return accum;
							break;
					}
				}
				eval = accum;
				break;
			case 4: // NOT
				boolean preVal = ((Boolean)convert(operands[0], Utils.booleanClass)).booleanValue();
				eval = preVal ? Utils.FALSE : Utils.TRUE;
				break;
			case 34:
				eval = Utils.TRUE;
				break;
			case 35:
				eval = Utils.FALSE;
				break;
		}
		return eval;
	}
	
	/**
	 * A cross conversion function supporting all type conversions where one or more parameters
	 * have the correct conversion class. If the target class does not give valid or approximate results,
	 * return the same object sent in on the way out.
	 */
	private static final Object convert(Object obj, Class convertTo) throws RuntimeException {
		// This is set before any conversion, so a failing cast or parse reports #VALUE!.
		FormulaNode.error = "#VALUE!";
		if(obj == null) {
			if(convertTo == Utils.decimalClass) {
				return Decimal.ZERO;
			} else if(convertTo == Utils.stringClass) {
				return "";
			} else if(convertTo == Utils.booleanClass) {
				return Utils.FALSE;
			} else if(convertTo == Utils.dateClass) {
				return new Date(0);
			}
		} else if(obj instanceof Decimal) {
			Decimal math = (Decimal)obj;
			if(convertTo == Utils.decimalClass) {
				return math;
			} else if(convertTo == Utils.stringClass) {
				return math.toString();
			} else if(convertTo == Utils.booleanClass) {
				return !math.equals(Decimal.ZERO) ? Utils.TRUE : Utils.FALSE;
			} else if(convertTo == Utils.dateClass) {
				return Utils.fromDay(math);
			}
		} else if(obj instanceof String) {
			String str = (String)obj;
			if(convertTo == Utils.decimalClass) {
				// A string that is not a number is read as a date and converted to a day number.
				try {
					return Decimal.parse(str, 10);
				} catch(Throwable t) {
					// Fall-through back to date case
					Date date = new Date();
					Utils.parseDate(str, date);
					return Utils.toDay(date);
				}
			} else if(convertTo == Utils.stringClass) {
				return str;
			} else if(convertTo == Utils.booleanClass) {
				return Utils.parseBoolean(str);
			} else if(convertTo == Utils.dateClass) {
				Date date = new Date();
				Utils.parseDate(str, date);
				return date;
			}
		} else if(obj instanceof Boolean) {
			Boolean b = (Boolean)obj;
			if(convertTo == Utils.decimalClass) {
				return b.booleanValue() ? Decimal.ONE : Decimal.ZERO;
			} else if(convertTo == Utils.stringClass) {
				return b.booleanValue() ? "TRUE" : "FALSE";
			} else if(convertTo == Utils.booleanClass) {
				return b;
			} else if(convertTo == Utils.dateClass) {
				return b.booleanValue() ? new Date(1) : new Date(0);
			}
		} else if(obj instanceof Date) {
			Date d = (Date)obj;
			if(convertTo == Utils.decimalClass) {
				return Utils.toDay(d);
			} else if(convertTo == Utils.stringClass) {
				return Utils.toDay(d).toString();
			} else if(convertTo == Utils.booleanClass) {
				return !Utils.toDay(d).equals(Decimal.ZERO) ? Utils.TRUE : Utils.FALSE;
			} else if(convertTo == Utils.dateClass) {
				return d;
			}
		}
		// An unknown target class returns the input unchanged.
		return obj;
	}
	
	/**
	 * Compares two objects and returns either a negative, a zero, or a positive number.
	 * If either object is a string, the comparison is done on strings, otherwise on numbers.
	 */
	private static int compareValues(Object obj0, Object obj1) throws RuntimeException {
		// When either side is a String, String.compareTo is used, which is case-sensitive and
		// lexicographic.
		if(obj0 instanceof String) {
			return ((String)obj0).compareTo((String)convert(obj1, Utils.stringClass));
		} else if(obj1 instanceof String) {
			return ((String)convert(obj0, Utils.stringClass)).compareTo((String)obj1);
		} else {
			Decimal left = (Decimal)convert(obj0, Utils.decimalClass);
			Decimal right = (Decimal)convert(obj1, Utils.decimalClass);
			if(left.equals(right)) {
				return 0;
			} else if(left.lessThan(right)) {
				return -1;
			} else {
				return 1;
			}
		}
	}
	
	/**
	 * Parses a string into an object. If the string parses correctly into a date then
	 * the date is returned as an object, else the Decimal representation is returned.
	 */
	private Object parseStringValue(Object obj) {
		if(obj instanceof String) {
			String str = (String)obj;
			Date date = new Date();
			// The date is tried before the number. A string that is neither makes Decimal.parse
			// throw.
			try {
				Utils.parseDate(str, date);
				return date;
			} catch(IllegalArgumentException iae) {
				// ignore
			}
			return Decimal.parse(str, 10);
		}
		return obj;
	}
	
	private Object applyOperator(int operation, Object obj0, Object obj1) throws RuntimeException {
		Object left;
		Object right;
		Object value;
		FormulaNode.error = "#VALUE!";
		switch(operation) {
			case 31: // percent
				// Percent and currency operators mark the whole cell, and classifyValue reads that
				// mark to choose cellType.
				flags |= (1 << 20);
				left = convert(obj0, Utils.decimalClass);
				left = ((Decimal)left).divideLong(100L);
				return left;

			// This case falls through to return the operand unchanged.
			case 10: // currency
				flags |= (1 << 19);
			case 1000: // unary plus
				return obj0;

			case 1001: // unary minus
				left = convert(obj0, Utils.decimalClass);
				left = ((Decimal)left).negate();
				return left;

			case 21: // plus
				left = parseStringValue(obj0);
				right = parseStringValue(obj1);
				// A null side counts as absent rather than zero. Adding anything to a date yields
				// a date.
				if(left == null && right == null) {
					return null;
				} else if(left == null) {
					value = convert(right, Utils.decimalClass);
				} else if(right == null) {
					value = convert(left, Utils.decimalClass);
				} else {
					value = ((Decimal)convert(left, Utils.decimalClass)).add((Decimal)convert(right, Utils.decimalClass));
				}
				if(left instanceof Date || right instanceof Date) {
					value = convert(value, Utils.dateClass);
				}
				return value;

			case 22: // minus
				left = parseStringValue(obj0);
				right = parseStringValue(obj1);
				value = ((Decimal)convert(left, Utils.decimalClass)).subtract((Decimal)convert(right, Utils.decimalClass));
				// Date minus date stays a day count. Date minus number becomes a date again.
				if(left instanceof Date && right instanceof Date) {
					// do nothing, the difference stays a number
				} else if(left instanceof Date || right instanceof Date) {
					value = convert(value, Utils.dateClass);
				}
				return value;

			case 23: // multiply
				left = convert(obj0, Utils.decimalClass);
				right = convert(obj1, Utils.decimalClass);
				return ((Decimal)left).multiply((Decimal)right);
			case 24: // divide
				left = convert(obj0, Utils.decimalClass);
				right = convert(obj1, Utils.decimalClass);
				value = ((Decimal)left).divide((Decimal)right);
				// Division by zero is detected through a NaN quotient.
				if(((Decimal)value).isNaN()) {
					FormulaNode.error = "#DIV/0!";
					throw new RuntimeException("#DIV/0!");
				}				
				return value;
			case 25: // power
				left = convert(obj0, Utils.decimalClass);
				right = convert(obj1, Utils.decimalClass);
				return Decimal.pow((Decimal)left, (Decimal)right);

			case 26: // concatenate
				obj0 = convert(obj0, Utils.stringClass);
				obj1 = convert(obj1, Utils.stringClass);
				return ((String)obj0) + ((String)obj1);

			// Comparisons
			case 15:
				return Utils.toBoolean(compareValues(obj0, obj1) > 0);
			case 16:
				return Utils.toBoolean(compareValues(obj0, obj1) < 0);
			case 17:
				// Equality uses equals without coercion, so a Decimal and a String never match. An
				// empty cell equals only another empty cell.
				return Utils.toBoolean(Utils.objectsEqual(obj0, obj1));
			case 18:
				return Utils.toBoolean(compareValues(obj0, obj1) <= 0);
			case 19:
				return Utils.toBoolean(compareValues(obj0, obj1) >= 0);
			case 20:
				return Utils.toBoolean(!Utils.objectsEqual(obj0, obj1));
			default:
				throw new RuntimeException();
		}
	}
	
	private boolean isNumeric(Object operandTmp) {
		if(operandTmp instanceof Decimal || operandTmp instanceof Date)
			return true;
		if(operandTmp instanceof String) {
			try {
				// Only an IllegalArgumentException means "not numeric". Any other exception
				// propagates.
				if(convert(operandTmp, Utils.decimalClass) != operandTmp)
					return true;
				else
					return false;
			} catch(IllegalArgumentException iae) {
				return false;
			}
		}
		return false;
	}
	
	private void throwRefError() {
		FormulaNode.error = "#REF!";
		throw new RuntimeException(FormulaNode.error);
	}
	
	private Object evaluateNode(FormulaNode node, int invokeMode) throws RuntimeException {
		// The value cached on the node is returned first. It is stored only after a successful
		// evaluation below.
		Object obj = node.getValue();
		if(obj != null) return obj;
		switch(node.getType()) {
			case 1005: // function call
				obj = evaluateFunction(node);
				break;

			case 1006: // simple reference
				int index = getIndex((int[])node.lastArg());
				Cell tmpCell = sheet.getCell(index, false);
				if(tmpCell != null) {
					// A referenced cell still under evaluation is a circular reference. Any error
					// inside a referenced cell also surfaces here as #REF!.
					if(evaluating.contains(tmpCell))
						throwRefError();
					try {
						obj = tmpCell.getValue();
					} catch(RuntimeException re) {
						throwRefError();
					}
					// COUNT does not inherit currency or percent marks, so a count is never
					// formatted as money.
					if(invokeMode != 37) {
						if(tmpCell.isCurrency())
							flags |= (1 << 19);
						if(tmpCell.isPercent())
							flags |= (1 << 20);
					}
				}
				break;

			case 1011: // parentheses
				// Mode -1 makes a range directly inside parentheses fail with #VALUE!.
				obj = evaluateNode((FormulaNode)node.getArg(0), -1);
				break;

			// The allowed modes are 0, 2, 3, 37 and 38. Any other mode fails.
			case 1007: // range
				// Ranges are only valid as arguments of SUM, AND, OR, COUNT and AVERAGE.
				if(invokeMode != 0 && invokeMode != 2 && invokeMode != 3 && invokeMode != 37 && invokeMode != 38) {
					FormulaNode.error = "#VALUE!";
					throw new RuntimeException("#VALUE!");
				}
				// For the first cell and the last cell, build a set of
				// references we can iterate over.
				FormulaNode fn1 = (FormulaNode)node.getArg(0);
				FormulaNode fn2 = (FormulaNode)node.getArg(1);
				Decimal sum = Decimal.ZERO;
				int[] ref1 = (int[])fn1.lastArg();
				int[] ref2 = (int[])fn2.lastArg();
				Object tmpObj = null;
				Boolean countRet = null;
				int countUsed = 0;
				int c1 = Cell.getColumn(ref1);
				int c2 = Cell.getColumn(ref2);
				int r1 = Cell.getRow(ref1);
				int r2 = Cell.getRow(ref2);
				
				if(c1 > c2) {
					int tmp = c1;
					c1 = c2;
					c2 = tmp;
				}
				if(r1 > r2) {
					int tmp = r1;
					r1 = r2;
					r2 = tmp;
				}

				// Cells are visited column by column. For AND and OR the scan stops at the first
				// deciding value.
				cells:
				for(int i=c1; i<=c2; i++) {
					for(int j=r1; j<=r2; j++) {
						// Dereference through sheet object
						index = Cell.toIndex(i, j);
						tmpCell = sheet.getCell(index, false);
						if(tmpCell != null) {
							if(evaluating.contains(tmpCell)) {
								throwRefError();
							}
							try {
								tmpObj = tmpCell.getValue();
							} catch(RuntimeException re) {
								throwRefError();
							}
							// Only NULL cells are to be skipped.
							if(tmpObj != null) {
								switch(invokeMode) { 
									case 0:
										try {										
											sum = sum.add((Decimal)convert(tmpObj, Utils.decimalClass));
										} catch(IllegalArgumentException iae) {
											// not a number, skipped
										}
										break;
									case 2:
										countRet = (Boolean)convert(tmpObj, Utils.booleanClass);
										// AND ends at the first false value
										if(!countRet.booleanValue())
											break cells;
										break;
									case 3:
										countRet = (Boolean)convert(tmpObj, Utils.booleanClass);
										// OR ends at the first true value
										if(countRet.booleanValue())
											break cells;
										break;
									case 37:
										if(isNumeric(tmpObj)) {
											sum = sum.add(Decimal.ONE);
										}
										break;
									case 38:
										if(isNumeric(tmpObj) || tmpObj instanceof Boolean) {
											sum = sum.add((Decimal)convert(tmpObj, Utils.decimalClass));
											countUsed++;
										}
										break;
								}
							}
							if(invokeMode != 37) {
								if(tmpCell.isCurrency())
									flags |= (1 << 19);
								if(tmpCell.isPercent())
									flags |= (1 << 20);
							}
						}
					}
				}
				// countRet stays null unless an AND or OR met a value. In that case the numeric
				// sum is returned, which is zero for an empty range.
				if(invokeMode == 38) {
					obj = new Object[] { sum, new Integer(countUsed) };
				} else {
					obj = countRet != null ? countRet : sum;
				}
				break;

			default:
				Object node1 = node.argCount() < 1 ? null : node.getArg(0);
				Object node2 = node.argCount() < 2 ? null : node.getArg(1);
				// for unary operators only the first reference is present.
				Object obj1 = node1 == null ? null : evaluateNode((FormulaNode)node1, -1);
				Object obj2 = node2 == null ? null : evaluateNode((FormulaNode)node2, -1);
				obj = applyOperator(node.getType(), obj1, obj2);
				break;
		}
		// A NaN from any node becomes #VALUE! and is not cached on the node.
		if(obj instanceof Decimal && ((Decimal)obj).isNaN()) {
			throw new RuntimeException("#VALUE!");
		}
		node.setValue(obj);
		return obj;
	}
	
	// fetches the current value of this cell; parsing it if necessary
	public Object getValue() throws RuntimeException {
		// nullMarker records an evaluation that produced null, so a null result field can keep
		// meaning "not evaluated yet" and trigger a fresh evaluation.
		if(result == Cell.nullMarker)
			return null;

		// While the error bit is set, result holds the error text, and every later call throws it
		// again until invalidate() clears the cache.
		if(result != null) {
			if((flags & (1 << 17)) != 0) {
				throw new RuntimeException((String)result);
			} else {
				return result;
			}
		}
		// An empty or lone "=" input yields "" and caches nothing, so it is checked again on every
		// call.
		if(Cell.isEmpty(getDisplayText())) return "";
		// The cell stays in the shared evaluating list until the finally block. evaluateNode
		// checks that list, so a reference back to any cell still on it fails with #REF!.
		evaluating.addElement(this);
		// This is the default error text. Operators and functions overwrite it with a more
		// specific code, such as #DIV/0! or #REF!, just before they throw.
		FormulaNode.error = "#VALUE!";
		flags &= ~(1 << 17);
		try {
			FormulaNode fn = parseFormula();
			result = evaluateNode(fn, -1);
			if(result != null)
				return result;
			else {
				result = Cell.nullMarker;
				return null;
			}
		} catch(OutOfMemoryError moe) {
			// Only one retry is allowed. The static retrying flag makes a second OutOfMemoryError,
			// including one from the recursive getValue() below, store #MEM! instead of looping.
			if(retrying) {
				result = "#MEM!";
				flags |= (1 << 17);
				throw new RuntimeException("#MEM!");
			}

			// Jettison other ref'd values so we can
			// build our cell.
			retrying = true;
			try {
				sheet.recalculate(true);
				return getValue();
			} finally {
				retrying = false;
			}
		} catch(FormulaException fe) {
			// A parse failure always reports #VALUE!, whatever FormulaNode.error holds.
			result = "#VALUE!";
			flags |= (1 << 17);
			throw new RuntimeException("Cell value is not valid!");
		} catch(Throwable t) {
			result = FormulaNode.error;
			flags |= (1 << 17);
			if(debugMode)
				t.printStackTrace();
			throw new RuntimeException(FormulaNode.error);
		} finally {
			evaluating.removeElement(this);
		}
	}
	
	// fetches current value of this cell, errors are returned instead of thrown.
	public Object getValueQuietly() {
		// On failure, result already holds the error string, so callers receive the error text in
		// place of a value.
		try {
			return getValue();
		} catch(RuntimeException re) {
			// error code is already set in result
			return result;
		}
	}
	
	// Returns whether the given string, interpreted as a formula,
	// is empty. For example, if the string contains only '=',
	// returns true.
	public static boolean isEmpty(String formula) {
		// A lone "=" counts as empty.
		return formula == null || formula.length() == 0 || (formula.length() == 1 && formula.charAt(0) == '=');
	}
	
	// Parses a cell coordinate. If parsing is not successful
	// throws an exception.
	public static int[] parseReference(String text) throws RuntimeException {
		int absFlags = 0;
		int column = 0;
		int pos = 0;
		char c = text.charAt(pos++);
		if(c == '$') {
			absFlags = 1;
			c = text.charAt(pos++);
		}
		c = Character.toUpperCase(c);
		if(c >= 'A' && c <= 'Z') {
			column = c - 'A';
			// A letter with nothing after it makes charAt throw StringIndexOutOfBoundsException
			// rather than the RuntimeException below.
			if(text.charAt(pos) == '$') {
				absFlags |= 2;
				pos++;
			}
			try {
				// The index packs the reference as row * 64 + column with a zero-based row. For
				// example, "B3" gives 1 + (3 - 1) * 64 = 129. Bit 1 of absFlags marks a '$' before
				// the letter and bit 2 a '$' before the digits.
				int index = column + (Integer.parseInt(text.substring(pos)) - 1) * 64;
				return new int[] { absFlags, index };
			} catch(NumberFormatException nfe) {
				if(debugMode)
					nfe.printStackTrace();
			}
		}
		throw new RuntimeException("Cell reference is not valid!");
	}
	
	// Builds a text approximation of the cell index
	public static String formatReference(int[] data) throws RuntimeException {
		// Column 63 and row 1023 are the markers adjustTokens stores for a reference that no
		// longer exists. Both fall outside the checked ranges and render as "#REF!".
		int x = data[1] % 64;
		StringBuffer sb = new StringBuffer(3);
		int y = data[1] / 64;
		if((data[0] & 1) != 0)
			sb.append('$');
		if(x >= 0 && x <= 25)
			sb.append((char)('A' + x));
		else
			sb.append("#REF!");
		if((data[0] & 2) != 0)
			sb.append('$');
		if(y >= 0 && y <= 1022)
			sb.append(String.valueOf(y + 1));
		else
			sb.append("#REF!");
		return sb.toString();
	}

	/**
	 * Unlike formatReference, this adds no '$' and does no range check.
	 */
	public static String formatCellIndex(int index) {
		int column = index % 64;
		int row = index / 64;
		StringBuffer sb = new StringBuffer(3);
		sb.append((char)('A' + column));
		sb.append(String.valueOf(row + 1));
		return sb.toString();
	}
	
	// access method for reference arrays
	public static final boolean isColumnAbsolute(int[] ref) {
		return (ref[0] & 1) != 0;
	}
	
	public static final boolean isRowAbsolute(int[] ref) {
		return (ref[0] & 2) != 0;
	}
	
	public static final int getColumn(int[] ref) {
		return ref[1] % 64;
	}
	
	public static final int getRow(int[] ref) {
		return ref[1] / 64;
	}

	public static final int columnOf(int ref) {
		return ref % 64;
	}
	
	public static final int rowOf(int ref) {
		return ref / 64;
	}
	
	public static final int getIndex(int[] ref) {
		return ref[1];
	}
	
	/**
	 * Columns must stay below 64, or they would spill into the next row.
	 */
	public static final int toIndex(int column, int row) {
		return row * 64 + column;
	}
	
	public static final void setIndex(int[] ref, int index) {
		ref[1] = index;
	}
}


/** Note: Cell has two different states: Parsed and dirty.
 * When it's dirty, it contains the formula to be evaluated later.
 * When it is parsed, it contains its own cached result.
 */
