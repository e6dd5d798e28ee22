/*
 * Exposes two MyHashMap instances over HTTP for inspecting bucket layout. The String-keyed map in
 * old is only read here, by map and stat. The Dummy-keyed map is rebuilt by init, changed by put,
 * remove and clear, and inspected by index and tree; tree also lists the map's recorded table
 * snapshots. Every endpoint on the Dummy-keyed map is synchronized on the controller, so its
 * changes and dumps never interleave; map and stat are not synchronized.
 */
package com.example.demo.controller.v7;

import com.example.demo.controller.common.Dummy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
public class HashMapControllerV7 {

    MyHashMap<String, String> old = new MyHashMap<>();
    MyHashMap<Dummy, String> map = new MyHashMap<>();

    @GetMapping("/v7/map")
    public Map<String, Object> map() {
        HashMap<String, Object> result = new HashMap<>();
        // A table that is not yet allocated reports length 0 and no buckets.
        result.put("tableLength", old.table == null ? 0 : old.table.length);
        List<List<String>> buckets = new ArrayList<>();
        if (old.table != null) {
            for (int i = 0; i < old.table.length; i++) {
                MyHashMap.Entry<String, String> node = old.table[i];
                if (node != null) {
                    List<String> sub = new ArrayList<>();
                    while (node != null) {
                        sub.add(node.key);
                        node = node.next;
                    }
                    buckets.add(sub);
                } else {
                    // Empty slots add an empty list so each bucket position matches its slot
                    // index.
                    buckets.add(Collections.emptyList());
                }
            }
        }
        result.put("buckets", buckets);
        return result;
    }

    @GetMapping("/v7/map/stat")
    public Map<String, Object> stat() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("tableLength", old.table == null ? 0 : old.table.length);
        // TreeMap keeps slots in index order for the printout, e.g. a chain of three in slot 5
        // prints 5 :3.
        Map<Integer, AtomicInteger> buckets = new TreeMap<>();
        if (old.table != null) {
            for (int i = 0; i < old.table.length; i++) {
                AtomicInteger count = new AtomicInteger();
                buckets.put(i, count);
                MyHashMap.Entry<String, String> node = old.table[i];
                if (node != null) {
                    while (node != null) {
                        count.incrementAndGet();
                        node = node.next;
                    }
                }
            }
        }
        // The counts go only to standard output; the response carries just tableLength.
        buckets.forEach((k, v) -> System.out.println(k + " :" + v));
        return result;
    }

    @GetMapping("/v7/map/init")
    public synchronized Map<String, Object> init(@RequestParam(defaultValue = "16") int capacity, @RequestParam(defaultValue = "0.75") float factor) {
        HashMap<String, Object> result = new HashMap<>();
        // Replaces the map, dropping all its entries, with one built from the given capacity and
        // load factor.
        map = new MyHashMap<>(capacity, factor);

        return result;
    }

    @GetMapping("/v7/map/index")
    public synchronized Map<String, Object> index(String[] key, @RequestParam(defaultValue = "-1") int fix, @RequestParam(defaultValue = "16") int capacity) {
        HashMap<String, Object> result = new HashMap<>();

        List<Integer> codes = new ArrayList<>();
        List<Integer> hashes = new ArrayList<>();
        List<Integer> indexes = new ArrayList<>();
        if (key != null) {
            for (String s : key) {
                Dummy dummy = new Dummy(s, fix);
                codes.add(dummy.hashCode());
                // hash is the map's own spread of the key's hashCode, shown beside the raw code.
                int hash = map.hash(dummy);
                hashes.add(hash);
                // The slot is (length - 1) & hash, since subtraction binds tighter than &; e.g.
                // length 16 and hash 37 give 15 & 37 = 5. Before the table exists, the capacity
                // parameter takes the place of its length.
                if (map.table != null)
                    indexes.add(map.table.length - 1 & hash);
                else
                    indexes.add((capacity - 1 & hash));

            }
        }
        result.put("codes", codes);
        result.put("hashes", hashes);
        result.put("indexes", indexes);
        return result;
    }

    @GetMapping("/v7/map/clear")
    public synchronized Map<String, Object> clear() {
        HashMap<String, Object> result = new HashMap<>();
        map.clear();
        return result;
    }

    @GetMapping("/v7/map/remove")
    public synchronized Map<String, Object> remove(String[] key, @RequestParam(defaultValue = "-1") int fix) {
        HashMap<String, Object> result = new HashMap<>();
        List<String> olds = new ArrayList<>();
        if (key != null) {
            for (String s : key) {
                Dummy dummy = new Dummy(s, fix);
                // Results are parallel to the keys; the old entry is present only when at least
                // one key is given.
                String old = map.remove(dummy);
                olds.add(old);
                result.put("old", olds);
            }
        }
        return result;
    }

    @GetMapping("/v7/map/put")
    public synchronized Map<String, Object> put(String[] key, @RequestParam(defaultValue = "-1") int fix) throws IOException {
        HashMap<String, Object> result = new HashMap<>();
        List<String> olds = new ArrayList<>();
        if (key != null) {
            for (String s : key) {
                // Every key is stored with a null value; olds collects what put returns for each
                // key, in order.
                String old = map.put(new Dummy(s, fix), null);
                olds.add(old);
                result.put("old", olds);
            }
        }
        return result;
    }

    @GetMapping("/v7/map/tree")
    public synchronized Map<String, Object> tree() throws IOException {
        HashMap<String, Object> result = new HashMap<>();
        List<Map<String, Object>> buckets = getMaps(map.table);
        result.put("buckets", buckets);
        // recordList may be null; records then stays out of the response.
        if (map.recordList != null) {
            List<Map<String, Object>> records = new ArrayList<>();
            for (MyHashMap<Dummy, String>.Record record : map.recordList) {
                // Each record contributes its type and a dump of its own table in the same form as
                // buckets. Map.of rejects nulls, so a record needs a non-null type.
                Map<String, Object> m = Map.of("type", record.type, "list", getMaps(record.table));
                records.add(m);
            }
            result.put("records", records);
        }
        return result;
    }

    /**
     * Each non-empty slot becomes a map with type list and value holding the names in chain order,
     * and LinkedHashMap keeps that key order. An empty slot becomes an empty map so positions
     * match slot indices.
     */
    private List<Map<String, Object>> getMaps(MyHashMap.Entry<Dummy, String>[] table) {
        List<Map<String, Object>> buckets = new ArrayList<>();
        if (table != null) {
            for (int i = 0; i < table.length; i++) {
                MyHashMap.Entry<Dummy, String> node = table[i];
                if (node != null) {
                    Map<String, Object> sub = new LinkedHashMap<>();
                    List<String> list = new ArrayList<>();
                    while (node != null) {
                        list.add(node.key.getName());
                        node = node.next;
                    }
                    sub.put("type", "list");
                    sub.put("value", list);
                    buckets.add(sub);
                } else {
                    buckets.add(Collections.emptyMap());
                }
            }
        }
        return buckets;
    }
}
