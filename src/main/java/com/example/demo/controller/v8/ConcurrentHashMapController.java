/*
 * Exposes a MyConcurrentHashMap keyed by Dummy through HTTP GET endpoints, so its layout can be
 * inspected while it changes. Every endpoint works on the single map field. init swaps in a new
 * instance with the given capacity and load factor, while put and remove feed it Dummy keys built
 * from each key string and fix. index reports where keys would land without changing the map. tree
 * walks the live table and each recorded table, turning plain chains into name lists, tree bins
 * into in-order node lists and forwarding entries into a marker.
 */
package com.example.demo.controller.v8;

import com.example.demo.controller.common.Dummy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
public class ConcurrentHashMapController {
    /**
     * These are Strings because an annotation defaultValue must be a compile-time constant String;
     * Spring converts "16" to int and "0.75" to float on each request.
     */
    private final String DEFAULT_CAPACITY = "16";
    private final String DEFAULT_FACTOR = "0.75";
    /**
     * Shared by all requests: init replaces it, and every other endpoint uses whichever instance
     * is current when it reads the field.
     */
    MyConcurrentHashMap<Dummy, String> map = new MyConcurrentHashMap<>();
    /**
     * Every put stores this same value, so only the keys shape what the views show.
     */
    final String VALUE = "";

    @GetMapping("/cv8/map/init")
    public Map<String, Object> init(@RequestParam(defaultValue = DEFAULT_CAPACITY) int capacity,
                                    @RequestParam(defaultValue = DEFAULT_FACTOR) float factor) {
        HashMap<String, Object> result = new HashMap<>();
        // The previous instance and everything in it are dropped; nothing is carried over.
        map = new MyConcurrentHashMap<>(capacity, factor);
        return result;
    }


    @GetMapping("/cv8/map/index")
    public Map<String, Object> index(String[] key,
                                     @RequestParam(defaultValue = "-1") int fix,
                                     @RequestParam(defaultValue = DEFAULT_CAPACITY) int capacity
    ) {
        // One read of the field: init may replace it while this request runs.
        MyConcurrentHashMap<Dummy, String> map = this.map;
        HashMap<String, Object> result = new HashMap<>();
        List<Integer> codes = new ArrayList<>();
        List<Integer> hashes = new ArrayList<>();
        List<Integer> indexes = new ArrayList<>();
        // key is null when the request has no key parameter, and the response then holds three
        // empty lists.
        if (key != null) {
            for (String s : key) {
                // The key is built the same way put and remove build theirs, so the numbers match
                // those endpoints for the same key and fix.
                Dummy dummy = new Dummy(s, fix);
                codes.add(dummy.hashCode());
                // codes holds the raw hashCode and hashes holds the spread result, and only the
                // spread value is masked into an index.
                int hash = MyConcurrentHashMap.spread(dummy.hashCode());
                hashes.add(hash);
                // The live table length is used once a table exists; while it is null, the
                // capacity parameter takes its place. With length 16 the mask is 15, so a hash of
                // 37 (binary 100101) gives index 5.
                if (map.table != null) {
                    indexes.add((map.table.length - 1) & hash);
                } else {
                    indexes.add((capacity - 1) & hash);
                }
            }
        }
        result.put("codes", codes);
        result.put("hashes", hashes);
        result.put("indexes", indexes);
        return result;
    }

    @GetMapping("/cv8/map/clear")
    public Map<String, Object> clear() {
        HashMap<String, Object> result = new HashMap<>();
        // Empties the current instance in place instead of replacing it.
        map.clear();
        return result;
    }

    @GetMapping("/cv8/map/remove")
    public Map<String, Object> remove(String[] key,
                                      @RequestParam(defaultValue = "-1") int fix,
                                      @RequestParam(defaultValue = "0") int seconds) {
        HashMap<String, Object> result = new HashMap<>();

        if (key != null) {
            for (String s : key) {
                Dummy dummy = new Dummy(s, fix);
                // Each key gets its own call with the same seconds value, in request order, so one
                // slow call delays every key after it.
                map.removeAndPark(dummy, seconds);
            }
        }
        return result;
    }

    @GetMapping("/cv8/map/put")
    public Map<String, Object> put(String[] key,
                                   @RequestParam(defaultValue = "-1") int fix,
                                   @RequestParam(defaultValue = "0") int seconds){
        HashMap<String, Object> result = new HashMap<>();
        if (key != null) {
            for (String s : key) {
                // Keys are inserted one at a time in request order, each with the shared VALUE and
                // the same seconds.
                map.putAndPark(new Dummy(s, fix), VALUE, seconds);
            }
        }
        return result;
    }

    @GetMapping("/cv8/map/tree")
    public Map<String, Object> tree(){
        HashMap<String, Object> result = new HashMap<>();
        // A null table yields an empty bucket list.
        List<Map<String,Object>> buckets = getMaps(map.table);
        result.put("buckets", buckets);
        // Each Record adds its type and its own table, rendered exactly like the live buckets.
        if (map.recordList != null) {
            List<Map<String,Object>> records = new ArrayList<>();
            for (MyConcurrentHashMap<Dummy, String>.Record record : map.recordList) {
                // Map.of rejects null values, so a Record whose type is null makes this request
                // throw.
                Map<String,Object> m = Map.of(
                        "type", record.type,
                        "list", getMaps(record.table));
                records.add(m);
            }
            result.put("records", records);
        }
        return result;
    }

