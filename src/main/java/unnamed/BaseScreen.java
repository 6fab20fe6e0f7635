/*
 * Keeps two lists: plain children, which are painted and updated with this element, and modal
 * children, which paintTree draws over it, updateTree updates after it and dispatchInput hands
 * input to. Input reaches only the topmost modal, and through it that modal's own topmost, so this
 * element hears keys only while no modal is open. close takes the element out of its owner, tears
 * it down through onHide, which by default releases every child, and then reports type 0 to the
 * former owner.
 */
package unnamed;

import java.util.Vector;

/** The common body of every element: children, modal children, closing and teardown. */
public abstract class BaseScreen implements Element {

    private Vector children = new Vector(2, 2);
    private Vector modals = new Vector(1, 1);
    private Element parent;
    private boolean modal;
    private boolean visible = true;

    public final void setModal(boolean modal) {
        this.modal = modal;
    }

    public final boolean isModal() {
        return modal;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setParent(Element parent) {
        this.parent = parent;
    }

    public final Element getParent() {
        return parent;
    }

    /** Adds a plain child; a modal one (a dialog) is shown as a modal child. */
    public void add(Element child) {
        if (child == null)
            return;
        // A modal BaseScreen goes to the modal list through showScreen, so it gets input instead
        // of being painted as a plain child.
        if (child instanceof BaseScreen && ((BaseScreen) child).isModal()) {
            showScreen(child);
            return;
        }
        child.setParent(this);
        children.addElement(child);
    }

    public void remove(Element child) {
        // The child is dropped from both lists; one that is in neither is ignored.
        children.removeElement(child);
        modals.removeElement(child);
    }

    public void showScreen(Element child) {
        if (child == null)
            return;
        child.setParent(this);
        modals.addElement(child);
    }

    /** The topmost modal child, or null. */
    public final Element getTopModal() {
        // The last one shown is the topmost, so it is the one that gets input.
        return modals.isEmpty() ? null : (Element) modals.lastElement();
    }

    public void paint(Graphics2 g) {
        for (int i = 0; i < children.size(); i++) {
            Element child = (Element) children.elementAt(i);
            if (child.isVisible())
                child.paint(g);
        }
    }

    public final void paintTree(Graphics2 g) {
        if (visible)
            paint(g);
        // Modals are painted even when this element is hidden, in the order shown, so later ones
        // cover earlier ones.
        for (int i = 0; i < modals.size(); i++)
            ((Element) modals.elementAt(i)).paintTree(g);
    }

    public void handleInput(int key, int type) {
    }

    public final void dispatchInput(int key, int type) {
        Element top = getTopModal();
        if (top != null)
            top.dispatchInput(key, type);
        else
            handleInput(key, type);
    }

    public void update() {
        updateChildren();
    }

    /** Updates the plain children. */
    public final void updateChildren() {
        for (int i = 0; i < children.size(); i++)
            ((Element) children.elementAt(i)).update();
    }

    public final void updateTree() {
        update();
        for (int i = 0; i < modals.size(); i++)
            ((Element) modals.elementAt(i)).updateTree();
    }

    public void onEvent(int type, Object source, Object value) {
    }

    public void enter() {
    }

    public void onHide() {
        release();
    }

    public final void close() {
        // The owner is kept because parent is cleared before the close is reported to it.
        Element owner = parent;
        if (owner != null)
            owner.remove(this);
        onHide();
        parent = null;
        // The report comes after teardown, so the owner sees an element that is already gone from
        // its lists.
        if (owner != null)
            owner.onEvent(0, this, new Integer(0));
    }

    /** Base cleanup: tears down and drops every child. */
    public final void release() {
        // Walking from the end keeps the remaining indices valid if a child's teardown removes it
        // from the list.
        for (int i = children.size() - 1; i >= 0; i--)
            ((Element) children.elementAt(i)).onHide();
        for (int i = modals.size() - 1; i >= 0; i--)
            ((Element) modals.elementAt(i)).onHide();
        children.removeAllElements();
        modals.removeAllElements();
    }
}
