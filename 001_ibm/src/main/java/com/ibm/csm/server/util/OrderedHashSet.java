/*
 * Keeps elements unique while remembering their position. A HashSet answers membership and rejects
 * duplicates, and an ArrayList holds the same elements in insertion or index order. Each mutating
 * method asks the set first and changes the list only when the set changed, so both hold the same
 * elements. Position, size, arrays and iteration come from the list, and membership comes from the
 * set. The iterators wrap list iterators and refuse remove and set, so they cannot change the list
 * behind the set's back.
 */
package com.ibm.csm.server.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Spliterator;

/**
 * Class that is a combination of a HashSet and a list which maintains no duplicated
 * elements, but it does respect the order of the entries.
 *
 */
public class OrderedHashSet<E> implements Set<E>, Collection<E>, List<E>
{
    /**
     * Holds the elements in order and backs get, indexOf, size, toArray and iteration.
     */
    private List<E> myOrderedList;
    /**
     * Holds the same elements as the list for hash lookups; each add checks it first to reject
     * duplicates.
     */
    private Set<E> mySet;

    public OrderedHashSet()
    {
        myOrderedList = new ArrayList<E>();
        mySet = new HashSet<E>();
    }

    /**
     * i is the initial capacity given to both backing collections.
     */
    public OrderedHashSet(int i)
    {
        myOrderedList = new ArrayList<E>(i);
        mySet = new HashSet<E>(i);
    }

    @Override
    public boolean add(E o)
    {
        // Set.add returns false for an element already present, so adding "a" to [a, b] leaves the
        // list unchanged and returns false, keeping the original position.
        boolean didNotExist = mySet.add(o);
        if (didNotExist)
            myOrderedList.add(o);
        return didNotExist;
    }

    @Override
    public boolean addAll(Collection<? extends E> c)
    {
        boolean modified = false;
        for (E o : c)
        {
            // OR-ing keeps true once any element was new; adding [a, b, b] to [a] appends only b
            // and returns true.
            modified |= add(o);
        }
        return modified;
    }

    @Override
    public void clear()
    {
        myOrderedList.clear();
        mySet.clear();
    }

    @Override
    public boolean contains(Object o)
    {
        return mySet.contains(o);
    }

    @Override
    public boolean containsAll(Collection<?> c)
    {
        return mySet.containsAll(c);
    }

    @Override
    public boolean isEmpty()
    {
        return mySet.isEmpty();
    }

    @Override
    public Iterator<E> iterator()
    {
        // Wrapping the list iterator blocks remove, which would drop an element from the list
        // while leaving it in the set.
        return new OrderedSetIterator<E>(myOrderedList.iterator());
    }

    @Override
    public boolean remove(Object o)
    {
        // The set answers whether o is present, so the linear list removal runs only for members.
        boolean removed = mySet.remove(o);
        if (removed)
            myOrderedList.remove(o);

        return removed;
    }

    @Override
    public boolean removeAll(Collection<?> c)
    {
        boolean modified = false;
        for (Object o : c)
        {
            modified |= remove(o);
        }
        return modified;
    }

    @Override
    public boolean retainAll(Collection<?> c)
    {
        // The set is filtered first, and the list is filtered by the same collection only when the
        // set lost something.
        boolean modified = mySet.retainAll(c);
        if (modified)
        {
            // A change happened, keep the ordered list in step with the set
            modified |= myOrderedList.retainAll(c);
        }

        return modified;
    }

    @Override
    public int size()
    {
        // Size comes from the list; because both collections hold the same elements, it equals the
        // set size.
        return myOrderedList.size();
    }

    @Override
    public Object[] toArray()
    {
        return myOrderedList.toArray();
    }


    @Override
    public <T> T[] toArray(T[] a)
    {
        return myOrderedList.toArray(a);
    }

