/*
 * Stores key-value pairs in a power-of-two table indexed by a spread hash, and saves a deep copy
 * of the whole table in recordList before each doubling so the layouts can be inspected later. put
 * and remove pick the slot, then either walk a singly linked chain or, when the slot holds
 * TreeNodes, search and rebalance a red-black tree whose nodes are also threaded on a prev/next
 * list. In a tree slot the array entry is the tree's root, which toFront puts back after each
 * change; find, putTree, removeTree and resize all read it as the root. size and threshold are
 * shared by put and resize: threshold first carries the initial capacity, then the size at which
 * the table doubles.
 */
package com.example.demo.controller.v8;

import java.util.ArrayList;
import java.util.List;

/**
 * A hash map as JDK 8 builds it: chains appended at the tail, a chain longer than 8 turned into a
 * red-black tree (from 64 slots on), and a doubling resize that splits every slot in two.
 */
@SuppressWarnings("unchecked")
public class MyHashMap<K, V> {
    /**
     * MAX caps the length at 2^30; a chain reaching 9 nodes becomes a tree only once the table has
     * MIN_TREE slots, and in a split a tree half of UNTREEIFY nodes or fewer goes back to a chain.
     */
    static final int MAX = 1 << 30, TREEIFY = 8, UNTREEIFY = 6, MIN_TREE = 64;
    /**
     * Created by the first put; its length is a power of two, so h & (length - 1) picks the slot.
     */
    Node<K, V>[] table;
    /**
     * One Record per doubling; nothing here removes entries, clear included.
     */
    List<Record> recordList = new ArrayList<>();
    final float factor;
    // Before the table exists, threshold holds the capacity it will get.
    int size, threshold;

    public MyHashMap() {
        this(16, 0.75f);
    }

    public MyHashMap(int capacity, float factor) {
        if (capacity < 0) throw new IllegalArgumentException("Illegal initial capacity: " + capacity);
        if (!(factor > 0)) throw new IllegalArgumentException("Illegal load factor: " + factor);
        this.factor = factor;
        int c = Math.min(capacity, MAX);
        // Rounds up to a power of two: 16 gives highestOneBit(15) << 1 = 16, 17 gives 16 << 1 =
        // 32, and 0 or 1 give 1.
        threshold = c <= 1 ? 1 : Integer.highestOneBit(c - 1) << 1;
    }

    static int hash(Object k) {
        int h;
        // Folds the upper 16 bits into the lower ones, since the slot index uses only low bits;
        // null keys hash to 0 and live in slot 0.
        return k == null ? 0 : (h = k.hashCode()) ^ (h >>> 16);
    }

    public V put(K key, V value) {
        if (table == null) resize(null);
        int h = hash(key), i = h & (table.length - 1);
        Node<K, V> p = table[i], e = null;
        if (p == null) {
            table[i] = new Node<>(h, key, value, null);
        } else if (p instanceof TreeNode) {
            e = putTree(i, h, key, value);
        } else {
            int n = 1;
            // A break at the last node skips the n++ step, so n ends as the count of nodes walked;
            // a match sets e and the loop stops without changing the chain.
            for (; e == null; p = p.next, n++) {
                if (p.hash == h && eq(p.key, key)) e = p;
                else if (p.next == null) break;
            }
            if (e == null) {
                p.next = new Node<>(h, key, value, null);
                // n nodes were there, so the chain now has n + 1
                if (n >= TREEIFY) treeifyBin(i);
            }
        }
        // An existing key keeps its node and place; only the value changes and size stays the
        // same.
        if (e != null) {
            V old = e.value;
            e.value = value;
            return old;
        }
        // Only new keys count: with capacity 16 and factor 0.75 the threshold is 12, so the 13th
        // distinct key doubles the table to 32.
        if (++size > threshold) resize("threshold");
        return null;
    }

