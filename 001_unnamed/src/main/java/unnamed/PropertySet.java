package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Table of values keyed by int
 */
public class PropertySet {
	private Hashtable properties = new Hashtable();

	public void clear() {
		properties.clear();
	}

	public void put(int key, Object value) {
		properties.put(new Integer(key), value);
	}

	public Object get(int key) {
		return properties.get(new Integer(key));
	}

	public int size() {
		return properties.size();
	}

	// The keys are Integer objects.
	public Enumeration keys() {
		return properties.keys();
	}
}
