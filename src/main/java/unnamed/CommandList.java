/*
 * A growable list of objects (callers cast what they take out), with the cursor of the list's
 * menu and the rows its scroll window shows: firstVisible to lastVisible, pageSize rows at most.
 */
package unnamed;

import java.util.Vector;

public class CommandList {

    private final Vector items;

    /** The entry the cursor is on. */
    public int selected;

    /** First and last entry the scroll window shows. */
    public int firstVisible;
    public int lastVisible;

    /** Rows the scroll window holds. */
    public int pageSize;

    public CommandList() {
        items = new Vector();
    }

    public CommandList(int capacity) {
        items = new Vector(capacity);
    }

    public final void add(Object item) {
        items.addElement(item);
    }

    public final void insert(int index, Object item) {
        items.insertElementAt(item, index);
    }

    public final Object get(int index) {
        return items.elementAt(index);
    }

    public final void set(int index, Object item) {
        items.setElementAt(item, index);
    }

    public final int size() {
        return items.size();
    }

    public final int indexOf(Object item) {
        return items.indexOf(item);
    }

    public final void remove(int index) {
        items.removeElementAt(index);
    }

    public final void remove(Object item) {
        items.removeElement(item);
    }

    public final void swap(int i, int j) {
        Object o = items.elementAt(i);
        items.setElementAt(items.elementAt(j), i);
        items.setElementAt(o, j);
    }

    /** Empties the list and puts the cursor and window back at the top. */
    public final void clear() {
        items.removeAllElements();
        selected = 0;
        firstVisible = 0;
        lastVisible = 0;
    }
}
