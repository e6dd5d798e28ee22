/*
 * Simulates per-thread variables. Each MyThread carries a ThreadLocalMap, created on its first
 * set, that maps ThreadLocal keys to values using linear probing over a power-of-two array. Keys
 * are held through weak references, so an entry whose key was collected or cleared becomes stale.
 * get, set and remove expunge the stale entries they meet and move the rest of the run back toward
 * their home slots.
 */
package com.example.demo.controller.threadlocalmap;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

import com.fasterxml.jackson.annotation.JsonIncludeProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonValue;

/** java.lang.ThreadLocal as it works inside, on a MyThread. */
public class ThreadLocal<T> {
    /**
     * Shared by all instances: each call to getAndAddHashCode returns the current sum and then
     * adds one step, so calls return 0, one step, two steps and so on. The constructor takes its
     * hash separately.
     */
    private static final AtomicInteger nextHashCode = new AtomicInteger();

    private final String name;
    /**
     * The home slot is hash & (length - 1) in whatever table length the map has.
     */
    private final int hash;

    public ThreadLocal(String name, int hash) {
        this.name = name;
        this.hash = hash;
    }

    public static int getAndAddHashCode() {
        return nextHashCode.getAndAdd(0x61c88647); // golden ratio step
    }

    public static int getHashCode() {
        return nextHashCode.get();
    }

    protected T initialValue() {
        return null;
    }

    @SuppressWarnings("unchecked")
    public T get(MyThread t) {
        ThreadLocalMap.Entry e = t.threadLocals == null ? null : t.threadLocals.getEntry(this);
        // A thread with no map or no entry gets initialValue, which is also stored so that the
        // next get finds it.
        return e != null ? (T) e.value : setInitialValue(t);
    }

    private T setInitialValue(MyThread t) {
        T value = initialValue();
        set(t, value);
        return value;
    }

    public void set(MyThread t, T value) {
        if (t.threadLocals != null) {
            t.threadLocals.set(this, value);
        } else {
            t.threadLocals = new ThreadLocalMap(this, value);
        }
    }

    /** Returns the value the thread held, null when it held none. */
    @SuppressWarnings("unchecked")
    public T remove(MyThread t) {
        return t.threadLocals == null ? null : (T) t.threadLocals.remove(this);
    }

    /** The name, also as JSON. */
    @JsonValue
    @Override
    public String toString() {
        return name;
    }

    static class ThreadLocalMap {
        /** Weak key, strong value; JSON {"key": name or null, "value"}. */
        @JsonIncludeProperties({"key", "value"})
        @JsonPropertyOrder({"key", "value"})
        static class Entry extends WeakReference<ThreadLocal<?>> {
            @JsonProperty
            Object value;

            Entry(ThreadLocal<?> k, Object v) {
                super(k);
                value = v;
            }

            public ThreadLocal<?> getKey() {
                return get();
            }
        }

        Entry[] table = new Entry[16];
        /**
         * Starts at 1 to count the entry the constructor places.
         */
        int size = 1;
        int threshold = 10; // 2/3 of the length

        ThreadLocalMap(ThreadLocal<?> key, Object value) {
            table[key.hash & 15] = new Entry(key, value);
        }

        int nextIndex(int i) {
            return (i + 1) & (table.length - 1);
        }

        Entry getEntry(ThreadLocal<?> key) {
            int i = key.hash & (table.length - 1);
            for (Entry e; (e = table[i]) != null; ) {
                // Keys are compared by identity through the weak reference.
                if (e.get() == key) {
                    return e;
                }
                if (e.get() == null) {
                    expungeStaleEntry(i); // slot i now holds the next of the run, or null
                } else {
                    i = nextIndex(i);
                }
            }
            return null;
        }

        void set(ThreadLocal<?> key, Object value) {
            int i = key.hash & (table.length - 1);
            for (Entry e; (e = table[i]) != null; i = nextIndex(i)) {
                if (e.get() == key) {
                    e.value = value;
                    return;
                }
                if (e.get() == null) {
                    // The key takes over a stale slot in the run, but replaceStaleEntry first
                    // looks further along the run in case the key is already there.
                    replaceStaleEntry(key, value, i);
                    return;
                }
            }
            table[i] = new Entry(key, value);
            // size now counts the new entry; growth is considered only when the cleaning pass
            // removed nothing.
            if (!cleanSomeSlots(i, ++size) && size >= threshold) {
                rehash();
            }
        }

        /** Key takes the stale slot, swapped there if found later in the run. */
        void replaceStaleEntry(ThreadLocal<?> key, Object value, int stale) {
            Entry[] tab = table;
            for (int i = nextIndex(stale); tab[i] != null; i = nextIndex(i)) {
                Entry e = tab[i];
                if (e.get() == key) {
                    e.value = value;
                    // The swap moves the key's entry to the earlier stale slot, nearer its home,
                    // and leaves the stale entry at i to be expunged.
                    tab[i] = tab[stale];
                    tab[stale] = e;
                    expungeStaleEntry(i);
                    return;
                }
            }
            tab[stale].value = null;
            // size is unchanged because the stale slot was already counted.
            tab[stale] = new Entry(key, value);
        }

        /** Clears the slot and stale ones after, moves the run back; returns the null slot ending it. */
        int expungeStaleEntry(int stale) {
            Entry[] tab = table;
            tab[stale].value = null;
            tab[stale] = null;
            size--;
            int i = nextIndex(stale);
            for (Entry e; (e = tab[i]) != null; i = nextIndex(i)) {
                ThreadLocal<?> k = e.get();
                if (k == null) {
                    e.value = null;
                    tab[i] = null;
                    size--;
                } else if ((k.hash & (tab.length - 1)) != i) {
                    tab[i] = null;
                    place(e, k);
                }
            }
            return i;
        }

        void place(Entry e, ThreadLocal<?> k) {
            int h = k.hash & (table.length - 1);
            while (table[h] != null) {
                h = nextIndex(h);
            }
            table[h] = e;
        }

        boolean isStale(int i) {
            return table[i] != null && table[i].get() == null;
        }

        /** Looks at log2(n) slots after i, more after each stale one found. */
        boolean cleanSomeSlots(int i, int n) {
            boolean removed = false;
            do {
                i = nextIndex(i);
                if (isStale(i)) {
                    n = table.length;
                    removed = true;
                    i = expungeStaleEntry(i);
                }
            } while ((n >>>= 1) != 0);
            return removed;
        }

        void rehash() {
            for (int j = 0; j < table.length; j++) {
                if (isStale(j)) {
                    expungeStaleEntry(j);
                }
            }
            // After the sweep, the table doubles only if size is still at least threshold minus a
            // quarter of it: 8 for the starting threshold of 10. The new threshold is two thirds
            // of the new length, so 32 slots give 21.
            if (size >= threshold - threshold / 4) {
                Entry[] old = table;
                table = new Entry[old.length * 2];
                threshold = table.length * 2 / 3;
                size = 0;
                for (Entry e : old) {
                    ThreadLocal<?> k = e == null ? null : e.get();
                    if (k != null) {
                        place(e, k);
                        size++;
                    }
                }
            }
        }

        Object remove(ThreadLocal<?> key) {
            for (int i = key.hash & (table.length - 1); table[i] != null; i = nextIndex(i)) {
                if (table[i].get() == key) {
                    Object value = table[i].value;
                    // Clearing the reference makes the entry stale, so expungeStaleEntry removes
                    // it and closes up the run.
                    table[i].clear();
                    expungeStaleEntry(i);
                    return value;
                }
            }
            return null;
        }
    }
}
