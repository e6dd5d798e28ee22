/*
 * Stores elements in a growable Object array whose first size slots are filled in order. add
 * shifts the tail right to open a slot, remove shifts it left to close one, and each growth
 * appends a line to records.
 */
package com.example.demo.controller.arraylist;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MyArrayList<E> {
    /**
     * Slots from size onward are null; remove and clear reset the slots they free.
     */
    Object[] elementData;
    /** one entry per growth, e.g. "grow 2 -> 3" */
    List<String> records = new ArrayList<>();
    int size;

    public MyArrayList() {
        this(10);
    }

    public MyArrayList(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException("Illegal Capacity: " + capacity);
        }
        elementData = new Object[capacity];
    }

    public boolean add(E e) {
        add(size, e);
        return true;
    }

    public void add(int index, E e) {
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }
        // Growing before the shift means arraycopy has a free slot at index size to shift into.
        if (size == elementData.length) {
            grow();
        }
        System.arraycopy(elementData, index, elementData, index + 1, size - index);
        elementData[index] = e;
        size++;
    }

    /** new length = old + old / 2, at least old + 1 */
    private void grow() {
        int old = elementData.length;
        // A length of 10 grows to 15. For lengths 0 and 1 the half step adds nothing, so old + 1
        // is taken instead (0 -> 1, 1 -> 2).
        int len = Math.max(old + (old >> 1), old + 1);
        Object[] a = new Object[len];
        System.arraycopy(elementData, 0, a, 0, size);
        elementData = a;
        records.add("grow " + old + " -> " + len);
    }

    public boolean remove(Object o) {
        for (int i = 0; i < size; i++) {
            if (Objects.equals(o, elementData[i])) {
                System.arraycopy(elementData, i + 1, elementData, i, size - i - 1);
                // Only the first equal element is removed, and the vacated last slot is nulled.
                elementData[--size] = null;
                return true;
            }
        }
        return false;
    }

    public void clear() {
        for (int i = 0; i < size; i++) {
            elementData[i] = null;
        }
        size = 0;
    }
}
