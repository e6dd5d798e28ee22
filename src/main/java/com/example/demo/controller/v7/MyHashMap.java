package com.example.demo.controller.v7;
import java.util.List;
public class MyHashMap<K, V> {
    Entry<K, V>[] table;
    List<Record> recordList;
    public MyHashMap() { }
    public MyHashMap(int capacity, float factor) { }
    int hash(Object k) { throw new UnsupportedOperationException(); }
    public V put(K key, V value) { throw new UnsupportedOperationException(); }
    public V remove(Object key) { throw new UnsupportedOperationException(); }
    public void clear() { throw new UnsupportedOperationException(); }
    static class Entry<K, V> { K key; Entry<K, V> next; }
    class Record { String type; Entry<K, V>[] table; }
}