    public V remove(Object key) {
        int h = hash(key), i;
        Node<K, V> p, prev = null;
        if (table == null || (p = table[i = h & (table.length - 1)]) == null) return null;
        if (p instanceof TreeNode) {
            TreeNode<K, V> t = find((TreeNode<K, V>) p, h, key);
            if (t == null) return null;
            // removeTree unlinks t from both list and tree, or turns the slot back into a plain
            // chain when the tree is small.
            removeTree(i, t);
            size--;
            return t.value;
        }
        for (; p != null; prev = p, p = p.next) {
            if (p.hash == h && eq(p.key, key)) {
                if (prev == null) table[i] = p.next;
                else prev.next = p.next;
                size--;
                return p.value;
            }
        }
        return null;
    }

    public void clear() {
        // Table length and threshold are kept, so a cleared map does not shrink.
        if (table != null) java.util.Arrays.fill(table, null);
        size = 0;
    }

    static boolean eq(Object a, Object b) {
        return a == b || a != null && a.equals(b);
    }

    /** First allocation (type null, nothing recorded) or doubling of the table. */
    void resize(String type) {
        Node<K, V>[] old = table;
        int n = old == null ? 0 : old.length, cap, thr = 0;
        // At 2^30 slots the table stops growing; threshold Integer.MAX_VALUE keeps put from asking
        // again.
        if (n >= MAX) {
            threshold = Integer.MAX_VALUE;
            return;
        }
        if (n > 0) {
            // The snapshot is taken before any node moves and is labelled e.g. "threshold 16 ->
            // 32" or "chain 16 -> 32" after the caller's reason.
            recordList.add(new Record(type + " " + n + " -> " + 2 * n, copy(old)));
            cap = n << 1;
            // From 16 slots up the threshold just doubles, 12 to 24 for the default; smaller
            // tables and a first allocation get cap * factor below.
            if (cap < MAX && n >= 16) thr = threshold << 1;
        } else {
            cap = threshold;
        }
        if (thr == 0) {
            float ft = cap * factor;
            // Example: 32 * 0.75 = 24.0 gives 24; a product at or past MAX becomes
            // Integer.MAX_VALUE.
            thr = cap < MAX && ft < MAX ? (int) ft : Integer.MAX_VALUE;
        }
        threshold = thr;
        table = (Node<K, V>[]) new Node[cap];
        for (int j = 0; j < n; j++) {
            if (old[j] == null) continue;
            // the nodes whose hash has bit n clear stay at j, the others go to j + n; order kept
            Node<K, V>[] hd = new Node[2], tl = new Node[2];
            int[] count = new int[2];
            for (Node<K, V> p = old[j]; p != null; p = p.next) {
                // The new index gains exactly bit n of the hash: with n = 16, hash 37 stays at
                // slot 5 while hash 21 moves to slot 21.
                int b = (p.hash & n) == 0 ? 0 : 1;
                if (tl[b] == null) hd[b] = p;
                else tl[b].next = p;
                // Rebuilding prev with next keeps each half a valid doubly linked list; the head
                // gets prev null because tl[b] is still null then.
                if (p instanceof TreeNode) ((TreeNode<K, V>) p).prev = (TreeNode<K, V>) tl[b];
                tl[b] = p;
                count[b]++;
            }
            for (int b = 0; b < 2; b++) {
                if (tl[b] == null) continue;
                tl[b].next = null;
                int k = j + b * n;
                // The slot kind is judged by its head, which in a tree slot is the root.
                if (!(old[j] instanceof TreeNode)) {
                    table[k] = hd[b];
                } else if (count[b] <= UNTREEIFY) {
                    // A half of six nodes or fewer becomes fresh plain Nodes, dropping all tree
                    // links.
                    table[k] = untreeify(hd[b]);
                } else {
                    // With the other half empty, hd[b] is old[j], the root, so the old links stay
                    // valid; otherwise treeify rebuilds from this half's list.
                    table[k] = hd[b];
                    // a whole tree that stays together keeps its shape
                    if (hd[1 - b] != null) treeify(k);
                }
            }
        }
    }

    /** Copies the table so that a record keeps showing the layout of the moment. */
    Node<K, V>[] copy(Node<K, V>[] t) {
        Node<K, V>[] c = new Node[t.length];
        for (int i = 0; i < t.length; i++) {
            // Tree slots are copied from the root through child links with colours, so the copy
            // has no next or prev list; chains are copied node by node in order.
            if (t[i] instanceof TreeNode) {
                c[i] = copyTree((TreeNode<K, V>) t[i], null);
            } else {
                Node<K, V> tail = null;
                for (Node<K, V> p = t[i]; p != null; p = p.next) {
                    Node<K, V> q = new Node<>(p.hash, p.key, p.value, null);
                    if (tail == null) c[i] = q;
                    else tail.next = q;
                    tail = q;
                }
            }
        }
        return c;
    }

