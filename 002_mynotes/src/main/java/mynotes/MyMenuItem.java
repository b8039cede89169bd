package mynotes;

/**
 * The action of a MyMenu row.
 */
public interface MyMenuItem {

    public void menuAction();
}
