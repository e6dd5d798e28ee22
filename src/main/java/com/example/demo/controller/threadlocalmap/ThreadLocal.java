package com.example.demo.controller.threadlocalmap;
public class ThreadLocal<T> {
    public ThreadLocal(String name, int hash) { }
    public static int getAndAddHashCode() { throw new UnsupportedOperationException(); }
    public static int getHashCode() { throw new UnsupportedOperationException(); }
    public T get(MyThread t) { throw new UnsupportedOperationException(); }
    public void set(MyThread t, T value) { throw new UnsupportedOperationException(); }
    public void remove(MyThread t) { throw new UnsupportedOperationException(); }
    static class ThreadLocalMap {
        Entry[] table;
        static class Entry { public ThreadLocal<?> getKey() { return null; } }
    }
}