    @Override
    public void add(int index, E element)
    {
        // A duplicate is ignored rather than moved, so index has no effect when the element
        // already exists.
        boolean modified = mySet.add(element);
        if (modified)
        {
            myOrderedList.add(index, element);
        }
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c)
    {
        boolean modified = false;
        for (E o : c)
        {
            if (mySet.add(o))
            {
                // index advances only for new elements, so they keep the collection's order;
                // inserting [x, a, y] at 1 into [a, b] gives [a, x, y, b].
                myOrderedList.add(index++, o);
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public E get(int index)
    {
        return myOrderedList.get(index);
    }

    @Override
    public int indexOf(Object o)
    {
        // Do not use mySet.indexOf, since HashSet doesn't really have a concept of an index.
        return myOrderedList.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o)
    {
        // Do not use mySet.lastIndexOf, since HashSet doesn't really have a concept of an index.
        return myOrderedList.lastIndexOf(o);
    }

    @Override
    public ListIterator<E> listIterator()
    {
        // The set is shared so that add through the iterator can reject duplicates.
        return new OrderedSetListIterator<E>(myOrderedList.listIterator(), mySet);
    }

    @Override
    public ListIterator<E> listIterator(int index)
    {
        return new OrderedSetListIterator<E>(myOrderedList.listIterator(index), mySet);
    }

    @Override
    public E remove(int index)
    {
        // Removal by position happens in the list first, and the removed element is then dropped
        // from the set.
        E o = myOrderedList.remove(index);
        if (null != o)
            mySet.remove(o);
        return o;
    }

    @Override
    public E set(int index, E element)
    {
        E old = null;
        // Only a new element replaces the slot, and the replaced element then leaves the set;
        // set(0, c) on [a, b] gives [c, b] and returns a.
        if (mySet.add(element))
        {
            // Element doesn't exist yet
            old = myOrderedList.set(index, element);
            if (old != null)
                mySet.remove(old);
        }
        return old;
    }

    @Override
    public List<E> subList(int fromIndex, int toIndex)
    {
        return myOrderedList.subList(fromIndex, toIndex);
    }

    @Override
    public String toString()
    {
        // Prints one element per line between brackets, in list order.
        StringBuilder sb = new StringBuilder("[\n");
        for (E o : myOrderedList)
        {
            sb.append(o);
            sb.append("\n");
        }
        sb.append("]\n");
        return sb.toString();
    }

    @Override
    public Spliterator<E> spliterator()
    {
        // Set and List both supply a default spliterator, so the class must choose one; List's
        // follows the list order.
        return List.super.spliterator();
    }

    /**
     * Read-only forward iterator over the ordered list.
     */
    public static class OrderedSetIterator<E> implements Iterator<E>
    {
        private final Iterator<E> myIterator;

        public OrderedSetIterator(Iterator<E> iterator)
        {
            myIterator = iterator;
        }

        @Override
        public boolean hasNext()
        {
            return myIterator.hasNext();
        }

        @Override
        public E next()
        {
            return myIterator.next();
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException("We don't support this!");
        }
    }

    /**
     * List iterator that can insert only elements not yet in the shared set.
     */
    public static class OrderedSetListIterator<E> implements ListIterator<E>
    {
        private final ListIterator<E> myListIterator;
        private final Set<E> mySet;

        public OrderedSetListIterator(ListIterator<E> iterator, Set<E> set)
        {
            myListIterator = iterator;
            mySet = set;
        }

        @Override
        public void add(E o)
        {
            // As in add(int, E), a duplicate is ignored and keeps its first position.
            if (mySet.add(o))
                myListIterator.add(o);
        }

        @Override
        public boolean hasNext()
        {
            return myListIterator.hasNext();
        }

        @Override
        public boolean hasPrevious()
        {
            return myListIterator.hasPrevious();
        }

        @Override
        public E next()
        {
            return myListIterator.next();
        }

        @Override
        public int nextIndex()
        {
            return myListIterator.nextIndex();
        }

        @Override
        public E previous()
        {
            return myListIterator.previous();
        }

        @Override
        public int previousIndex()
        {
            return myListIterator.previousIndex();
        }

        @Override
        public void remove()
        {
            // Remove and set would change the list without updating the set, so they are refused.
            throw new UnsupportedOperationException("Not supported by this custom data structure.");
        }

        @Override
        public void set(E o)
        {
            throw new UnsupportedOperationException("Not supported by this custom data structure.");
        }
    }
}