    /**
     * Returns one entry per slot in slot order, so list position equals bucket index; empty slots
     * become empty maps to keep positions aligned.
     */
    private List<Map<String,Object>> getMaps(MyConcurrentHashMap.Node<Dummy, String>[] table) {
        List<Map<String,Object>> buckets = new ArrayList<>();
        if (table != null) {
            for (int i = 0; i < table.length; i++) {
                MyConcurrentHashMap.Node<Dummy, String> node = table[i];
                if (node != null) {
                    Map<String,Object> sub = new LinkedHashMap<>();
                    // These are exact class checks rather than instanceof, so a head whose class
                    // matches none of the three produces an entry with no type and no value.
                    if (node.getClass() == MyConcurrentHashMap.Node.class) {
                        List<String> list = new ArrayList<>();
                        // Follows next links to the end of the chain, keeping names in chain
                        // order.
                        while (node != null) {
                            list.add(node.key.getName());
                            node = node.next;
                        }
                        sub.put("type", "list");
                        sub.put("value", list);
                    } else if (node.getClass() == MyConcurrentHashMap.TreeBin.class) {
                        MyConcurrentHashMap.TreeBin<Dummy, String> bin = (MyConcurrentHashMap.TreeBin<Dummy, String>) node;
                         List<Node> list = new ArrayList<>();
                        // Fills list with depth, colour and parent name for each node, left
                        // subtree first.
                        Tree.inOrderTraversal(bin.root, list);
                        // Every tree request also prints the tree listing to standard output.
                        System.out.println(list);
                         sub.put("type", "tree");
                         sub.put("value", list);
                     } else if (node.getClass() == MyConcurrentHashMap.ForwardingNode.class) {
                        sub.put("type", "forwarding");
                        // Only the marker is reported; the contents the entry points to are not
                        // listed.
                        sub.put("value", "F");
                    }
                    buckets.add(sub);
                } else {
                    buckets.add(Collections.emptyMap());
                }
            }
        }
        return buckets;
    }

    /**
     * A flat row per tree node for the JSON output: data is the key name, red is "red" or "black",
     * y is the depth with the root at 0, and parent is the parent's name, or null at the root.
     */
    static class Node {
        String data;
        String red;
        int y;
        String parent;

        public String getParent() {
            return parent;
        }

        public void setParent(String parent) {
            this.parent = parent;
        }

        public String getRed() {
            return red;
        }

        public String getData() {
            return data;
        }

        public int getY() {
            return y;
        }

        @Override
        public String toString() {
            return "Node{" +
                    "data='" + data + '\'' +
                    ", red='" + red + '\'' +
                    ", y=" + y +
                    ", parent='" + parent + '\'' +
                    '}';
        }

        public Node(String data, String red, int y) {
            this.data = data;
            this.red = red;
            this.y = y;
        }
    }


    /**
     * Describes one tree node by its own name, colour and the names of its parent and children,
     * filled by a pre-order walk.
     */
    static class Tree {
        String data;
        String parent;
        String color;

        String left;
        String right;

        public Tree(String data, String parent, String color, String left, String right) {
            this.data = data;
            this.parent = parent;
            this.color = color;
            this.left = left;
            this.right = right;
        }

        public String getData() {
            return data;
        }

        public String getParent() {
            return parent;
        }

        public String getColor() {
            return color;
        }

        public String getLeft() {
            return left;
        }

        public String getRight() {
            return right;
        }

        /**
         * Starts the walk at the bin's root; a null root gives an empty list.
         */
        public static List<Tree> getTree(MyConcurrentHashMap.TreeBin<Dummy, String> bin) {
            List<Tree> list = new ArrayList<>();
            travel(bin.root, list);
            return list;
        }

        public static void inOrderTraversal(MyConcurrentHashMap.TreeNode<Dummy, String> root, List<Node> list) {
            inOrderTraversalRecursive(root, 0, list, null);
        }

        /**
         * Recurses left, adds the current node, then recurses right, passing level+1 and its own
         * name down. For root b with children a and c it yields a (y 1, parent b), then b (y 0,
         * parent null), then c (y 1, parent b). Recursion depth equals tree height.
         */
        private static void inOrderTraversalRecursive(MyConcurrentHashMap.TreeNode<Dummy, String> node, int level, List<Node> list, String parent) {
            if (node != null) {
                String current = node.key.getName();
                inOrderTraversalRecursive(node.left, level + 1, list, current);
                Node e = new Node(current, node.red ? "red" : "black", level);
                e.parent = parent;
                list.add(e);
                inOrderTraversalRecursive(node.right, level + 1, list, current);
            }
        }

        /**
         * Pre-order, so each node precedes both subtrees. Parent and child names come from the
         * node's own links, and a null link gives a null name.
         */
        private static void travel(MyConcurrentHashMap.TreeNode<Dummy, String> node, List<Tree> list) {
            if (node == null) return;
            String p = node.parent == null ? null : node.parent.key.getName();
            String d = node.key.getName();
            String c = node.red ? "red" : "black";
            String l = node.left == null ? null : node.left.key.getName();
            String r = node.right == null ? null : node.right.key.getName();
            Tree tree = new Tree(d, p, c, l, r);
            list.add(tree);
            MyConcurrentHashMap.TreeNode<Dummy, String> left = node.left;
            MyConcurrentHashMap.TreeNode<Dummy, String> right = node.right;
            travel(left, list);
            travel(right, list);
        }
    }

}
