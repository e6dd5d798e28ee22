/*
 * Checks the Java 8 style HashMap demo through the /v8/map endpoints and directly on MyHashMap.
 * The web test covers the index, a resize on the thirteenth key, treeify and untreeify of a
 * fixed-hash bin, old values from put and remove, and clear. The direct tests check three things:
 * a resize split keeps chain order, a long bin in a small table grows the table instead of
 * treeifying, and trees stay red-black through 40 inserts and 38 removes. recordList keeps earlier
 * table layouts and is read to compare before and after.
 */
package com.example.demo.controller.v8;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.example.demo.controller.common.Dummy;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class MyHashMapTest {
    @Autowired
    MockMvc mvc;

    /**
     * keys("t", 3) gives "&key=t0&key=t1&key=t2".
     */
    static String keys(String pre, int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append("&key=").append(pre).append(i);
        return s.toString();
    }

    @Test
    void page() throws Exception {
        mvc.perform(get("/v8/map/init"));
        // 35 & 15 is 3 in the default 16 slots.
        mvc.perform(get("/v8/map/index?key=a&fix=35")).andExpect(jsonPath("$.indexes[0]").value(3));
        // 13 keys pass the threshold of 16 * 0.75 = 12, so the table doubles to 32 and the record
        // keeps the 16-bucket list.
        mvc.perform(get("/v8/map/put?" + keys("k", 13)));
        mvc.perform(get("/v8/map/tree")).andExpect(jsonPath("$.buckets.length()").value(32))
                .andExpect(jsonPath("$.records[0].list.length()").value(16));
        mvc.perform(get("/v8/map/init?capacity=64"));
        mvc.perform(get("/v8/map/put?fix=7" + keys("t", 10)));
        mvc.perform(get("/v8/map/tree")).andExpect(jsonPath("$.buckets[7].type").value("tree"))
                .andExpect(jsonPath("$.buckets[7].value.length()").value(10));
        // x is absent, so old[0] is missing, while t0's old value is "". Removing t0 to t7 leaves
        // t8 and t9.
        mvc.perform(get("/v8/map/remove?fix=7&key=x" + keys("t", 8)))
                .andExpect(jsonPath("$.old[0]").doesNotExist()).andExpect(jsonPath("$.old[1]").value(""));
        mvc.perform(get("/v8/map/put?fix=7&key=t9")).andExpect(jsonPath("$.old[0]").value(""));
        // With two entries left, bin 7 is shown as a list again.
        mvc.perform(get("/v8/map/tree")).andExpect(jsonPath("$.buckets[7].value.length()").value(2))
                .andExpect(jsonPath("$.buckets[7].type").value("list"));
        mvc.perform(get("/v8/map/clear"));
        mvc.perform(get("/v8/map/tree")).andExpect(jsonPath("$.buckets[7]").isEmpty());
        // After clear, stat reports a table length of 0.
        mvc.perform(get("/v8/map/stat")).andExpect(jsonPath("$.tableLength").value(0));
    }

    static String chain(MyHashMap.Node<Dummy, String> p) {
        String s = "";
        for (; p != null; p = p.next) s += p.key.getName();
        return s;
    }

    @Test
    void splitKeepsOrderAndRecordKeepsOldLayout() {
        MyHashMap<Dummy, String> m = new MyHashMap<>();
        // Keys a to h have hashes 1 + 16 * i, all in slot 1 of 16; i to m fill other slots, so 13
        // keys force a resize.
        for (int i = 0; i < 13; i++) m.put(new Dummy("" + (char) ('a' + i), i < 8 ? 1 + 16 * i : i), "");
        assertEquals(32, m.table.length);
        // In 32 slots, 1 + 16 * i & 31 is 1 for even i and 17 for odd i, and each half keeps its
        // order.
        assertEquals("aceg", chain(m.table[1]));
        assertEquals("bdfh", chain(m.table[17]));
        // The record still holds the old slot 1 chain in insertion order.
        assertEquals("abcdefgh", chain(m.recordList.get(0).table[1]));
    }

    @Test
    void treeifyOnlyFrom64Slots() {
        MyHashMap<Dummy, String> m = new MyHashMap<>();
        for (int i = 0; i < 10; i++) m.put(new Dummy("" + i, 7), "");
        // The long chain grew the table twice, from 16 to 32 to 64, instead of treeifying; the two
        // records checked below are those growths.
        assertEquals(64, m.table.length);
        assertEquals(MyHashMap.Node.class, m.table[7].getClass());
        m.put(new Dummy("x", 7), "");
        // At 64 slots, the next collision turns bin 7 into TreeNodes.
        assertEquals(MyHashMap.TreeNode.class, m.table[7].getClass());
        assertEquals(2, m.recordList.size());
    }

    /**
     * Returns the black height, counting null as 1, and checks parent links and that no red node
     * has a red parent.
     */
    static int blacks(MyHashMap.TreeNode<Dummy, String> n, MyHashMap.TreeNode<Dummy, String> p) {
        if (n == null) return 1;
        assertSame(p, n.parent);
        assertFalse(n.red && p != null && p.red);
        int l = blacks(n.left, n);
        assertEquals(l, blacks(n.right, n));
        return l + (n.red ? 0 : 1);
    }

    static void valid(MyHashMap<Dummy, String> m) {
        for (MyHashMap.Node<Dummy, String> n : m.table)
            if (n instanceof MyHashMap.TreeNode<Dummy, String> t) {
                assertFalse(t.red);
                blacks(t, null);
            }
    }

    static Dummy d(int i) {
        // Both hashes fall in bin 7 of 64 (71 & 63 = 7), so one bin mixes two hash values.
        return new Dummy("" + i, i % 3 == 0 ? 71 : 7);
    }

    @Test
    void treesStayRedBlackAndUntreeify() {
        MyHashMap<Dummy, String> m = new MyHashMap<>(64, 0.75f);
        for (int i = 0; i < 40; i++) {
            m.put(d(i), "");
            valid(m);
        }
        for (int i = 0; i < 38; i++) {
            // i * 7 % 40 removes each of keys 0 to 39 once, and each remove returns the stored "".
            assertEquals("", m.remove(d(i * 7 % 40)));
            valid(m);
        }
        // The two keys left sit in bin 7 as plain Nodes again.
        assertEquals(MyHashMap.Node.class, m.table[7].getClass());
    }
}
