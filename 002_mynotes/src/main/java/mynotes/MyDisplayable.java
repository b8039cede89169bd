package mynotes;

/**
 * A screen that can be shown again, as the screens call each other back.
 */
public interface MyDisplayable {

    public void activate();
}