    TreeNode<K, V> copyTree(TreeNode<K, V> t, TreeNode<K, V> parent) {
        if (t == null) return null;
        TreeNode<K, V> c = new TreeNode<>(t.hash, t.key, t.value);
        c.red = t.red;
        c.parent = parent;
        c.left = copyTree(t.left, c);
        c.right = copyTree(t.right, c);
        return c;
    }

    void treeifyBin(int i) {
        // Below 64 slots a long chain doubles the table instead and stays a chain; a later put
        // into a chain still that long comes back here.
        if (table.length < MIN_TREE) {
            resize("chain");
            return;
        }
        TreeNode<K, V> hd = null, tl = null;
        for (Node<K, V> e = table[i]; e != null; e = e.next) {
            TreeNode<K, V> p = new TreeNode<>(e.hash, e.key, e.value);
            p.prev = tl;
            if (tl == null) hd = p;
            else tl.next = p;
            tl = p;
        }
        table[i] = hd;
        treeify(i);
    }

    /** Builds a tree out of the TreeNode list at slot i. */
    void treeify(int i) {
        TreeNode<K, V> r = null;
        for (TreeNode<K, V> x = (TreeNode<K, V>) table[i]; x != null; x = (TreeNode<K, V>) x.next) {
            // Links are cleared because resize can hand over nodes still carrying links from an
            // older tree.
            x.left = x.right = x.parent = null;
            if (r == null) {
                x.red = false;
                r = x;
            } else {
                place(r, x);
                fixInsert(x);
                // Rotations in fixInsert can move the root, so it is looked up again after each
                // insert.
                r = root(x);
            }
        }
        toFront(i, r);
    }

    /**
     * Returns fresh Node objects, so no TreeNode is left in the slot.
     */
    Node<K, V> untreeify(Node<K, V> p) {
        Node<K, V> hd = null, tl = null;
        for (; p != null; p = p.next) {
            Node<K, V> q = new Node<>(p.hash, p.key, p.value, null);
            if (tl == null) hd = q;
            else tl.next = q;
            tl = q;
        }
        return hd;
    }

    Node<K, V> putTree(int i, int h, K key, V value) {
        // An existing key is handed back so put only overwrites its value.
        TreeNode<K, V> r = (TreeNode<K, V>) table[i], e = find(r, h, key);
        if (e != null) return e;
        TreeNode<K, V> x = new TreeNode<>(h, key, value), xp = place(r, x);
        // in the list the new node follows its parent
        x.next = xp.next;
        x.prev = xp;
        if (xp.next != null) ((TreeNode<K, V>) xp.next).prev = x;
        xp.next = x;
        fixInsert(x);
        // Rebalancing may rotate another node to the top, so the root is moved back to the head of
        // the list.
        toFront(i, root(x));
        return null;
    }

    /** Order in a tree: hash, then compareTo for comparable keys of one class, then tie break. */
    static int dir(int h, Object k, Node<?, ?> p) {
        int d = Integer.compare(h, p.hash);
        if (d == 0) d = cmp(k, p.key);
        if (d == 0) {
            d = k == null || p.key == null ? 0 : k.getClass().getName().compareTo(p.key.getClass().getName());
            // This last step yields -1 or 1 even for equal identity hashes, so dir never returns 0
            // and place always finds a side.
            if (d == 0) d = System.identityHashCode(k) <= System.identityHashCode(p.key) ? -1 : 1;
        }
        return d;
    }

    static int cmp(Object a, Object b) {
        // compareTo is used only for keys of the same class that are Comparable; otherwise 0
        // leaves the order to the later steps of dir.
        return a instanceof Comparable && b != null && a.getClass() == b.getClass()
                ? ((Comparable<Object>) a).compareTo(b) : 0;
    }

