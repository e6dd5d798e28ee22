/*
 * Maps non-null keys to non-null values in a table of bins that threads change concurrently. An
 * empty bin is filled by compare-and-set, and a filled bin is changed under a lock on its head
 * node. A long chain becomes a red-black TreeBin. The element count is spread over baseCount and
 * CounterCells, and addCount starts transfer when it reaches sizeCtl. transfer copies each bin
 * into a doubled table and leaves a ForwardingNode behind, which put, remove and clear follow into
 * the new table. The park variants hold a bin's lock for a given time.
 */
package com.example.demo.controller.v8;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** JDK 8 style ConcurrentHashMap: CAS into empty bins, head-node locks, forwarding resize, counter cells. */
@SuppressWarnings("unchecked")
public class MyConcurrentHashMap<K, V> {
    /**
     * MOVED and TREEBIN are the hashes of forwarding and tree-bin heads. HASH_BITS keeps every key
     * hash non-negative, so it never equals either of them.
     */
    static final int MAXIMUM_CAPACITY = 1 << 30, DEFAULT_CAPACITY = 16, TREEIFY_THRESHOLD = 8, UNTREEIFY_THRESHOLD = 6,
            MIN_TREEIFY_CAPACITY = 64, MOVED = -1, TREEBIN = -2, HASH_BITS = 0x7fffffff,
            NCPU = Runtime.getRuntime().availableProcessors();
    /**
     * TAB gives volatile reads, writes and compare-and-set on array slots; the other handles do
     * the same on the named fields. vh turns a missing field into an Error when the class loads.
     */
    static final VarHandle TAB = MethodHandles.arrayElementVarHandle(Node[].class),
            SIZECTL = vh(MyConcurrentHashMap.class, "sizeCtl", int.class),
            BASECOUNT = vh(MyConcurrentHashMap.class, "baseCount", long.class),
            CELLSBUSY = vh(MyConcurrentHashMap.class, "cellsBusy", int.class),
            CELLVALUE = vh(CounterCell.class, "value", long.class);

    volatile Node<K, V>[] table;
    /** One record per resize, holding the new table while it fills. */
    List<Record> recordList = new CopyOnWriteArrayList<>();
    /** 0: default; > 0: first table size, later the resize threshold; -1: init; -2: resizing. */
    private volatile int sizeCtl;
    /**
     * The count while no contention has been met; its sum with every cell's value is what sumCount
     * reports.
     */
    private volatile long baseCount;
    /**
     * A 0/1 spin lock taken by compare-and-set while counterCells is created, grown or given a new
     * cell.
     */
    private volatile int cellsBusy;
    volatile CounterCell[] counterCells;

    public MyConcurrentHashMap() {}

    public MyConcurrentHashMap(int capacity, float factor) {
        if (!(factor > 0.0f) || capacity < 0) throw new IllegalArgumentException();
        // Sizes the table so that capacity entries stay below the load factor. Capacity 10 at 0.75
        // gives 1 + 13.33, truncated to 14, so 16 slots; capacity 12 gives 17, so 32 slots.
        long size = (long) (1.0 + Math.max(capacity, 1) / factor);
        sizeCtl = size >= MAXIMUM_CAPACITY ? MAXIMUM_CAPACITY : tableSizeFor((int) size);
    }

    static VarHandle vh(Class<?> c, String field, Class<?> type) {
        try {
            return MethodHandles.lookup().findVarHandle(c, field, type);
        } catch (ReflectiveOperationException e) {
            throw new Error(e);
        }
    }

    /**
     * XORs the upper half into the lower half so that small tables, which mask to low bits, still
     * depend on the high bits.
     */
    static int spread(int h) {
        return (h ^ (h >>> 16)) & HASH_BITS;
    }

    static int tableSizeFor(int c) {
        // -1 >>> numberOfLeadingZeros(c - 1) sets every bit up to the top bit of c - 1: for c =
        // 14, 13 gives 15 and the result is 16. For c = 1 or 0 the shift is by 32 or 0, which
        // leaves -1, so 1 is returned.
        int n = -1 >>> Integer.numberOfLeadingZeros(c - 1);
        return n < 0 ? 1 : n + 1; // callers cap c at MAXIMUM_CAPACITY
    }

