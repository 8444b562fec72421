/*
 * Wraps a ListIterator over the delegate list of a WrappedList so that each operation defined here
 * calls refresh() before forwarding to the underlying iterator. add also calls the owner's
 * addToMap() when the list was empty before the insert.
 */
package app.push.core;

import java.util.List;
import java.util.ListIterator;

public final class WrappedListIterator extends WrappedCollection implements ListIterator {
  public final WrappedList owner;

  public WrappedListIterator(WrappedList wrappedList) {
    super(wrappedList);
    this.owner = wrappedList;
  }

  public WrappedListIterator(WrappedList wrappedList, int i) {
    // Starts at position i through List.listIterator, which throws IndexOutOfBoundsException when
    // i is below 0 or above the list size.
    super(wrappedList, ((List) wrappedList.delegate).listIterator(i));
    this.owner = wrappedList;
  }

  @Override
  // java.util.ListIterator
  public final void add(Object obj) {
    WrappedList wrappedList = this.owner;
    // Emptiness must be read before the insert, because afterwards the list is never empty; only
    // the first element added to an empty list triggers addToMap.
    boolean isEmpty = wrappedList.isEmpty();
    refresh();
    ((ListIterator) this.delegate).add(obj);
    wrappedList.ancestor.getClass();
    if (isEmpty) {
      wrappedList.addToMap();
    }
  }

  @Override
  // java.util.ListIterator
  public final boolean hasPrevious() {
    refresh();
    return ((ListIterator) this.delegate).hasPrevious();
  }

  @Override
  // java.util.ListIterator
  public final int nextIndex() {
    refresh();
    return ((ListIterator) this.delegate).nextIndex();
  }

  @Override
  // java.util.ListIterator
  public final Object previous() {
    refresh();
    return ((ListIterator) this.delegate).previous();
  }

  @Override
  // java.util.ListIterator
  public final int previousIndex() {
    refresh();
    return ((ListIterator) this.delegate).previousIndex();
  }

  @Override
  // java.util.ListIterator
  public final void set(Object obj) {
    refresh();
    ((ListIterator) this.delegate).set(obj);
  }
}