    /**
     * Descends by hash, then compareTo, testing equals only on hash ties; returns null when no
     * node holds an equal key.
     */
    TreeNode<K, V> find(TreeNode<K, V> p, int h, Object k) {
        while (p != null) {
            int d = Integer.compare(h, p.hash);
            if (d == 0) {
                if (eq(k, p.key)) return p;
                d = cmp(k, p.key);
            }
            if (d != 0) {
                p = d < 0 ? p.left : p.right;
            } else {
                // no order between the two: look on both sides
                TreeNode<K, V> q = find(p.right, h, k);
                if (q != null) return q;
                p = p.left;
            }
        }
        return null;
    }

    /** Hangs x as a leaf under the tree rooted at r; returns its parent. */
    TreeNode<K, V> place(TreeNode<K, V> r, TreeNode<K, V> x) {
        for (TreeNode<K, V> p = r; ; ) {
            boolean left = dir(x.hash, x.key, p) <= 0;
            TreeNode<K, V> c = left ? p.left : p.right;
            if (c == null) {
                if (left) p.left = x;
                else p.right = x;
                x.parent = p;
                return p;
            }
            p = c;
        }
    }

    static <K, V> TreeNode<K, V> root(TreeNode<K, V> x) {
        while (x.parent != null) x = x.parent;
        return x;
    }

    static boolean red(TreeNode<?, ?> t) {
        return t != null && t.red;
    }

    /** toLeft: the right child of p takes its place and p becomes its left child; else mirrored. */
    static <K, V> void rotate(TreeNode<K, V> p, boolean toLeft) {
        // c must exist for the rotation; m is c's inner subtree, which changes parent to p.
        TreeNode<K, V> c = toLeft ? p.right : p.left, m = toLeft ? c.left : c.right, g = p.parent;
        if (toLeft) {
            p.right = m;
            c.left = p;
        } else {
            p.left = m;
            c.right = p;
        }
        if (m != null) m.parent = p;
        c.parent = g;
        p.parent = c;
        // When p was the root, c becomes a root with null parent, so callers find the root again
        // with root().
        if (g != null) {
            if (g.left == p) g.left = c;
            else g.right = c;
        }
    }

    static <K, V> void fixInsert(TreeNode<K, V> x) {
        // A new node starts red, so only the rule against a red node with a red parent can break.
        x.red = true;
        TreeNode<K, V> p;
        // The root is kept black, so a red p is never the root and g exists.
        while ((p = x.parent) != null && p.red) {
            TreeNode<K, V> g = p.parent;
            boolean left = p == g.left;
            TreeNode<K, V> u = left ? g.right : g.left;
            // Red uncle: recolouring moves the problem two levels up, to g.
            if (red(u)) {
                p.red = u.red = false;
                g.red = true;
                x = g;
            } else {
                // An x on the inner side is first rotated outward; the old x is then the parent,
                // hence p = x.
                if (x == (left ? p.right : p.left)) {
                    rotate(p, left);
                    p = x;
                }
                p.red = false;
                g.red = true;
                // Rotating g away from p puts black p on top with two red children, which ends the
                // fix.
                rotate(g, !left);
                break;
            }
        }
        // The red-uncle case can leave the root red.
        root(x).red = false;
    }

    /** Puts v where u stands under u's parent. */
    static <K, V> void move(TreeNode<K, V> u, TreeNode<K, V> v) {
        TreeNode<K, V> p = u.parent;
        if (p != null) {
            if (p.left == u) p.left = v;
            else p.right = v;
        }
        // v may be null, which empties u's place; when u was the root, v becomes a root.
        if (v != null) v.parent = p;
    }

