package unnamed;

/**
 * A piece of the screen tree: a screen, a window, a dialog or an effect.
 * Plain children are painted with their parent; modal children are painted
 * over it and take its input until they close.
 */
public interface Element {

    /** Paints this element and its plain children. */
    void paint(Graphics2 g);

    /** Input for this element: key, or pointer x << 16 | y, and its type (0-4). */
    void handleInput(int key, int type);

    /** Called once a frame, before painting. */
    void update();

    /** A child's report: type 0 closed, other types as the child defines. */
    void onEvent(int type, Object source, Object value);

    /** Builds the element from its script, where it has one. */
    void enter();

    /** Teardown when the element leaves the screen. */
    void onHide();

    void add(Element child);

    void remove(Element child);

    /** Shows a modal child over this element. */
    void showScreen(Element child);

    void setVisible(boolean visible);

    boolean isVisible();

    void setParent(Element parent);

    /** Closes this element: it leaves its parent, is torn down and reports the close. */
    void close();

    /** Paints this element, then its modal children over it. */
    void paintTree(Graphics2 g);

    /** Hands input to the topmost modal child, or to this element. */
    void dispatchInput(int key, int type);

    /** Updates this element and its modal children. */
    void updateTree();
}
