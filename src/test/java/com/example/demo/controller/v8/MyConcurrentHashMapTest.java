/*
 * Checks the Java 8 style concurrent map through the /cv8/map endpoints and directly on instances.
 * putAndPark and removeAndPark hold a bin's lock while other threads act. The tests cover per-bin
 * locking, a resize that forwards free bins but waits at a held one, and treeification only from
 * 64 slots, with red-black checks after every step. They also check that the count stays exact
 * under eight writing threads. The count field is shared between check and blackHeight and is
 * reset by each check.
 */
package com.example.demo.controller.v8;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.example.demo.controller.common.Dummy;
import com.example.demo.controller.v8.MyConcurrentHashMap.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class MyConcurrentHashMapTest {
    @Autowired
    MockMvc mvc;
    int count;

    @Test
    void page() throws Exception {
        mvc.perform(get("/cv8/map/init?capacity=64"));
        // 200 & 63 is 8.
        mvc.perform(get("/cv8/map/index?key=a&fix=200")).andExpect(jsonPath("$.indexes[0]").value(8));
        mvc.perform(get("/cv8/map/put?key=a,b,c,d,e,f,g,h,i&fix=7"));
        // The table now has 128 slots, so the same hash gives 200 & 127 = 72.
        mvc.perform(get("/cv8/map/index?key=a&fix=200")).andExpect(jsonPath("$.indexes[0]").value(72));
        // Nine keys forced into bin 7 are held there as a tree.
        mvc.perform(get("/cv8/map/tree")).andExpect(jsonPath("$.buckets.length()").value(128))
                .andExpect(jsonPath("$.buckets[7].type").value("tree"));
        mvc.perform(get("/cv8/map/remove?key=a&fix=7"));
        // Removing a leaves eight nodes in the tree bin.
        mvc.perform(get("/cv8/map/tree")).andExpect(jsonPath("$.buckets[7].value.length()").value(8));
        mvc.perform(get("/cv8/map/clear"));
        mvc.perform(get("/cv8/map/tree")).andExpect(jsonPath("$.buckets[7].type").doesNotExist());
    }

    /**
     * Starts the runnable at once and returns the thread so the test can join it.
     */
    static Thread bg(Runnable r) {
        Thread t = new Thread(r);
        t.start();
        return t;
    }

    @Test
    void lockHeldWhileParked() throws Exception {
        var m = new MyConcurrentHashMap<Dummy, String>();
        m.put(new Dummy("a", 1), "");
        // b shares a's bin and holds that bin's lock while parked for about a second.
        Thread t = bg(() -> m.putAndPark(new Dummy("b", 1), "", 1));
        // Gives b time to take the lock before timing starts.
        Thread.sleep(200);
        long t0 = System.nanoTime();
        m.put(new Dummy("c", 2), ""); // another bin: at once
        // 3e8 ns is 0.3 s: a put into another bin did not wait.
        assertTrue(System.nanoTime() - t0 < 3e8);
        m.put(new Dummy("d", 1), ""); // same bin: after b's second
        // 6e8 ns is 0.6 s since t0: d had to wait for b to release the bin.
        assertTrue(System.nanoTime() - t0 > 6e8);
        t.join();
    }

    @Test
    void resizeWaitsAtHeldBin() throws Exception {
        var m = new MyConcurrentHashMap<Dummy, String>();
        m.put(new Dummy("a", 5), "");
        Thread t = bg(() -> m.putAndPark(new Dummy("b", 5), "", 1));
        Thread.sleep(200);
        // Eleven more keys with hashes 22 to 32 push the 16-slot table into a resize while bin 5
        // is still locked.
        Thread u = bg(() -> { for (int i = 6; i < 17; i++) m.put(new Dummy("" + i, 16 + i), ""); });
        Thread.sleep(300);
        Node<Dummy, String>[] old = m.table;
        // The resize has already replaced bin 15 with a forwarding node to the new table held by
        // the record, while bin 5 is still an ordinary node.
        assertSame(m.recordList.get(0).table, ((ForwardingNode<Dummy, String>) old[15]).nextTable);
        assertSame(Node.class, old[5].getClass());
        t.join();
        u.join();
        assertSame(m.recordList.get(0).table, m.table);
        assertEquals("ab", names(m.table[5]));
        // In 32 slots each key i lands at (16 + i) & 31, e.g. key 6 at 22.
        for (int i = 6; i < 17; i++) assertEquals("" + i, names(m.table[(16 + i) & 31]));
    }

    static String names(Node<Dummy, String> n) {
        return n == null ? "" : n.key.getName() + names(n.next);
    }

    @Test
    void treeifyFrom64SlotsAndStaysRedBlack() {
        MyConcurrentHashMap<Dummy, String> small = new MyConcurrentHashMap<>(), m = new MyConcurrentHashMap<>(64, 0.75f);
        // Nine colliding keys in a default-size table leave bin 10 a plain Node chain.
        for (int i = 0; i < 9; i++) small.put(new Dummy("" + i, 10), "");
        assertSame(Node.class, small.table[10].getClass());
        int i;
        for (i = 0; i < 40; i++) {
            m.put(new Dummy("k" + i, 10), "");
            // From the ninth key on, bin 10 must be a tree holding i + 1 nodes that passes the
            // red-black checks.
            if (i >= 8) check((TreeBin<Dummy, String>) m.table[10], i + 1);
        }
        for (i = 0; m.table[10] instanceof TreeBin<Dummy, String> b; i++) {
            check(b, 40 - i);
            // i * 7 % 40 visits each of the 40 keys once, since 7 and 40 share no factor; removal
            // goes on until the bin stops being a TreeBin.
            m.removeAndPark(new Dummy("k" + (i * 7 % 40), 10), 0);
        }
        assertTrue(i > 25);
        // "k0k1".split("k") has three parts, so the count minus one equals the keys left in the
        // list.
        assertEquals(40 - i, names(m.table[10]).split("k").length - 1);
    }

    void check(TreeBin<Dummy, String> b, int size) { // black root, no red-red, equal black height
        count = 0;
        blackHeight(b.root);
        assertEquals(size, count);
        assertFalse(b.root.red);
    }

    /**
     * Returns the black height, counting a null leaf as 1, and adds each visited node to count. It
     * also checks that every child's parent link points back and that no red node has a red child.
     */
    int blackHeight(TreeNode<Dummy, String> n) {
        if (n == null) return 1;
        count++;
        for (TreeNode<Dummy, String> c : new TreeNode[]{n.left, n.right})
            if (c != null) assertTrue(c.parent == n && !(n.red && c.red));
        int l = blackHeight(n.left);
        assertEquals(l, blackHeight(n.right));
        return l + (n.red ? 0 : 1);
    }

    @Test
    void countUnderContention() throws Exception {
        boolean cells = false;
        for (int r = 0; r < 10 && !cells; r++) { // until counter cells were used
            var m = new MyConcurrentHashMap<Dummy, String>();
            AtomicInteger id = new AtomicInteger();
            ExecutorService ex = Executors.newFixedThreadPool(8);
            ex.invokeAll(java.util.Collections.nCopies(8, (Callable<Object>) () -> {
                int t = id.getAndIncrement();
                // Every key hashes to -1, and the thread id prefix keeps all 24000 keys distinct.
                for (int i = 0; i < 3000; i++) m.put(new Dummy(t + "," + i, -1), "");
                return null;
            }));
            ex.shutdown();
            // The total must be exact however the increments were split between the base count and
            // the cells.
            assertEquals(24000, m.sumCount());
            // Cells appear only when increments contend, so rounds repeat up to ten times.
            cells = m.counterCells != null;
        }
        assertTrue(cells);
    }
}
