package com.example.demo.controller.v8;
import java.util.List;
public class MyConcurrentHashMap<K, V> {
    volatile Node<K, V>[] table;
    List<Record> recordList;
    public MyConcurrentHashMap() { }
    public MyConcurrentHashMap(int capacity, float factor) { }
    static int spread(int h) { throw new UnsupportedOperationException(); }
    public V put(K key, V value) { throw new UnsupportedOperationException(); }
    public V putAndPark(K key, V value, int seconds) { throw new UnsupportedOperationException(); }
    public V removeAndPark(Object key, int seconds) { throw new UnsupportedOperationException(); }
    public void clear() { throw new UnsupportedOperationException(); }
    static class Node<K, V> { K key; Node<K, V> next; }
    static final class TreeNode<K, V> extends Node<K, V> { TreeNode<K, V> parent, left, right; boolean red; }
    static final class TreeBin<K, V> extends Node<K, V> { TreeNode<K, V> root; }
    static final class ForwardingNode<K, V> extends Node<K, V> { }
    class Record { String type; Node<K, V>[] table; }
}