    /**
     * A volatile read, so that a bin placed or replaced by another thread is seen.
     */
    static <K, V> Node<K, V> tabAt(Node<K, V>[] tab, int i) { return (Node<K, V>) TAB.getVolatile(tab, i); }

    static <K, V> void setTabAt(Node<K, V>[] tab, int i, Node<K, V> v) { TAB.setVolatile(tab, i, v); }

    public V put(K key, V value) {
        return putAndPark(key, value, 0);
    }

    /** Puts; when the bin was locked, keeps its lock for seconds after the change. */
    public V putAndPark(K key, V value, int seconds) {
        if (key == null || value == null) throw new NullPointerException();
        int h = spread(key.hashCode()), binCount = 0;
        // The loop repeats after a lost compare-and-set, a forwarding node, or a bin head that
        // changed before its lock was taken.
        for (Node<K, V>[] tab = table; ; ) {
            Node<K, V> f; int i;
            if (tab == null) tab = initTable();
            else if ((f = tabAt(tab, i = (tab.length - 1) & h)) == null) {
                // When another thread filled the bin first, the compare-and-set fails and the loop
                // reads the bin again.
                if (TAB.compareAndSet(tab, i, null, new Node<>(h, key, value, null))) break; // no lock
            } else if (f.hash == MOVED) tab = ((ForwardingNode<K, V>) f).nextTable; // go on in the new table
            else {
                V old = null;
                synchronized (f) {
                    // The head may have been moved by transfer or replaced by treeifyBin while
                    // this thread waited for the lock; continue releases the lock and retries.
                    if (tabAt(tab, i) != f) continue;
                    if (f instanceof TreeBin) {
                        // 2 marks a tree bin: it never triggers treeifyBin, and it makes addCount
                        // check for a resize.
                        binCount = 2;
                        TreeNode<K, V> p = ((TreeBin<K, V>) f).putTreeVal(h, key, value);
                        if (p != null) { old = p.val; p.val = value; }
                    } else {
                        binCount = 1;
                        for (Node<K, V> e = f; ; ++binCount, e = e.next) { // binCount ends as the old length
                            if (e.hash == h && key.equals(e.key)) { old = e.val; e.val = value; break; }
                            if (e.next == null) { e.next = new Node<>(h, key, value, null); break; }
                        }
                    }
                    // The lock on f is held while parked, so other writers to this bin, and
                    // transfer, wait here.
                    park(seconds);
                }
                // Treeification runs after the lock is released; treeifyBin takes the lock itself.
                if (binCount >= TREEIFY_THRESHOLD) treeifyBin(tab, i);
                // Replacing a value leaves the count unchanged, so addCount is skipped.
                if (old != null) return old;
                break;
            }
        }
        addCount(1L, binCount);
        return null;
    }

    /** Removes; when the bin was locked, keeps its lock for seconds after the change. */
    public V removeAndPark(Object key, int seconds) {
        int h = spread(key.hashCode());
        for (Node<K, V>[] tab = table; ; ) {
            Node<K, V> f; int i;
            // A missing table or an empty bin means the key is absent, so nothing is locked.
            if (tab == null || (f = tabAt(tab, i = (tab.length - 1) & h)) == null) return null;
            if (f.hash == MOVED) { tab = ((ForwardingNode<K, V>) f).nextTable; continue; }
            V old = null;
            synchronized (f) {
                if (tabAt(tab, i) != f) continue;
                if (f instanceof TreeBin) {
                    TreeBin<K, V> t = (TreeBin<K, V>) f;
                    TreeNode<K, V> p = t.find(t.root, h, key);
                    if (p != null) {
                        old = p.val;
                        // When the tree has grown small, the bin is rebuilt as a plain chain from
                        // first, which p has already been unlinked from.
                        if (t.removeTreeNode(p)) setTabAt(tab, i, untreeify(t.first));
                    }
                } else {
                    for (Node<K, V> e = f, pred = null; e != null; pred = e, e = e.next)
                        if (e.hash == h && key.equals(e.key)) {
                            old = e.val;
                            // Removing the head goes through setTabAt so that readers of the slot
                            // see the new head.
                            if (pred != null) pred.next = e.next; else setTabAt(tab, i, e.next);
                            break;
                        }
                }
                park(seconds);
            }
            // A check of -1 subtracts from the count without any resize check.
            if (old != null) addCount(-1L, -1);
            return old;
        }
    }

