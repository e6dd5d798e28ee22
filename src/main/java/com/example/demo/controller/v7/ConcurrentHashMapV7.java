/*
 * Splits a hash map into a power-of-two array of segments, each a lockable chained table. put and
 * remove hash the key once, use its top bits to pick a segment and its low bits to pick a slot,
 * and do their work under that segment's lock. Only segment 0 exists at first; the others are
 * created on their first put with segment 0's factor and current table length. Each segment
 * doubles its own table when its count passes its threshold.
 */
package com.example.demo.controller.v7;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

/** The JDK 7 ConcurrentHashMap: the hash's high bits pick a segment, a locked small hash table. */
public class ConcurrentHashMapV7<K, V> {
    static final int MAX = 1 << 30, MAX_SEGMENTS = 1 << 16;

    final Segment<K, V>[] segments;
    final int segmentShift, segmentMask;

    public ConcurrentHashMapV7() {
        this(16, 0.75f, 16);
    }

    @SuppressWarnings("unchecked")
    public ConcurrentHashMapV7(int capacity, float factor, int level) {
        if (!(factor > 0) || capacity < 0 || level <= 0)
            throw new IllegalArgumentException();
        level = Math.min(level, MAX_SEGMENTS);
        // bits is the smallest exponent with 2^bits >= level. The default 16 gives 4 bits, 16
        // segments, shift 28 and mask 15. With level 1 the shift is 32, which Java reduces to 0,
        // and mask 0 sends every hash to segment 0.
        int bits = 0;
        while (1 << bits < level) bits++;
        int n = 1 << bits;
        segmentShift = 32 - bits;
        segmentMask = n - 1;
        capacity = Math.min(capacity, MAX);
        // Per-segment capacity is rounded up to a power of two. Capacity 16 over 16 segments gives
        // per 1, so cap stays 2; capacity 100 gives per 7 and cap 8.
        int per = (capacity + n - 1) / n, cap = 2; // at least 2 a segment
        while (cap < per) cap <<= 1;
        segments = new Segment[n];
        segments[0] = new Segment<>(factor, cap);
    }

    /**
     * Mixes the hash code with rounds of shift-and-add and shift-and-xor; the top bits of the
     * result then pick the segment and the low bits pick the slot.
     */
    int hash(Object k) {
        int h = k.hashCode();
        h += (h << 15) ^ 0xffffcd7d;
        h ^= (h >>> 10);
        h += (h << 3);
        h ^= (h >>> 6);
        h += (h << 2) + (h << 14);
        return h ^ (h >>> 16);
    }

    int segmentIndex(int hash) {
        return (hash >>> segmentShift) & segmentMask;
    }

    int index(Segment<K, V> segment, int hash) {
        return hash & (segment.table.length - 1);
    }

    /** Segment j; if missing and make is set, made like segment 0. */
    private synchronized Segment<K, V> segment(int j, boolean make) {
        Segment<K, V> s = segments[j];
        if (s == null && make)
            segments[j] = s = new Segment<>(segments[0].factor, segments[0].table.length);
        return s;
    }

    public V put(K key, V value) {
        int h = hash(key);
        return segment(segmentIndex(h), true).put(key, h, value);
    }

    public V remove(Object key) {
        int h = hash(key);
        Segment<K, V> s = segment(segmentIndex(h), false);
        return s == null ? null : s.remove(key, h);
    }

    public void clear() {
        for (int j = 0; j < segments.length; j++) {
            Segment<K, V> s = segment(j, false);
            if (s != null) s.clear();
        }
    }

    static class Segment<K, V> extends ReentrantLock {
        final float factor;
        volatile HashEntry<K, V>[] table;
        int count, threshold;

        @SuppressWarnings("unchecked")
        Segment(float factor, int cap) {
            this.factor = factor;
            // With cap 2 and factor 0.75 the threshold is 1, so the second distinct key in a
            // segment doubles its table to 4 slots with threshold 3.
            threshold = (int) (cap * factor);
            table = new HashEntry[cap];
        }

        V put(K key, int hash, V value) {
            lock();
            try {
                HashEntry<K, V>[] tab = table;
                int i = hash & (tab.length - 1);
                for (HashEntry<K, V> e = tab[i]; e != null; e = e.next) {
                    if (e.hash == hash && key.equals(e.key)) {
                        V old = e.value;
                        e.value = value;
                        return old;
                    }
                }
                HashEntry<K, V> node = new HashEntry<>(hash, key, value, tab[i]);
                // rehash links node into the new table itself, so the node is stored here only
                // when no rehash runs.
                if (count + 1 > threshold && tab.length < MAX) rehash(node);
                else tab[i] = node;
                count++;
                return null;
            } finally {
                unlock();
            }
        }

        /** Doubles the table: a chain's tail bound for one slot moves whole, the rest are copied to heads. */
        @SuppressWarnings("unchecked")
        private void rehash(HashEntry<K, V> node) {
            HashEntry<K, V>[] old = table;
            int n = old.length * 2, mask = n - 1;
            HashEntry<K, V>[] tab = new HashEntry[n];
            threshold = (int) (n * factor);
            for (HashEntry<K, V> e : old) {
                if (e == null) continue;
                HashEntry<K, V> run = e;
                // With old length 4 and new mask 7, a chain hashed 1, 5, 13, 9 maps to slots 1, 5,
                // 5, 1. The run is then the lone 9, and the first three entries are copied.
                int runSlot = e.hash & mask;
                for (HashEntry<K, V> p = e.next; p != null; p = p.next) {
                    if ((p.hash & mask) != runSlot) {
                        runSlot = p.hash & mask;
                        run = p;
                    }
                }
                tab[runSlot] = run;
                for (HashEntry<K, V> p = e; p != run; p = p.next) {
                    int i = p.hash & mask;
                    tab[i] = new HashEntry<>(p.hash, p.key, p.value, tab[i]);
                }
            }
            int i = node.hash & mask;
            node.next = tab[i];
            tab[i] = node;
            // The new table replaces the old one only after every chain and node are in it.
            table = tab;
        }

        V remove(Object key, int hash) {
            lock();
            try {
                HashEntry<K, V>[] tab = table;
                int i = hash & (tab.length - 1);
                for (HashEntry<K, V> e = tab[i], prev = null; e != null; prev = e, e = e.next) {
                    if (e.hash == hash && key.equals(e.key)) {
                        if (prev == null) tab[i] = e.next;
                        else prev.next = e.next;
                        count--;
                        return e.value;
                    }
                }
                return null;
            } finally {
                unlock();
            }
        }

        void clear() {
            lock();
            try {
                Arrays.fill(table, null);
                count = 0;
            } finally {
                unlock();
            }
        }
    }

    static class HashEntry<K, V> {
        final int hash;
        final K key;
        V value;
        HashEntry<K, V> next;

        HashEntry(int hash, K key, V value, HashEntry<K, V> next) {
            this.hash = hash;
            this.key = key;
            this.value = value;
            this.next = next;
        }
    }
}
