/*
 * Drives the array-list and linked-list demo pages through MockMvc. Each step issues an action
 * URL, then strictly compares the page's "all" JSON with an expected state. The helpers build that
 * JSON: al wraps the slot array and the growth log, and ll nests items into linked nodes. refused
 * expects a bad index to surface as an IndexOutOfBoundsException cause. Steps within one test
 * share the application's list, so their order matters.
 */
package com.example.demo.controller;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.json.JsonCompareMode;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class ListsTest {
    @Autowired
    MockMvc mvc;

    /** calls /page/action, then checks /page/all strictly */
    void step(String page, String action, String json) throws Exception {
        // The action's own response is ignored; its effect is judged only through the snapshot
        // that follows.
        mvc.perform(get(page + action));
        mvc.perform(get(page + "all")).andExpect(content().json(json, JsonCompareMode.STRICT));
    }

    void al(String action, String all, String details) throws Exception {
        // all is the whole backing array including null slots, and details is every growth message
        // so far, e.g. al("init?capacity=2", "null,null", "") expects
        // {all:[null,null],details:[]}.
        step("/arraylist/", action, "{all:[" + all + "],details:[" + details + "]}");
    }

    /** "a,b" -> {all:{item:a,next:{item:b,next:null}}} */
    void ll(String action, String items) throws Exception {
        String j = "null";
        String[] s = items.split(",");
        // Builds from the last item backwards so each node wraps the one after it: for "a,b", j
        // goes null, then {item:b,next:null}, then {item:a,next:{...}}. The isEmpty guard is
        // needed because "".split(",") yields one empty string, which would otherwise make a node.
        for (int i = s.length; !items.isEmpty() && i-- > 0;) {
            j = "{item:" + s[i] + ",next:" + j + "}";
        }
        step("/linkedlist/", action, "{all:" + j + "}");
    }

    void refused(String url) {
        // A refused action makes perform throw, and the list's own exception is the cause.
        assertInstanceOf(IndexOutOfBoundsException.class,
                assertThrows(Exception.class, () -> mvc.perform(get(url))).getCause());
    }

    @Test
    void arrayListPage() throws Exception {
        // Three adds into capacity 2 grow it to 3, and the inserted x grows it to 4.
        String g = "'grow 2 -> 3'", g2 = g + ",'grow 3 -> 4'";
        al("init?capacity=2", "null,null", "");
        al("add?key=a,b,c", "a,b,c", g);
        al("add?key=x&index=1", "a,x,b,c", g2);
        // Removing b shifts c left and leaves null in the freed last slot; capacity and log are
        // kept.
        al("remove?key=b", "a,x,c,null", g2);
        // Index 9 is past size 3; the next step checks the list is unchanged.
        refused("/arraylist/add?key=y&index=9");
        al("all", "a,x,c,null", g2);
        // clear nulls every slot but keeps capacity 4 and the growth log.
        al("clear", "null,null,null,null", g2);
    }

    @Test
    void arrayListGrowthAndIndexRules() throws Exception {
        String g = "'grow 0 -> 1','grow 1 -> 2'", g3 = g + ",'grow 2 -> 3'";
        al("init?capacity=0", "", "");
        // Each key is inserted at index 0, so a lands before b; the empty table grows one slot at
        // a time.
        al("add?key=b,a&index=0", "a,b", g);
        // An index equal to the size, 2, is accepted and appends.
        al("add?key=c&index=2", "a,b,c", g3);
        refused("/arraylist/add?key=q&index=-2");
        al("all", "a,b,c", g3);
        // The absent key z changes nothing.
        al("remove?key=a,z", "b,c,null", g3);
        // A new init resets the capacity and empties the growth log.
        al("init?capacity=4", "null,null,null,null", "");
        // Five keys in capacity 4 cause a single growth to 6, leaving one null slot.
        al("add?key=a,b,c,d,e", "a,b,c,d,e,null", "'grow 4 -> 6'");
    }

    @Test
    void linkedListPage() throws Exception {
        ll("init", "");
        ll("add?key=a,b,c", "a,b,c");
        ll("add?key=x&index=0", "x,a,b,c");
        ll("remove?key=b", "x,a,c");
        ll("clear", "");
    }

    @Test
    void linkedListLinksAndIndexRules() throws Exception {
        ll("init", "");
        ll("add?key=a,c", "a,c");
        ll("add?key=b&index=1", "a,b,c");
        // An index equal to the size, 3, appends at the tail.
        ll("add?key=d&index=3", "a,b,c,d");
        // Removes both the head and the tail; the absent z is ignored.
        ll("remove?key=a,d,z", "b,c");
        ll("add?key=e", "b,c,e");
        // Index 4 is past size 3, so it is refused just as on the array list.
        refused("/linkedlist/add?key=q&index=4");
        refused("/linkedlist/add?key=q&index=-2");
        ll("all", "b,c,e");
    }
}
