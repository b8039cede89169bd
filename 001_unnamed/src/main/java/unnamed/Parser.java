package unnamed;

import java.util.Date;

/**
 * Parses the text of a cell into a tree of FormulaNode objects. Text starting with '=' is a
 * formula, anything else a literal value.
 */
public class Parser {
	// Token types besides the node types the tokens turn into; 0 ends the stream
	private static final int END = 0, OPEN = 1, CLOSE = 2, COMMA = 3, COLON = 4;

	// The binary operator types of each precedence level, lowest first: comparisons,
	// concatenation, addition, multiplication, power
	private static final int[] LEVEL_FIRST = { 15, 26, 21, 23, 25 };
	private static final int[] LEVEL_LAST = { 20, 26, 22, 24, 25 };

	private Token current;

	public static FormulaNode parse(String text) throws FormulaException {
		FormulaNode.hasReference = false;
		if(text == null || !text.startsWith("="))
			return parseLiteral(text == null ? "" : text);
		Parser parser = new Parser();
		parser.current = tokenize(text);
		FormulaNode fn = parser.parseLevel(0);
		if(parser.current.type != END)
			throw new FormulaException("Unexpected " + parser.current.text);
		return fn;
	}

	// A literal is a date or time, a number with an optional currency symbol before it or '%'
	// after it, TRUE or FALSE, or else text; a leading quote always makes text.
	private static FormulaNode parseLiteral(String text) {
		if(text.startsWith("'"))
			return leaf(9, text.substring(1));
		try {
			Date date = new Date();
			Utils.parseDate(text, date);
			FormulaNode fn = new FormulaNode(1008, text);
			fn.setValue(date);
			return fn;
		} catch(RuntimeException re) {
			// not a date
		}
		try {
			boolean currency = text.length() > 1 && "$\u00a3\u20ac\u00a5".indexOf(text.charAt(0)) >= 0;
			boolean percent = text.endsWith("%");
			FormulaNode fn = leaf(7, text.substring(currency ? 1 : 0, text.length() - (percent ? 1 : 0)));
			if(percent)
				fn = new FormulaNode(31, fn);
			return currency ? new FormulaNode(10, fn) : fn;
		} catch(RuntimeException re) {
			// not a number
		}
		try {
			return leaf(11, text);
		} catch(RuntimeException re) {
			return leaf(9, text);
		}
	}

	private static FormulaNode leaf(int type, String text) {
		FormulaNode fn = new FormulaNode(type, text);
		fn.validate();
		return fn;
	}

	private static Token tokenize(String text) throws FormulaException {
		Token first = Token.create(END);
		Token last = first;
		int length = text.length();
		int i = 1;
		while(true) {
			while(i < length && text.charAt(i) <= ' ')
				i++;
			Token token = Token.create(END);
			last.next = token;
			last = token;
			if(i == length) {
				token.text = "";
				return first.next;
			}
			int start = i;
			char c = text.charAt(i++);
			if(Character.isDigit(c) || c == '.') {
				while(i < length && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.'))
					i++;
				token.type = 7;
			} else if(c == '"') {
				i = text.indexOf('"', i) + 1;
				if(i == 0)
					throw new FormulaException("Missing quote");
				token.type = 9;
				token.text = text.substring(start + 1, i - 1);
				continue;
			} else if(c == '$' && i < length && Character.isDigit(text.charAt(i))) {
				token.type = 10;
			} else if(Character.isLetter(c) || c == '$') {
				while(i < length && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '$'))
					i++;
				int next = i;
				while(next < length && text.charAt(next) <= ' ')
					next++;
				token.text = text.substring(start, i).toUpperCase();
				if(next < length && text.charAt(next) == '(')
					token.type = 1005;
				else if(token.text.equals("TRUE") || token.text.equals("FALSE"))
					token.type = 11;
				else
					token.type = 1006;
				continue;
			} else if(c == '<' || c == '>' || c == '=') {
				token.type = c == '>' ? 15 : c == '<' ? 16 : 17;
				char d = i < length ? text.charAt(i) : ' ';
				if(c != '=' && d == '=' || c == '<' && d == '>') {
					token.type = d == '>' ? 20 : c == '<' ? 18 : 19;
					i++;
				}
			} else if("+-*/^&%(),:".indexOf(c) >= 0) {
				token.type = new int[] { 21, 22, 23, 24, 25, 26, 31, OPEN, CLOSE, COMMA, COLON }["+-*/^&%(),:".indexOf(c)];
			} else if(text.startsWith("#REF!", start)) {
				// A reference that a deleted row or column has invalidated
				FormulaNode.error = "#REF!";
				throw new RuntimeException(FormulaNode.error);
			} else {
				throw new FormulaException("Unexpected " + c);
			}
			token.text = text.substring(start, i);
		}
	}

	private void next() {
		current = current.next;
	}

	private void expect(int type) throws FormulaException {
		if(current.type != type)
			throw new FormulaException("Unexpected " + current.text);
		next();
	}

	// Left-associative binary operators of the given precedence level and above
	private FormulaNode parseLevel(int level) throws FormulaException {
		if(level == LEVEL_FIRST.length)
			return parseUnary();
		FormulaNode fn = parseLevel(level + 1);
		while(current.type >= LEVEL_FIRST[level] && current.type <= LEVEL_LAST[level]) {
			fn = new FormulaNode(current.type, fn);
			next();
			fn.addArg(parseLevel(level + 1));
		}
		return fn;
	}

	// Unary plus, minus and currency before an operand, percent after it
	private FormulaNode parseUnary() throws FormulaException {
		int type = current.type == 21 ? 1000 : current.type == 22 ? 1001 : current.type == 10 ? 10 : 0;
		if(type != 0) {
			next();
			return new FormulaNode(type, parseUnary());
		}
		FormulaNode fn = parseOperand();
		while(current.type == 31) {
			next();
			fn = new FormulaNode(31, fn);
		}
		return fn;
	}

	private FormulaNode parseOperand() throws FormulaException {
		Token token = current;
		next();
		switch(token.type) {
			case 7:
			case 9:
			case 11:
				return leaf(token.type, token.text);
			case 1006:
				FormulaNode.hasReference = true;
				FormulaNode fn = leaf(1006, token.text);
				if(current.type != COLON)
					return fn;
				next();
				if(current.type != 1006)
					throw new FormulaException("Unexpected " + current.text);
				fn = new FormulaNode(1007, fn);
				fn.addArg(leaf(1006, current.text));
				next();
				return fn;
			case 1005:
				fn = new FormulaNode(1005, token.text);
				expect(OPEN);
				if(current.type != CLOSE) {
					fn.addArg(parseLevel(0));
					while(current.type == COMMA) {
						next();
						fn.addArg(parseLevel(0));
					}
				}
				expect(CLOSE);
				fn.validate();
				return fn;
			case OPEN:
				fn = new FormulaNode(1011, parseLevel(0));
				expect(CLOSE);
				return fn;
		}
		throw new FormulaException("Unexpected " + token.text);
	}
}
