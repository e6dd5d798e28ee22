package com.example.demo.controller.v8;
import java.util.List;
public class MyHashMap<K, V> {
    Node<K, V>[] table;
    List<Record> recordList;
    public MyHashMap() { }
    public MyHashMap(int capacity, float factor) { }
    static int hash(Object k) { throw new UnsupportedOperationException(); }
    public V put(K key, V value) { throw new UnsupportedOperationException(); }
    public V remove(Object key) { throw new UnsupportedOperationException(); }
    public void clear() { throw new UnsupportedOperationException(); }
    static class Node<K, V> { K key; Node<K, V> next; }
    static class TreeNode<K, V> extends Node<K, V> { TreeNode<K, V> parent, left, right; boolean red; }
    class Record { String type; Node<K, V>[] table; }
}
