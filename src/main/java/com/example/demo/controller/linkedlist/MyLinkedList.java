package com.example.demo.controller.linkedlist;
public class MyLinkedList<E> {
    Object first;
    public boolean add(E e) { throw new UnsupportedOperationException(); }
    public void add(int index, E e) { throw new UnsupportedOperationException(); }
    public boolean remove(Object o) { throw new UnsupportedOperationException(); }
    public void clear() { throw new UnsupportedOperationException(); }
}
