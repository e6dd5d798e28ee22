/*
 * Maps keys to non-null values in an array of singly linked chains, with every public method
 * synchronized on the map. put adds new keys at the head of their chain. Once count has reached
 * threshold, put first calls rehash, which grows the array to 2n + 1 and relinks every existing
 * entry, and then places the new key.
 */
package com.example.demo.controller.hashtable;

import java.util.Arrays;

/** As java.util.Hashtable: chains in slot (hash & 0x7FFFFFFF) % length, rehash to 2n + 1. */
@SuppressWarnings("unchecked")
public class MyHashtable<K, V> {
    private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

    Entry<?, ?>[] table;
    private int count;
    /**
     * The count at which the next new key triggers rehash. With the defaults, 11 * 0.75 = 8.25
     * truncates to 8, so the ninth distinct key first grows the table to 23 slots with threshold
     * 17.
     */
    private int threshold;
    private final float loadFactor;

    public MyHashtable() {
        this(11, 0.75f);
    }

    public MyHashtable(int capacity, float factor) {
        if (capacity < 0 || factor <= 0 || Float.isNaN(factor)) {
            throw new IllegalArgumentException("capacity " + capacity + ", factor " + factor);
        }
        // A zero capacity becomes 1 so that indexFor never takes a remainder by zero.
        if (capacity == 0) capacity = 1;
        loadFactor = factor;
        table = new Entry<?, ?>[capacity];
        threshold = (int) Math.min(capacity * factor, MAX_ARRAY_SIZE + 1);
    }

    private int indexFor(int hash) {
        // Clearing the sign bit keeps the slot non-negative when hashCode is negative.
        return (hash & 0x7FFFFFFF) % table.length;
    }

    public synchronized V put(K key, V value) {
        // Null values are refused here; a null key fails when hashCode is called on it.
        if (value == null) throw new NullPointerException();
        int hash = key.hashCode();
        int index = indexFor(hash);
        for (Entry<K, V> e = (Entry<K, V>) table[index]; e != null; e = e.next) {
            if (e.hash == hash && e.key.equals(key)) {
                V old = e.value;
                e.value = value;
                return old;
            }
        }
        if (count >= threshold) {
            rehash();
            // The slot is recomputed because rehash changed the table length.
            index = indexFor(hash);
        }
        table[index] = new Entry<>(hash, key, value, (Entry<K, V>) table[index]);
        count++;
        return null;
    }

    /** Every entry moves to the head of its new slot. */
    private void rehash() {
        int oldCapacity = table.length;
        int newCapacity = (oldCapacity << 1) + 1;
        // A grown length past MAX_ARRAY_SIZE is capped there. A table already at the cap is left
        // as it is, and put goes on chaining into it.
        if (newCapacity - MAX_ARRAY_SIZE > 0) {
            if (oldCapacity == MAX_ARRAY_SIZE) return;
            newCapacity = MAX_ARRAY_SIZE;
        }
        Entry<?, ?>[] old = table;
        table = new Entry<?, ?>[newCapacity];
        threshold = (int) Math.min(newCapacity * loadFactor, MAX_ARRAY_SIZE + 1);
        // Each entry is pushed onto the head of its new slot, so entries that share a new slot end
        // up in the reverse of the order visited.
        for (int i = oldCapacity; i-- > 0; ) {
            for (Entry<K, V> e = (Entry<K, V>) old[i]; e != null; ) {
                Entry<K, V> next = e.next;
                int index = indexFor(e.hash);
                e.next = (Entry<K, V>) table[index];
                table[index] = e;
                e = next;
            }
        }
    }

    public synchronized V remove(Object key) {
        int hash = key.hashCode();
        int index = indexFor(hash);
        Entry<K, V> prev = null;
        for (Entry<K, V> e = (Entry<K, V>) table[index]; e != null; prev = e, e = e.next) {
            if (e.hash == hash && e.key.equals(key)) {
                // Removing a head entry rewrites the slot itself; any other entry is unlinked
                // through its predecessor.
                if (prev == null) {
                    table[index] = e.next;
                } else {
                    prev.next = e.next;
                }
                count--;
                return e.value;
            }
        }
        return null;
    }

    public synchronized void clear() {
        Arrays.fill(table, null);
        count = 0;
    }

    static class Entry<K, V> {
        final int hash;
        final K key;
        V value;
        Entry<K, V> next;

        Entry(int hash, K key, V value, Entry<K, V> next) {
            this.hash = hash;
            this.key = key;
            this.value = value;
            this.next = next;
        }
    }
}
