/*
 * Reaches non-public static methods of ThreadLocalRandom through reflection. main initializes the
 * current thread's state, prints its probe, and then prints advanceProbe applied to 0 and to that
 * probe. Each helper looks its method up by name on every call, opens it with setAccessible and
 * invokes it without an instance. Any failure, including a refused lookup or refused access, is
 * rethrown wrapped in a RuntimeException.
 */
package com.example.demo.controller.v8;

import java.lang.reflect.Method;
import java.util.concurrent.ThreadLocalRandom;

public class ThreadLocalRandomHelper {
    // 使用反射调用 ThreadLocalRandom 的私有方法
    public static void main(String[] args) {

        // This runs first, so the probe read next belongs to an initialized thread.
        localInit();

        int probe = ThreadLocalRandomHelper.getProbe();
        System.out.println(probe);

        System.out.println(ThreadLocalRandomHelper.advanceProbe(0));

        System.out.println(ThreadLocalRandomHelper.advanceProbe(probe));


    }
    /**
     * Every lookup below goes through this class object.
     */
    static Class<ThreadLocalRandom> random = ThreadLocalRandom.class;

    public static int getProbe() {
        try {
            Method getProbe = random.getDeclaredMethod("getProbe");
            // On module-based JDKs this succeeds only if java.util.concurrent is opened to this
            // code, for example with --add-opens; otherwise it throws, and the exception is
            // wrapped below.
            getProbe.setAccessible(true);
            // The receiver is null because the method is static, and the cast unboxes the returned
            // Integer.
            return (int)getProbe.invoke(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void localInit() {
        try {
            Method localInit = random.getDeclaredMethod("localInit");
            localInit.setAccessible(true);
            localInit.invoke(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int advanceProbe(int probe) {
        try {
            // The parameter type int.class must match the declared signature exactly, or the
            // lookup fails.
            Method advanceProbe = random.getDeclaredMethod("advanceProbe", int.class);
            advanceProbe.setAccessible(true);
            return (int)advanceProbe.invoke(null, probe);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }



    public static int nextSecondarySeed() {
        try {
            // Uses the same lookup, open and invoke sequence as getProbe, with no arguments.
            Method nextSecondarySeed = random.getDeclaredMethod("nextSecondarySeed");
            nextSecondarySeed.setAccessible(true);
            return (int)nextSecondarySeed.invoke(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
