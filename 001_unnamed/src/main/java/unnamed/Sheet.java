package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A sheet: its cells keyed by index (row * 64 + column), its properties and the cells whose
 * formulas hold references
 */
public class Sheet extends PropertySet {
	private String name;
	private Hashtable cells = new Hashtable();
	// Cells registered by Cell.parseFormula because their formula holds a reference
	private Vector dependents = new Vector();
	// 1 once the sheet is saved to the record store
	private int saveState;
	private boolean modified;
	// When false, a changed cell leaves its dependents as they are until recalculate is called.
	public boolean autoRecalc = true;

	public Sheet(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSaveState(int saveState) {
		this.saveState = saveState;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public int getCellCount() {
		return cells.size();
	}

	public Enumeration cells() {
		return cells.elements();
	}

	public void addCell(Cell cell) {
		cells.put(new Integer(cell.getCellIndex()), cell);
	}

	public Cell getCell(int index, boolean create) {
		Cell cell = (Cell)cells.get(new Integer(index));
		if(cell == null && create) {
			cell = new Cell(this, index);
			addCell(cell);
		}
		return cell;
	}

	public void addDependent(Cell cell) {
		dependents.addElement(cell);
	}

	public void removeDependent(Cell cell) {
		dependents.removeElement(cell);
	}

	// Invalidates the dependents whose formulas reference the changed cell. Each of them calls
	// back here from invalidate, so the change runs on through their own dependents.
	public void cellChanged(Cell cell) {
		if(!autoRecalc)
			return;
		Cell[] registered = new Cell[dependents.size()];
		dependents.copyInto(registered);
		for(int i=0; i<registered.length; i++) {
			if(registered[i].referencesCell(cell.getCellIndex()))
				registered[i].invalidate();
		}
	}

	// Drops the cached results of the formula cells, or of every cell when all is set.
	public void recalculate(boolean all) {
		Enumeration e = cells.elements();
		while(e.hasMoreElements()) {
			Cell cell = (Cell)e.nextElement();
			if(all || cell.isFormula())
				cell.invalidate();
		}
	}

	// Inserts (mode 1 columns, 3 rows) or deletes (mode 2 columns, 4 rows) count columns or rows
	// at first, moving the cells behind them and shifting every formula's references the same way.
	public void shift(int mode, int first, int count) {
		boolean columns = mode <= 2;
		Hashtable moved = new Hashtable();
		Enumeration e = cells.elements();
		while(e.hasMoreElements()) {
			Cell cell = (Cell)e.nextElement();
			cell.shiftReferences(mode, first, count);
			int column = Cell.columnOf(cell.getCellIndex());
			int row = Cell.rowOf(cell.getCellIndex());
			int position = columns ? column : row;
			if(position >= first) {
				if(mode == 1 || mode == 3)
					position += count;
				else if(position >= first + count)
					position -= count;
				else
					position = 99;
			}
			// Deleted cells and cells pushed past Z or row 99 are dropped.
			if(position > (columns ? 25 : 98)) {
				removeDependent(cell);
				continue;
			}
			cell.setCellIndex(columns ? Cell.toIndex(position, row) : Cell.toIndex(column, position));
			moved.put(new Integer(cell.getCellIndex()), cell);
		}
		cells = moved;
		recalculate(true);
	}

	// Puts the text of a copied cell into the cell at index, moving its relative references by
	// the distance between the two cells.
	public void paste(Cell source, int index) {
		Cell target = getCell(index, true);
		target.setInputText(source.getDisplayText());
		target.shiftReferences(0, Cell.columnOf(index) - Cell.columnOf(source.getCellIndex()),
			Cell.rowOf(index) - Cell.rowOf(source.getCellIndex()));
	}
}
