/*
 * Holds key-value pairs in chained buckets. The bucket array is created by the first put, sized to
 * the smallest power of two at least the requested capacity. New keys go to the head of their
 * chain. A put that finds size at the threshold and its target slot occupied first doubles the
 * table, and each resize saves a copy of the old table in recordList. Null keys hash to 0 through
 * Objects.hashCode and so land in slot 0.
 */
package com.example.demo.controller.v7;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** The JDK 7 HashMap: table made on first put, head insertion, a resize that reverses chains. */
public class MyHashMap<K, V> {
    static final int MAX = 1 << 30;

    Entry<K, V>[] table;
    List<Record> recordList = new ArrayList<>();
    final float factor;
    int size;
    int threshold; // the wanted capacity until the table is made

    public MyHashMap() {
        this(16, 0.75f);
    }

    public MyHashMap(int capacity, float factor) {
        if (capacity < 0 || !(factor > 0))
            throw new IllegalArgumentException();
        this.factor = factor;
        // A requested capacity of 10 becomes 16 slots with threshold 12 at the first put; a
        // requested 0 gives one slot with threshold 0.
        threshold = Math.min(capacity, MAX);
    }

    int hash(Object k) {
        int h = Objects.hashCode(k);
        // Folds the high bits into the low ones, since only the low bits survive the mask by table
        // length.
        h ^= (h >>> 20) ^ (h >>> 12);
        return h ^ (h >>> 7) ^ (h >>> 4);
    }

    public V put(K key, V value) {
        if (table == null) {
            int n = 1;
            while (n < threshold) n <<= 1;
            newTable(n);
        }
        int h = hash(key), i = h & (table.length - 1);
        for (Entry<K, V> e = table[i]; e != null; e = e.next) {
            if (e.hash == h && Objects.equals(e.key, key)) {
                V old = e.value;
                e.value = value;
                return old;
            }
        }
        // A new key whose slot is empty never triggers a resize, even past the threshold.
        if (size >= threshold && table[i] != null) {
            resize();
            i = h & (table.length - 1);
        }
        table[i] = new Entry<>(h, key, value, table[i]);
        size++;
        return null;
    }

    /** Doubles the table; each entry goes to the head of its new slot. */
    void resize() {
        // At MAX slots the table stops doubling, and the largest int threshold keeps this check
        // from firing again.
        if (table.length == MAX) {
            threshold = Integer.MAX_VALUE;
            return;
        }
        // The copy is taken before any moves, because the moves rewrite the next links of the old
        // chains.
        recordList.add(new Record("resize", table));
        Entry<K, V>[] old = table;
        newTable(old.length * 2);
        for (Entry<K, V> e : old) {
            while (e != null) {
                Entry<K, V> next = e.next;
                int i = e.hash & (table.length - 1);
                // Head insertion reverses entries that stay together: a chain A, B whose entries
                // share a new slot becomes B, A.
                e.next = table[i];
                table[i] = e;
                e = next;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void newTable(int n) {
        table = new Entry[n];
        // The threshold is n * factor, e.g. 32 * 0.75 = 24.
        threshold = (int) Math.min(n * factor, MAX + 1);
    }

    public V remove(Object key) {
        if (table == null) return null;
        int h = hash(key), i = h & (table.length - 1);
        for (Entry<K, V> e = table[i], prev = null; e != null; prev = e, e = e.next) {
            if (e.hash == h && Objects.equals(e.key, key)) {
                if (prev == null) table[i] = e.next;
                else prev.next = e.next;
                size--;
                return e.value;
            }
        }
        return null;
    }

    public void clear() {
        if (table != null) Arrays.fill(table, null);
        size = 0;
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

    /** The table before a resize; entries copied, so later moves leave it as it was. */
    class Record {
        final String type;
        final Entry<K, V>[] table;

        @SuppressWarnings("unchecked")
        Record(String type, Entry<K, V>[] src) {
            this.type = type;
            table = new Entry[src.length];
            for (int i = 0; i < src.length; i++) {
                Entry<K, V> tail = null;
                for (Entry<K, V> e = src[i]; e != null; e = e.next) {
                    Entry<K, V> c = new Entry<>(e.hash, e.key, e.value, null);
                    if (tail == null) table[i] = c;
                    else tail.next = c;
                    tail = c;
                }
            }
        }
    }
}
