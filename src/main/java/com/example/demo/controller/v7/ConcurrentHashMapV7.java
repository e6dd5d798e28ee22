package com.example.demo.controller.v7;
public class ConcurrentHashMapV7<K, V> {
    Segment<K, V>[] segments;
    public ConcurrentHashMapV7() { }
    public ConcurrentHashMapV7(int capacity, float factor, int level) { }
    int hash(Object k) { throw new UnsupportedOperationException(); }
    int segmentIndex(int hash) { throw new UnsupportedOperationException(); }
    int index(Segment<K, V> segment, int hash) { throw new UnsupportedOperationException(); }
    public V put(K key, V value) { throw new UnsupportedOperationException(); }
    public V remove(Object key) { throw new UnsupportedOperationException(); }
    public void clear() { throw new UnsupportedOperationException(); }
    static class Segment<K, V> { HashEntry<K, V>[] table; }
    static class HashEntry<K, V> { K key; HashEntry<K, V> next; }
}