    public void clear() {
        long delta = 0L; int i = 0;
        Node<K, V>[] tab = table;
        while (tab != null && i < tab.length) {
            Node<K, V> f = tabAt(tab, i);
            if (f == null) i++;
            else if (f.hash == MOVED) { tab = ((ForwardingNode<K, V>) f).nextTable; i = 0; } else synchronized (f) {
                if (tabAt(tab, i) == f) {
                    // Counts the nodes in the bin so the total can be subtracted at once after the
                    // walk.
                    for (Node<K, V> p = f instanceof TreeBin ? ((TreeBin<K, V>) f).first : f; p != null; p = p.next) delta--;
                    setTabAt(tab, i++, null);
                }
            }
        }
        if (delta != 0L) addCount(delta, -1);
    }

    static void park(int seconds) {
        try {
            if (seconds > 0) Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private Node<K, V>[] initTable() {
        Node<K, V>[] tab; int sc;
        while ((tab = table) == null) {
            // A negative sizeCtl means another thread is creating the table, so this one yields
            // and waits.
            if ((sc = sizeCtl) < 0) Thread.yield();
            else if (SIZECTL.compareAndSet(this, sc, -1)) {
                try {
                    // Checked again because another thread may have created the table between the
                    // read and the compare-and-set.
                    if ((tab = table) == null) {
                        int n = sc > 0 ? sc : DEFAULT_CAPACITY;
                        table = tab = (Node<K, V>[]) new Node<?, ?>[n];
                        // The threshold is three quarters of the length: 16 slots give 12.
                        sc = n - (n >>> 2);
                    }
                } finally { sizeCtl = sc; }
                break;
            }
        }
        return tab;
    }

    long sumCount() {
        CounterCell[] cs = counterCells;
        long sum = baseCount;
        // The cells are added without a lock, so changes made during the walk may be counted only
        // in part.
        if (cs != null) for (CounterCell c : cs) if (c != null) sum += c.value;
        return sum;
    }

    /** Adds x to the count; with check >= 0 resizes while the count reaches sizeCtl. */
    private void addCount(long x, int check) {
        CounterCell[] cs; long b, s;
        // baseCount is used only while no cells exist. A failed compare-and-set on it moves the
        // update to this thread's cell.
        if ((cs = counterCells) != null || !BASECOUNT.compareAndSet(this, b = baseCount, s = b + x)) {
            CounterCell c; long v; boolean uncontended = true;
            if (cs == null || (c = cs[ThreadLocalRandomHelper.getProbe() & (cs.length - 1)]) == null
                    || !(uncontended = CELLVALUE.compareAndSet(c, v = c.value, v + x))) {
                // fullAddCount returns without checking for a resize.
                fullAddCount(x, uncontended);
                return;
            }
            // On the cell path, only a tree bin (check 2) pays for a full sum and a resize check.
            if (check <= 1) return;
            s = sumCount();
        }
        if (check >= 0) {
            Node<K, V>[] tab; int sc;
            // Keeps resizing while the count reaches sizeCtl and no table creation or resize is
            // running. For example, 16 slots with sizeCtl 12 reach 12 entries, transfer to 32, and
            // sizeCtl becomes 24.
            while (s >= (sc = sizeCtl) && sc >= 0 && (tab = table) != null && tab.length < MAXIMUM_CAPACITY) {
                // Setting -2 makes this thread the only one to transfer; transfer restores sizeCtl
                // to the new threshold.
                if (SIZECTL.compareAndSet(this, sc, -2)) transfer(tab);
                s = sumCount();
            }
        }
    }

    private void fullAddCount(long x, boolean wasUncontended) {
        int h = ThreadLocalRandomHelper.getProbe();
        if (h == 0) { // first use in this thread
            ThreadLocalRandomHelper.localInit(); h = ThreadLocalRandomHelper.getProbe(); wasUncontended = true;
        }
        boolean collide = false;
        for (; ; ) {
            CounterCell[] cs; CounterCell c; int n; long v;
            if ((cs = counterCells) != null && (n = cs.length) > 0) {
                // No cell at this probe's index yet: one is created under cellsBusy, after
                // checking that the array and the slot are unchanged.
                if ((c = cs[(n - 1) & h]) == null) {
                    if (cellsBusy == 0 && CELLSBUSY.compareAndSet(this, 0, 1)) {
                        try {
                            if (counterCells == cs && cs[(n - 1) & h] == null) { cs[(n - 1) & h] = new CounterCell(x); return; }
                        } finally { cellsBusy = 0; }
                        continue;
                    }
                    collide = false;
                } else if (!wasUncontended) wasUncontended = true; // retry with a new probe
                else if (CELLVALUE.compareAndSet(c, v = c.value, v + x)) return;
                else if (counterCells != cs || n >= NCPU) collide = false;
                else if (!collide) collide = true;
                else if (cellsBusy == 0 && CELLSBUSY.compareAndSet(this, 0, 1)) {
                    try { if (counterCells == cs) counterCells = Arrays.copyOf(cs, n << 1); } finally { cellsBusy = 0; }
                    collide = false; continue;
                }
                // A new probe sends the next attempt to a different cell.
                h = ThreadLocalRandomHelper.advanceProbe(h);
            } else if (cellsBusy == 0 && counterCells == cs && CELLSBUSY.compareAndSet(this, 0, 1)) {
                try {
                    if (counterCells == cs) {
                        CounterCell[] rs = new CounterCell[2];
                        rs[h & 1] = new CounterCell(x);
                        counterCells = rs; // published with its cell set
                        return;
                    }
                } finally { cellsBusy = 0; }
            } else if (BASECOUNT.compareAndSet(this, v = baseCount, v + x)) return;
        }
    }

    /** Grows toward a table for size entries (JDK 8: called by treeifyBin below 64 slots). */
    private void tryPresize(int size) {
        // Aims for at least size * 1.5 + 1 slots. From a 16-slot table, size 32 gives c = 64.
        // Transfers run while c > sizeCtl: 16->32 (sizeCtl 24), 32->64 (48), 64->128 (96), and
        // then 64 <= 96 stops.
        int c = size >= (MAXIMUM_CAPACITY >>> 1) ? MAXIMUM_CAPACITY : tableSizeFor(size + (size >>> 1) + 1), sc;
        while ((sc = sizeCtl) >= 0) {
            Node<K, V>[] tab = table;
            // A missing table, a large enough sizeCtl, or the maximum length ends the loop.
            if (tab == null || c <= sc || tab.length >= MAXIMUM_CAPACITY) break;
            if (SIZECTL.compareAndSet(this, sc, -2)) transfer(tab);
        }
    }

    /** Moves every bin into a table twice as large, from the top slot down; one thread at a time. */
    private void transfer(Node<K, V>[] tab) {
        // Each bin's nodes split by hash bit n: those with the bit clear stay at slot i, and the
        // rest go to i + n. With n = 16, hashes 37 and 21 both sit in slot 5; 37 stays at 5 and 21
        // moves to 21.
        int n = tab.length;
        Node<K, V>[] nt = (Node<K, V>[]) new Node<?, ?>[n << 1];
        ForwardingNode<K, V> fwd = new ForwardingNode<>(nt);
        // The record holds the new table itself, so it shows the bins as they fill.
        recordList.add(new Record("resize", nt));
        for (int i = n - 1; i >= 0; ) {
            Node<K, V> f = tabAt(tab, i);
            // An empty bin gets the forwarding node, so puts into it go to the new table. A failed
            // compare-and-set reads the same slot again.
            if (f == null) { if (TAB.compareAndSet(tab, i, null, fwd)) i--; continue; }
            synchronized (f) { // waits here while a parked request holds the bin
                // The bin may have changed while this thread waited for the lock, so the same slot
                // is read again.
                if (tabAt(tab, i) != f) continue;
                Node<K, V> ln = null, hn = null;
                if (f instanceof TreeBin) {
                    TreeBin<K, V> t = (TreeBin<K, V>) f;
                    TreeNode<K, V>[] lo = new TreeNode[2], hi = new TreeNode[2];
                    int lc = 0, hc = 0;
                    for (Node<K, V> e = t.first; e != null; e = e.next)
                        if ((e.hash & n) == 0) lc += append(lo, e); else hc += append(hi, e);
                    // A half with at most 6 nodes becomes a plain chain; an empty half gives null.
                    // A larger half gets a new TreeBin, unless the other half is empty, in which
                    // case the old TreeBin t is reused.
                    ln = lc <= UNTREEIFY_THRESHOLD ? untreeify(lo[0]) : hc != 0 ? new TreeBin<>(lo[0]) : t;
                    hn = hc <= UNTREEIFY_THRESHOLD ? untreeify(hi[0]) : lc != 0 ? new TreeBin<>(hi[0]) : t;
                } else {
                    // the tail that all goes one way is reused, the nodes before it are copied
                    int runBit = f.hash & n;
                    Node<K, V> lastRun = f;
                    for (Node<K, V> p = f.next; p != null; p = p.next)
                        if ((p.hash & n) != runBit) { runBit = p.hash & n; lastRun = p; }
                    if (runBit == 0) ln = lastRun; else hn = lastRun;
                    // The copied nodes are pushed onto the front, so their order is reversed ahead
                    // of lastRun.
                    for (Node<K, V> p = f; p != lastRun; p = p.next)
                        if ((p.hash & n) == 0) ln = new Node<>(p.hash, p.key, p.val, ln);
                        else hn = new Node<>(p.hash, p.key, p.val, hn);
                }
                setTabAt(nt, i, ln);
                setTabAt(nt, i + n, hn);
                // The forwarding node goes in only after both new slots are set, so a thread that
                // follows it finds the bin's whole contents.
                setTabAt(tab, i--, fwd);
            }
        }
        // The new table replaces the old one only after every slot has been forwarded.
        table = nt;
        // The new threshold is three quarters of the new length: n = 16 gives 32 - 8 = 24.
        sizeCtl = (n << 1) - (n >>> 1);
    }

    /** Turns the chain at index into a TreeBin, or grows a table shorter than 64 instead. */
    private void treeifyBin(Node<K, V>[] tab, int index) {
        Node<K, V> b;
        if (tab.length < MIN_TREEIFY_CAPACITY) tryPresize(tab.length << 1);
        else if ((b = tabAt(tab, index)) != null && b.hash >= 0) {
            synchronized (b) {
                if (tabAt(tab, index) == b) {
                    TreeNode<K, V>[] l = new TreeNode[2];
                    for (Node<K, V> e = b; e != null; e = e.next) append(l, e);
                    setTabAt(tab, index, new TreeBin<>(l[0]));
                }
            }
        }
    }

    /** Appends a TreeNode copy of e to the list l = {head, tail}; returns 1. */
    static <K, V> int append(TreeNode<K, V>[] l, Node<K, V> e) {
        // The copy gets prev set to the old tail and becomes the new tail; on an empty list it
        // also becomes the head.
        TreeNode<K, V> p = new TreeNode<>(e.hash, e.key, e.val);
        if ((p.prev = l[1]) == null) l[0] = p; else l[1].next = p;
        l[1] = p;
        return 1;
    }

    /**
     * Copies the list into plain Nodes in the same order; a null start gives null.
     */
    static <K, V> Node<K, V> untreeify(Node<K, V> b) {
        Node<K, V> hd = null, tl = null;
        for (Node<K, V> q = b; q != null; q = q.next) {
            Node<K, V> p = new Node<>(q.hash, q.key, q.val, null);
            if (tl == null) hd = p; else tl.next = p;
            tl = p;
        }
        return hd;
    }

    static class Node<K, V> {
        /**
         * hash and key are not final because removeTreeNode copies a successor's hash, key and val
         * into the node it keeps.
         */
        int hash; K key;
        volatile V val;
        volatile Node<K, V> next;

        Node(int hash, K key, V val, Node<K, V> next) {
            this.hash = hash; this.key = key; this.val = val; this.next = next;
        }
    }

    static final class ForwardingNode<K, V> extends Node<K, V> {
        final Node<K, V>[] nextTable;

        /**
         * Its MOVED hash is what put, remove and clear test to follow nextTable.
         */
        ForwardingNode(Node<K, V>[] tab) { super(MOVED, null, null, null); nextTable = tab; }
    }

    static final class TreeNode<K, V> extends Node<K, V> {
        /**
         * prev, together with next, links the bin's list both ways, so that unlink works in
         * constant time.
         */
        TreeNode<K, V> parent, left, right, prev;
        boolean red;

        TreeNode(int hash, K key, V val) { super(hash, key, val, null); }
    }

    /** Head of a tree bin: a red-black tree of TreeNodes, also linked as a list from first. */
    static final class TreeBin<K, V> extends Node<K, V> {
        volatile TreeNode<K, V> root, first;

        /**
         * Nodes are inserted in list order, and the list keeps that order from first.
         */
        TreeBin(TreeNode<K, V> b) {
            super(TREEBIN, null, null, null);
            first = b;
            for (TreeNode<K, V> x = b; x != null; x = (TreeNode<K, V>) x.next) insert(x);
        }

        /** k's class if it is "C implements Comparable<C>", else null. */
        static Class<?> comparableClassFor(Object k) {
            if (k instanceof Comparable) {
                Class<?> c = k.getClass();
                if (c == String.class) return c;
                // Accepts only a class that declares Comparable of itself; a subclass that
                // inherits such an interface gets null.
                for (Type t : c.getGenericInterfaces())
                    if (t instanceof ParameterizedType p && p.getRawType() == Comparable.class
                            && p.getActualTypeArguments()[0] == c) return c;
            }
            return null;
        }

        static int compare(Object k, Object pk) {
            Class<?> kc = comparableClassFor(k);
            // 0 means no usable order: the key is not Comparable of its own class, or the other
            // key is of another class.
            return kc != null && pk.getClass() == kc ? ((Comparable<Object>) k).compareTo(pk) : 0;
        }

        static int tieBreakOrder(Object a, Object b) {
            int d = a.getClass().getName().compareTo(b.getClass().getName());
            // Never returns 0, so insert always picks a side even for keys that are equal by every
            // other test.
            return d != 0 ? d : System.identityHashCode(a) <= System.identityHashCode(b) ? -1 : 1;
        }

        TreeNode<K, V> find(TreeNode<K, V> p, int h, Object k) {
            while (p != null) {
                int d;
                // The tree is ordered by hash first, so a differing hash decides the direction
                // without touching the key.
                if (p.hash != h) p = p.hash > h ? p.left : p.right;
                else if (k.equals(p.key)) return p;
                else if ((d = compare(k, p.key)) != 0) p = d < 0 ? p.left : p.right;
                else {
                    TreeNode<K, V> q = find(p.right, h, k); // no order known: search both sides
                    if (q != null) return q;
                    p = p.left;
                }
            }
            return null;
        }

        /** Returns the node holding k, or adds one (first in the list) and returns null. */
        TreeNode<K, V> putTreeVal(int h, K k, V v) {
            // A new node goes at the front of the list and is then inserted into the tree; nothing
            // is linked when the key is found.
            TreeNode<K, V> p = find(root, h, k), f = first, x;
            if (p != null) return p;
            (x = new TreeNode<>(h, k, v)).next = f;
            if (f != null) f.prev = x;
            insert(first = x);
            return null;
        }

        void insert(TreeNode<K, V> x) {
            TreeNode<K, V> xp = null, p, g, u;
            int d = 0;
            for (p = root; p != null; p = d < 0 ? p.left : p.right) {
                xp = p;
                // Order is by hash, then natural order, then tieBreakOrder, so d is never 0 when
                // the loop ends.
                if ((d = Integer.compare(x.hash, p.hash)) == 0 && (d = compare(x.key, p.key)) == 0)
                    d = tieBreakOrder(x.key, p.key);
            }
            x.parent = xp;
            if (xp == null) root = x; else if (d < 0) xp.left = x; else xp.right = x;
            x.red = true;
            while ((p = x.parent) != null && p.red) {
                g = p.parent;
                // l tells whether the parent is a left child. A red uncle means the colours are
                // swapped and the check moves up to g; otherwise at most two rotations finish the
                // repair.
                boolean l = p == g.left;
                u = l ? g.right : g.left;
                if (u != null && u.red) {
                    p.red = u.red = false; g.red = true; x = g;
                } else {
                    // An inner grandchild is first rotated to the outside, so that the single
                    // rotation at g applies.
                    if (x == (l ? p.right : p.left)) { rotate(x = p, l); p = x.parent; }
                    p.red = false; g.red = true; rotate(g, !l);
                }
            }
            root.red = false;
        }

        /** Rotates p down to the left (toLeft) or to the right. */
        void rotate(TreeNode<K, V> p, boolean toLeft) {
            // r is the child that takes p's place, and c is r's inner subtree, which is handed
            // over to p.
            TreeNode<K, V> r = toLeft ? p.right : p.left, c = toLeft ? r.left : r.right, pp = p.parent;
            if (toLeft) p.right = c; else p.left = c;
            if (c != null) c.parent = p;
            if ((r.parent = pp) == null) root = r; else if (pp.left == p) pp.left = r; else pp.right = r;
            if (toLeft) r.left = p; else r.right = p;
            p.parent = r;
        }

        /**
         * Null children count as black.
         */
        static boolean red(TreeNode<?, ?> n) { return n != null && n.red; }

        /** Removes p; returns true when the tree is too small and the bin should become a chain. */
        boolean removeTreeNode(TreeNode<K, V> p) {
            TreeNode<K, V> r = root, rl;
            // A root with no right child, no left child, or no left-left grandchild marks a tree
            // small enough to drop; only the list link is cut, and the caller rebuilds a chain.
            if (r == null || r.right == null || (rl = r.left) == null || rl.left == null) { unlink(p); return true; }
            if (p.left != null && p.right != null) { // take over the successor's entry, drop its node
                TreeNode<K, V> s = p.right;
                while (s.left != null) s = s.left;
                // p keeps its place in the tree and in the list but now holds the successor's
                // entry, while the successor's node is the one unlinked and cut out.
                p.hash = s.hash; p.key = s.key; p.val = s.val; p = s;
            }
            unlink(p);
            TreeNode<K, V> c = p.left != null ? p.left : p.right, x = p;
            if (c == null) { // a leaf: rebalance with p still in place, then cut it off
                // A black leaf leaves its path one black short. The loop moves the shortage up the
                // tree or ends it by rotation, and the leaf stays in place until the fix is done.
                while (x != root && !x.red) {
                    TreeNode<K, V> xp = x.parent;
                    boolean l = x == xp.left;
                    TreeNode<K, V> s = l ? xp.right : xp.left;
                    // A red sibling is rotated above the parent so that the sibling becomes black.
                    if (s.red) { s.red = false; xp.red = true; rotate(xp, l); s = l ? xp.right : xp.left; }
                    TreeNode<K, V> far = l ? s.right : s.left, near = l ? s.left : s.right;
                    if (!red(far) && !red(near)) { s.red = true; x = xp; }
                    else {
                        if (!red(far)) { // turn the near red nephew into the far one
                            near.red = false; s.red = true; rotate(s, !l);
                            s = l ? xp.right : xp.left; far = l ? s.right : s.left;
                        }
                        s.red = xp.red; xp.red = far.red = false; rotate(xp, l); x = root;
                    }
                }
                x.red = false;
            } else c.red = false; // the one child of a black node is red
            // Splices p's single child, or null for a leaf, into p's place under its parent.
            TreeNode<K, V> pp = p.parent;
            if (c != null) c.parent = pp;
            if (pp == null) root = c; else if (pp.left == p) pp.left = c; else pp.right = c;
            return false;
        }

        void unlink(TreeNode<K, V> p) {
            TreeNode<K, V> nx = (TreeNode<K, V>) p.next, pr = p.prev;
            // Only the list links change; tree links are handled by the caller.
            if (pr == null) first = nx; else pr.next = nx;
            if (nx != null) nx.prev = pr;
        }
    }

    static final class CounterCell {
        /**
         * Each holds a part of the count, added by compare-and-set through CELLVALUE.
         */
        volatile long value;

        CounterCell(long x) { value = x; }
    }

    class Record {
        String type; Node<K, V>[] table;

        Record(String type, Node<K, V>[] table) {
            this.type = type; this.table = table;
        }
    }
}
