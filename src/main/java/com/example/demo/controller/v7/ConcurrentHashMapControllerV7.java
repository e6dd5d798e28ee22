/*
 * Exposes a ConcurrentHashMapV7 keyed by Dummy over HTTP so its layout can be filled and
 * inspected. init replaces the map with one built from a capacity, load factor and concurrency
 * level; put, remove and clear change the current instance. index reports, for each name, its
 * hashCode, the map's spread hash, its segment index and its slot index; tree dumps every
 * segment's bucket chains. No endpoint is synchronized, and any request may read the field just
 * before or after init swaps in a new instance.
 */
package com.example.demo.controller.v7;

import com.example.demo.controller.common.Dummy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
public class ConcurrentHashMapControllerV7 {

    /**
     * Annotation defaults must be String constants, so the defaults for capacity, load factor and
     * concurrency level are kept as final String fields.
     */
    private final String DEFAULT_CAPACITY = "16";
    private final String DEFAULT_FACTOR = "0.75";
    private final String DEFAULT_CLEVEL = "16";


    /**
     * Replaced wholesale by init; the earlier instance and its entries are dropped.
     */
    ConcurrentHashMapV7<Dummy, String> map = new ConcurrentHashMapV7<>();

    /**
     * Every put stores this one shared value, so only the keys matter to the endpoints.
     */
    final String VALUE = "";

    @GetMapping("/cv7/map/init")
    public Map<String, Object> init(@RequestParam(defaultValue = DEFAULT_CAPACITY) int capacity, @RequestParam(defaultValue = DEFAULT_FACTOR) float factor, @RequestParam(defaultValue = DEFAULT_CLEVEL) int clevel) {
        HashMap<String, Object> result = new HashMap<>();
        map = new ConcurrentHashMapV7<>(capacity, factor, clevel);

        return result;
    }

    @GetMapping("/cv7/map/index")
    public Map<String, Object> index(String[] key, @RequestParam(defaultValue = "-1") int fix, @RequestParam(defaultValue = DEFAULT_CAPACITY) int capacity) {
        // One read of the field: init may replace it while this request runs.
        ConcurrentHashMapV7<Dummy, String> map = this.map;
        HashMap<String, Object> result = new HashMap<>();

        List<Integer> codes = new ArrayList<>();
        List<Integer> hashes = new ArrayList<>();
        List<Integer> segmentIndexes = new ArrayList<>();
        List<Integer> indexes = new ArrayList<>();
        if (key != null) {
            for (String s : key) {
                // Each name becomes a Dummy with the same fix; codes holds that Dummy's own
                // hashCode before the map's hash spreads it.
                Dummy dummy = new Dummy(s, fix);
                codes.add(dummy.hashCode());
                int hash = map.hash(dummy);
                hashes.add(hash);
                // The segment index comes from the spread hash and picks the segment whose table
                // the slot index is computed for.
                int segmentIndex = map.segmentIndex(hash);
                segmentIndexes.add(segmentIndex);
                // A segment slot may still be null; the slot index is then computed against
                // segment 0.
                if (map.segments[segmentIndex] != null)
                    indexes.add(map.index(map.segments[segmentIndex], hash));
                else
                    indexes.add(map.index(map.segments[0], hash));

            }
        }
        // All four lists are parallel: position i describes the i-th key given.
        result.put("codes", codes);
        result.put("hashes", hashes);
        result.put("indexes", indexes);
        result.put("segmentIndexes", segmentIndexes);
        return result;
    }

    @GetMapping("/cv7/map/clear")
    public Map<String, Object> clear() {
        HashMap<String, Object> result = new HashMap<>();
        map.clear();
        return result;
    }

    @GetMapping("/cv7/map/remove")
    public Map<String, Object> remove(String[] key, @RequestParam(defaultValue = "-1") int fix, @RequestParam(defaultValue = "0") int seconds) {
        HashMap<String, Object> result = new HashMap<>();
        if (key != null) {
            for (String s : key) {
                Dummy dummy = new Dummy(s, fix);
                // Each name is removed through a freshly built Dummy, so it finds the stored entry
                // only through the key's equals and hashCode.
                map.remove(dummy);
            }
        }
        return result;
    }

    @GetMapping("/cv7/map/put")
    public Map<String, Object> put(String[] key, @RequestParam(defaultValue = "-1") int fix, @RequestParam(defaultValue = "0") int seconds) {
        HashMap<String, Object> result = new HashMap<>();
        if (key != null) {
            for (String s : key) {
                map.put(new Dummy(s, fix), VALUE);
            }
        }
        return result;
    }

    @GetMapping("/cv7/map/tree")
    public Map<String, Object> tree() {
        HashMap<String, Object> result = new HashMap<>();
        // Reads the segments array once and hands it to getSegments.
        List<List<List<String>>> buckets = getSegments(map.segments);
        result.put("buckets", buckets);
        return result;
    }

    /**
     * Builds a three-level list: one entry per segment, one per slot in that segment's table, and
     * the names along that slot's chain in link order. A null segment becomes an empty list so
     * outer positions still match segment indexes, and a null array gives an empty result.
     */
    private List<List<List<String>>> getSegments(ConcurrentHashMapV7.Segment<Dummy, String>[] segments) {
        List<List<List<String>>> segmentMap = new ArrayList<>();
        if (segments != null) {
            for (ConcurrentHashMapV7.Segment<Dummy, String> segment : segments) {
                if (segment != null) {
                    ConcurrentHashMapV7.HashEntry<Dummy, String>[] table = segment.table;
                    List<List<String>> entryList = new ArrayList<>();
                    for (ConcurrentHashMapV7.HashEntry<Dummy, String> entry: table) {
                        List<String> list = new ArrayList<>();
                        while (entry!=null) {
                            list.add(entry.key.getName());
                            entry=entry.next;
                        }
                        entryList.add(list);
                    }
                    segmentMap.add(entryList);
                } else {
                    segmentMap.add(Collections.emptyList());
                }
            }
        }
        return segmentMap;
    }
}
