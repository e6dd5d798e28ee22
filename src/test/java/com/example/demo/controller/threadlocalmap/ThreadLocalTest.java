/*
 * Checks a hand-written ThreadLocal and its per-thread map, both through the /threadlocal/
 * endpoints and directly on MyThread instances. The web test fills two named threads' maps with a
 * forced hash, then inspects the slot arrays after get, remove, garbage collection and reset. The
 * direct tests read threadLocals.table to check several things: linear probing wraps around,
 * removal shifts entries back, and the table doubles as it fills. They also check that a collected
 * key keeps its value until a later access clears that slot.
 */
package com.example.demo.controller.threadlocalmap;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class ThreadLocalTest {
    @Autowired
    MockMvc mvc;

    // JSON bare: {key,value}, null as -
    String call(String q) throws Exception {
        // {"key":"a","value":"1"} loses its quotes, the words key and value, and its colons, and
        // reads {a,1}.
        return mvc.perform(get("/threadlocal/" + q)).andReturn().getResponse().getContentAsString()
                .replaceAll("\"|key|value|:", "").replace("null", "-");
    }

    @Test
    void page() throws Exception {
        // Each token is a thread digit followed by a key letter, e.g. 1a puts key a into thread-1;
        // fix=3 makes every key start probing at slot 3.
        for (String q : "1a 1b 1c 2a 2b 2c".split(" ")) {
            call("put?fix=3&tid=thread-" + q.charAt(0) + "&key=" + q.charAt(1));
        }
        // Getting the missing key d adds it with a null value, shown later as {d,-}.
        call("get?fix=3&tid=thread-1&key=d");
        call("remove?tid=thread-1&key=b");
        // Removing b from slot 4 moved c back into 4, and d from 6 into 5.
        assertTrue(call("map?tid=thread-1").contains("[-,-,-,{a,1},{c,1},{d,-},-,"));
        assertTrue(call("map?tid=thread-2").contains("[-,-,-,{a,2},{b,2},{c,2},-,"));
        // Only key a is kept referenced; gc is retried until b's key is cleared, with the loop cap
        // bounding the wait.
        for (int i = 0; i < 50 && call("map?tid=thread-2").contains("b,"); i++) {
            call("gc?keys=a");
        }
        // Keys b and c were collected, but their values still sit in slots 4 and 5.
        assertTrue(call("map?tid=thread-2").contains("[-,-,-,{a,2},{-,2},{-,2},-,"));
        call("reset?tid=thread-2");
        assertTrue(call("map?tid=thread-2").contains("[]"));
        call("addmap?tid=thread-9");
        int code = ThreadLocal.getHashCode();
        call("get?tid=thread-9&key=e");
        // Creating key e's ThreadLocal advanced the shared code by exactly one step of 0x61c88647.
        assertEquals("{code" + (code + 0x61c88647) + "}", call("index"));
        assertTrue(call("map?tid=thread-9").contains("{e,-}"));
        // t9 never had a map added, so a put on it fails.
        assertThrows(Exception.class, () -> call("put?tid=t9&key=a"));
    }

    // slot keys: - empty, ? collected
    static String keys(MyThread t) {
        String s = "";
        for (var e : t.threadLocals.table) {
            // "?" marks a stale entry whose weakly held key was collected but whose slot is still
            // occupied.
            s += e == null ? "-" : e.getKey() == null ? "?" : e.getKey();
        }
        return s;
    }

    @Test
    void probingWrapsAndRemovalMovesBack() {
        var t = new MyThread();
        var a = new ThreadLocal<>("a", 15);
        new ThreadLocal<>("b", 31).get(t);
        a.get(t);
        new ThreadLocal<>("c", 47).get(t);
        new ThreadLocal<>("d", 0).get(t);
        // b takes slot 15, so a wraps to 0; c, also starting at 15, probes 15 and 0 before landing
        // in 1; d, starting at 0, lands in 2.
        assertEquals("acd------------b", keys(t));
        a.remove(t);
        // Removing a from slot 0 pulls c (home 15) back into 0 and d (home 0) into 1.
        assertEquals("cd-------------b", keys(t));
    }

    @Test
    void doublesPastTwoThirds() {
        var t = new MyThread();
        var k = new ThreadLocal<?>[10];
        for (int i = 0; i < 10; i++) {
            (k[i] = new ThreadLocal<>("" + i, 16 * i)).get(t);
            // The table stays at 16 through nine entries and is 32 once the tenth is in.
            assertEquals(i < 9 ? 16 : 32, t.threadLocals.table.length);
        }
        // In 32 slots, 16 * i & 31 is 0 for even i and 16 for odd i, so evens fill from slot 0 and
        // odds from slot 16.
        assertEquals("02468-----------13579-----------", keys(t));
    }

    @Test
    void collectedKeyKeepsValueTillExpunged() {
        var t = new MyThread();
        var y = new ThreadLocal<>("y", 1);
        // x goes in first and takes slot 1, pushing y to slot 2; nothing keeps x reachable
        // afterwards, so gc can clear its key.
        new ThreadLocal<>("x", 1).set(t, "v");
        y.set(t, "w");
        for (int i = 0; i < 50 && keys(t).contains("x"); i++) {
            System.gc();
        }
        assertTrue(keys(t).startsWith("-?y-"));
        // The stale slot still holds x's value "v".
        assertEquals("v", t.threadLocals.table[1].value);
        assertEquals("w", y.get(t));
        // y.get cleared the stale slot and moved y back to its home slot 1.
        assertTrue(keys(t).startsWith("-y--"));
    }
}
