/*
 * Models a thread solely by its map of thread-local entries, which starts out null.
 */
package com.example.demo.controller.threadlocalmap;

public class MyThread {
    ThreadLocal.ThreadLocalMap threadLocals = null;
}
