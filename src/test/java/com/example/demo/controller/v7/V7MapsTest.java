/*
 * Checks the Java 7 style HashMap and segmented ConcurrentHashMap demos through the /v7/map and
 * /cv7/map endpoints and directly on instances. The web tests share one map per page and read
 * bucket contents, resize records and segment choice from the JSON. The direct tests walk entry
 * chains to confirm head insertion and how a resize transfer reorders a chain. They also check
 * that a map at its threshold grows only when the target slot is occupied, and that segments other
 * than segment 0 are created on first use.
 */
package com.example.demo.controller.v7;

import com.example.demo.controller.common.Dummy;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import java.util.ArrayList;
import java.util.List;

import static org.hamcrest.Matchers.contains;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

@SpringBootTest
@AutoConfigureMockMvc
class V7MapsTest {
    @Autowired
    MockMvc mvc;

    /**
     * Every call fails the test unless the status is 200.
     */
    ResultActions go(String url) throws Exception {
        return mvc.perform(get(url)).andExpect(status().isOk());
    }

    /**
     * Collects key names from the head along next, so the list shows chain order.
     */
    static List<String> chain(MyHashMap.Entry<Dummy, String> e) {
        List<String> l = new ArrayList<>();
        for (; e != null; e = e.next) l.add(e.key.getName());
        return l;
    }

    @Test
    void hashMapPage() throws Exception {
        go("/v7/map");
        go("/v7/map/stat");
        go("/v7/map/init?capacity=1&factor=0.75");
        go("/v7/map/index?key=a").andExpect(jsonPath("$.indexes[0]").value(7));
        go("/v7/map/put?key=a,b,c&fix=0");
        // The recorded resize shows the chain was b,a by head insertion; the transfer reversed it
        // to a,b, and c then went in front.
        go("/v7/map/tree").andExpect(jsonPath("$.buckets[0].value").value(contains("c", "a", "b")))
                .andExpect(jsonPath("$.records[1].type").value("resize"))
                .andExpect(jsonPath("$.records[1].list[0].value").value(contains("b", "a")));
        go("/v7/map/remove?key=a&fix=0");
        go("/v7/map/tree").andExpect(jsonPath("$.buckets[0].value").value(contains("c", "b")));
        go("/v7/map/clear");
        go("/v7/map/tree").andExpect(jsonPath("$.buckets[0]").isEmpty());
    }

    @Test
    void concurrentMapPage() throws Exception {
        go("/cv7/map/init?capacity=32&factor=0.75&clevel=4");
        go("/cv7/map/index?key=a,d,h").andExpect(jsonPath("$.segmentIndexes").value(contains(3, 1, 0)));
        go("/cv7/map/put?key=a,d");
        go("/cv7/map/remove?key=d");
        // Segment 1 lost d, so its first bucket is empty; segment 2 was never written and shows
        // nothing.
        go("/cv7/map/tree").andExpect(jsonPath("$.buckets[2]").isEmpty())
                .andExpect(jsonPath("$.buckets[3][0]").value(contains("a")))
                .andExpect(jsonPath("$.buckets[1][0]").isEmpty());
        go("/cv7/map/clear");
        // After clear, segment 3 keeps its 8 buckets, which is 32 capacity over 4 segments.
        go("/cv7/map/tree").andExpect(jsonPath("$.buckets[3].length()").value(8)).andExpect(jsonPath("$.buckets[3][0]").isEmpty());
    }

    @Test
    void headInsertionTransferAndResizeRule() {
        MyHashMap<Dummy, String> m = new MyHashMap<>(4, 1f);
        for (int h : new int[]{1, 5, 9, 2, 3}) m.put(new Dummy("k" + h, h), "");
        assertEquals(List.of("k9", "k5", "k1"), chain(m.table[1]));
        assertEquals(4, m.table.length); // slot 3 was free
        // Size is at threshold 4 and slot 1 is taken, so this put doubles the table to 8 first.
        // The transfer walks k9, k5, k1 and puts each at the head of its new slot, so slot 1
        // becomes k1,k9; k5 moves to 5, where k13 then goes in front.
        m.put(new Dummy("k13", 13), "");
        assertEquals(List.of("k1", "k9"), chain(m.table[1]));
        assertEquals(List.of("k13", "k5"), chain(m.table[5]));
        // The record keeps the chain as it was before the resize.
        assertEquals(List.of("k9", "k5", "k1"), chain(m.recordList.get(0).table[1]));
    }

    @Test
    void segmentChoiceAndOwnGrowth() {
        // Concurrency level 5 yields 8 segments, as the loop on segments below shows.
        ConcurrentHashMapV7<Dummy, String> m = new ConcurrentHashMapV7<>(16, 0.75f, 5);
        for (String s : "abcde".split("")) m.put(new Dummy(s, 3), "");
        var seg = m.segments[0];
        // Five colliding keys grew segment 0 to 8 slots on its own.
        assertEquals(8, seg.table.length);
        List<String> l = new ArrayList<>();
        for (var e = seg.table[m.index(seg, m.hash(new Dummy("a", 3)))]; e != null; e = e.next) l.add(e.key.getName());
        assertEquals(List.of("e", "d", "c", "b", "a"), l); // a run moves whole
        // A key with hash -1 falls in segment 5, which is created only now; the other segments
        // stay null.
        m.put(new Dummy("b", -1), "");
        for (int i = 0; i < 8; i++) assertEquals(i == 0 || i == 5, m.segments[i] != null);
        assertEquals(8, m.segments[5].table.length); // like segment 0 now
    }
}
