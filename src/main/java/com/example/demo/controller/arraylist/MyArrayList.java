package com.example.demo.controller.arraylist;
import java.util.List;
public class MyArrayList<E> {
    Object[] elementData;
    List<String> records;
    public MyArrayList() { }
    public MyArrayList(int capacity) { }
    public boolean add(E e) { throw new UnsupportedOperationException(); }
    public void add(int index, E e) { throw new UnsupportedOperationException(); }
    public boolean remove(Object o) { throw new UnsupportedOperationException(); }
    public void clear() { throw new UnsupportedOperationException(); }
}
