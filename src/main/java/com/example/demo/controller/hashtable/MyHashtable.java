package com.example.demo.controller.hashtable;
public class MyHashtable<K, V> {
    Entry<?, ?>[] table;
    public MyHashtable() { }
    public MyHashtable(int capacity, float factor) { }
    public V put(K key, V value) { throw new UnsupportedOperationException(); }
    public V remove(Object key) { throw new UnsupportedOperationException(); }
    public void clear() { throw new UnsupportedOperationException(); }
    static class Entry<K, V> { K key; Entry<K, V> next; }
}
