package unnamed;

/**
 * A node of a parsed formula
 */
public interface Node {
}
