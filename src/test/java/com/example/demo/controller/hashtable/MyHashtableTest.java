/*
 * Checks the hashtable demo through its /v8/table endpoints and directly on a MyHashtable
 * instance. The web test walks one shared table through init, index, put, tree, remove and clear,
 * using fix to force the hash so slot placement is predictable. The direct test reads the table
 * array and entry chains to check how rehash grows the table and orders the moved chain.
 */
package com.example.demo.controller.hashtable;

import static org.hamcrest.Matchers.contains;
import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.example.demo.controller.common.Dummy;
import jakarta.servlet.ServletException;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest
@AutoConfigureMockMvc
class MyHashtableTest {
    @Autowired
    MockMvc mvc;

    /**
     * Every endpoint sits under /v8/table/; job carries both the action and its query string.
     */
    ResultActions call(String job) throws Exception {
        return mvc.perform(get("/v8/table/" + job));
    }

    // hash -6 -> slot 7 of 11, not 6; a new key goes to the head
    @Test
    void page() throws Exception {
        call("init");
        // 7 matches clearing the sign bit before the remainder: (-6 & 0x7FFFFFFF) is 2147483642,
        // and 2147483642 % 11 is 7.
        call("index?key=a&fix=-6").andExpect(jsonPath("$.indexes[0]").value(7));
        call("put?key=a&key=b&fix=-6");
        call("tree").andExpect(jsonPath("$.buckets[7].value", contains("b", "a")));
        // Putting an existing key reports its previous value, the empty string, in old.
        call("put?key=a&fix=-6").andExpect(jsonPath("$.old[0]").value(""));
        // old holds one result per key in request order: a's previous value, then null for the
        // absent z.
        call("remove?key=a&key=z&fix=-6").andExpect(jsonPath("$.old", contains("", null)));
        call("clear");
        call("tree").andExpect(jsonPath("$.buckets[7]").isEmpty());
        call("init?capacity=5&factor=0.5");
        call("tree").andExpect(jsonPath("$.buckets.length()").value(5));
        // A load factor of 0 is rejected, and the IllegalArgumentException reaches the test
        // wrapped in a ServletException.
        Exception e = assertThrows(ServletException.class, () -> call("init?factor=0"));
        assertInstanceOf(IllegalArgumentException.class, e.getCause());
    }

    // threshold 2: a third key rehashes 5 -> 11; y then x move to the head of slot 1; z goes to 6
    @Test
    void rehash() {
        MyHashtable<Dummy, String> map = new MyHashtable<>(5, 0.5f);
        map.put(new Dummy("x", 1), "");
        map.put(new Dummy("y", 12), "");
        // Two entries do not yet trigger a rehash.
        assertEquals(5, map.table.length);
        map.put(new Dummy("z", 6), "");
        // The new length 11 is twice 5 plus one.
        assertEquals(11, map.table.length);
        String chain = "";
        // Both x and y land in slot 1 of 11, since 1 % 11 and 12 % 11 are both 1.
        for (MyHashtable.Entry<?, ?> e = map.table[1]; e != null; e = e.next) {
            chain += ((Dummy) e.key).getName();
        }
        assertEquals("xy", chain);
    }
}
