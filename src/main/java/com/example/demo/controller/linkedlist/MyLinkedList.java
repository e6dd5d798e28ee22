/*
 * Keeps elements in a doubly linked list with first and last ends and a size count. Every insert
 * or removal relinks the neighbours in both directions, and a null prev or next marks the end that
 * first or last must point to.
 */
package com.example.demo.controller.linkedlist;

import java.util.Objects;

public class MyLinkedList<E> {
    Node<E> first;
    Node<E> last;
    int size;

    /** JSON shows item and next; prev stays hidden (it would loop) */
    public static class Node<E> {
        public E item;
        public Node<E> next;
        Node<E> prev;

        Node(Node<E> prev, E item, Node<E> next) {
            this.prev = prev;
            this.item = item;
            this.next = next;
        }
    }

    public boolean add(E e) {
        add(size, e);
        return true;
    }

    /** inserts before the element at index; index == size appends */
    public void add(int index, E e) {
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }
        Node<E> succ = null;
        // An index equal to size leaves succ null, so the node is appended after last. On an empty
        // list both pred and succ are null, and the node becomes both first and last.
        if (index < size) {
            succ = first;
            for (int i = 0; i < index; i++) {
                succ = succ.next;
            }
        }
        Node<E> pred = succ == null ? last : succ.prev;
        Node<E> n = new Node<>(pred, e, succ);
        if (pred == null) {
            first = n;
        } else {
            pred.next = n;
        }
        if (succ == null) {
            last = n;
        } else {
            succ.prev = n;
        }
        size++;
    }

    public boolean remove(Object o) {
        // Only the first node whose item matches is unlinked. Objects.equals is used, so a null o
        // matches a null item.
        for (Node<E> n = first; n != null; n = n.next) {
            if (Objects.equals(o, n.item)) {
                if (n.prev == null) {
                    first = n.next;
                } else {
                    n.prev.next = n.next;
                }
                if (n.next == null) {
                    last = n.prev;
                } else {
                    n.next.prev = n.prev;
                }
                size--;
                return true;
            }
        }
        return false;
    }

    public void clear() {
        // Dropping both ends leaves the old nodes unreachable from the list.
        first = last = null;
        size = 0;
    }
}