    void removeTree(int i, TreeNode<K, V> z) {
        // z leaves the prev/next list first; when z was the head, the next node becomes the slot
        // head.
        TreeNode<K, V> pv = z.prev, nx = (TreeNode<K, V>) z.next;
        if (pv == null) table[i] = nx;
        else pv.next = nx;
        if (nx != null) nx.prev = pv;
        TreeNode<K, V> f = (TreeNode<K, V>) table[i];
        if (f == null) return;
        TreeNode<K, V> r = root(f);
        // too small a tree (judged by its shape before the removal) goes back to a chain
        if (r.left == null || r.right == null || r.left.left == null) {
            table[i] = untreeify(f);
            return;
        }
        TreeNode<K, V> x, xp, y;
        boolean wasRed = z.red;
        // With at most one child, that child or null takes z's place.
        if (z.left == null || z.right == null) {
            x = z.left != null ? z.left : z.right;
            xp = z.parent;
            move(z, x);
        } else {
            // the successor y takes z's place and colour
            for (y = z.right; y.left != null; ) y = y.left;
            // The colour that leaves the tree is y's, since y takes over z's colour.
            wasRed = y.red;
            x = y.right;
            if (y.parent == z) {
                // When y is z's right child, x stays under y, so y is x's parent afterwards.
                xp = y;
            } else {
                xp = y.parent;
                move(y, x);
                y.right = z.right;
                y.right.parent = y;
            }
            move(z, y);
            y.left = z.left;
            y.left.parent = y;
            y.red = z.red;
        }
        z.parent = z.left = z.right = null;
        // Removing a red node keeps every black count; a black one leaves x's paths one black
        // short.
        if (!wasRed) fixRemove(x, xp);
        // f is still in the tree, so the new root is found from it.
        r = root(f);
        r.red = false;
        toFront(i, r);
    }

    /** x (maybe null, under xp) lacks one black node on its paths. */
    static <K, V> void fixRemove(TreeNode<K, V> x, TreeNode<K, V> xp) {
        // Stops at the root or at a red x, which is painted black at the end.
        while (xp != null && !red(x)) {
            boolean left = x == xp.left;
            // w cannot be null: the other side has one black node more than x's side.
            TreeNode<K, V> w = left ? xp.right : xp.left;
            // Red sibling: a rotation makes a black node the sibling, with xp red.
            if (w.red) {
                w.red = false;
                xp.red = true;
                rotate(xp, left);
                w = left ? xp.right : xp.left;
            }
            TreeNode<K, V> near = left ? w.left : w.right, far = left ? w.right : w.left;
            // Both nephews black: w turns red, both sides lose one black, and the shortage moves
            // up to xp.
            if (!red(near) && !red(far)) {
                w.red = true;
                x = xp;
                xp = x.parent;
            } else {
                // Far nephew black: rotating w away from x makes the red near nephew the sibling,
                // with red old w as its far child.
                if (!red(far)) {
                    near.red = false;
                    w.red = true;
                    rotate(w, !left);
                    far = w;
                    w = near;
                }
                // The rotation adds a black on x's side while far's repaint keeps the other side
                // even, so the loop ends.
                w.red = xp.red;
                xp.red = far.red = false;
                rotate(xp, left);
                return;
            }
        }
        if (x != null) x.red = false;
    }

    /** Moves the root to the head of the slot's list, where the controller looks for it. */
    void toFront(int i, TreeNode<K, V> r) {
        Node<K, V> f = table[i];
        if (f == r) return;
        Node<K, V> nx = r.next;
        // r is not the head here, so r.prev exists; r is unlinked and placed before the old head.
        r.prev.next = nx;
        if (nx != null) ((TreeNode<K, V>) nx).prev = r.prev;
        r.next = f;
        ((TreeNode<K, V>) f).prev = r;
        r.prev = null;
        table[i] = r;
    }

    static class Node<K, V> {
        /**
         * The spread hash is cached for slot choice, split and tree order without calling hashCode
         * again.
         */
        final int hash;
        final K key;
        V value;
        Node<K, V> next;

        Node(int hash, K key, V value, Node<K, V> next) {
            this.hash = hash;
            this.key = key;
            this.value = value;
            this.next = next;
        }
    }

    static class TreeNode<K, V> extends Node<K, V> {
        /**
         * prev makes the list doubly linked so removeTree and toFront unlink a node without
         * walking; parent, left and right form the tree over the same nodes.
         */
        TreeNode<K, V> parent, left, right, prev;
        boolean red;

        TreeNode(int hash, K key, V value) {
            super(hash, key, value, null);
        }
    }

    class Record {
        final String type;
        final Node<K, V>[] table;

        Record(String type, Node<K, V>[] table) {
            this.type = type;
            this.table = table;
        }
    }
}
