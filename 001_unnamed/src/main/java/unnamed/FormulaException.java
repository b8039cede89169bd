package unnamed;

/**
 * Thrown when a cell's text is not a valid formula
 */
public class FormulaException extends Exception {
	public FormulaException(String message) {
		super(message);
	}
}
