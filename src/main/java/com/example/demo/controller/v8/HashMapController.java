/*
 * Exposes two MyHashMap instances through HTTP GET endpoints. old, keyed by strings, is only read
 * here: map lists its bucket chains and stat counts the length of each chain. map, keyed by Dummy,
 * is what the other endpoints use. init replaces it, put and remove change it and return earlier
 * values, index reports codes, hashes and slot indexes, and tree renders each slot as a chain list
 * or an in-order tree listing, plus every recorded table. All endpoints except map and stat are
 * synchronized on the controller, so those calls run one at a time.
 */
package com.example.demo.controller.v8;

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
public class HashMapController {
    private final String DEFAULT_CAPACITY = "16";
    private final String DEFAULT_FACTOR = "0.75";
    /**
     * Read by map and stat only; no endpoint in this class writes to it.
     */
    MyHashMap<String, String> old = new MyHashMap<>();
    MyHashMap<Dummy, String> map = new MyHashMap<>();
    final String VALUE = "";

    @GetMapping("/v8/map")
    public Map<String, Object> map() {
        HashMap<String, Object> result = new HashMap<>();
        // A null table reports length 0 and an empty bucket list.
        result.put("tableLength", old.table == null ? 0 : old.table.length);
        List<List<String>> buckets = new ArrayList<>();
        if (old.table != null) {
            for (int i = 0; i < old.table.length; i++) {
                MyHashMap.Node<String, String> node = old.table[i];
                // Empty slots are added as empty lists, so position i in buckets is always slot i.
                if (node != null) {
                    List<String> sub = new ArrayList<>();
                    while (node != null) {
                        sub.add(node.key);
                        node = node.next;
                    }
                    buckets.add(sub);
                } else {
                    buckets.add(Collections.emptyList());
                }
            }
        }
        result.put("buckets",buckets);
        return result;
    }

    @GetMapping("/v8/map/stat")
    public Map<String, Object> stat() {
        HashMap<String,Object> result = new HashMap<>();
        result.put("tableLength", old.table == null ? 0 : old.table.length);
        // TreeMap keeps the slot indexes in ascending order for the printout.
        Map<Integer,AtomicInteger> buckets = new TreeMap<>();
        if (old.table != null) {
            for (int i = 0; i < old.table.length; i++) {
                // Every slot gets a counter, and an empty slot's counter stays at 0.
                AtomicInteger count = new AtomicInteger();
                buckets.put(i,count);
                MyHashMap.Node<String,String> node = old.table[i];
                if (node!=null){
                    while (node != null) {
                        count.incrementAndGet();
                        node = node.next;
                    }
                }
            }
        }
        // The per-slot counts go only to standard output; the response carries just tableLength.
        buckets.forEach((k,v)-> System.out.println(k+" :"+v));
        return result;
    }

    /**
     * Because it is synchronized, the replacement cannot interleave with a put, remove or tree
     * call; the previous instance and its entries are discarded.
     */
    @GetMapping("/v8/map/init")
    public synchronized Map<String, Object> init(@RequestParam(defaultValue = DEFAULT_CAPACITY) int capacity,
                                                 @RequestParam(defaultValue = DEFAULT_FACTOR) float factor) {
        HashMap<String, Object> result = new HashMap<>();
        map = new MyHashMap<>(capacity, factor);
        return result;
    }


    @GetMapping("/v8/map/index")
    public synchronized Map<String, Object> index(String[] key,
                                                  @RequestParam(defaultValue = "-1") int fix,
                                                  @RequestParam(defaultValue = DEFAULT_CAPACITY) int capacity
    ) {
        HashMap<String, Object> result = new HashMap<>();
        List<Integer> codes = new ArrayList<>();
        List<Integer> hashes = new ArrayList<>();
        List<Integer> indexes = new ArrayList<>();
        if (key != null) {
            for (String s : key) {
                Dummy dummy = new Dummy(s, fix);
                codes.add(dummy.hashCode());
                // Unlike codes, which stores the raw hashCode, hash is given the key object
                // itself.
                int hash = MyHashMap.hash(dummy);
                hashes.add(hash);
                // The index is the hash masked by length minus one. For example, with a 16-slot
                // table a hash of 37 gives 37 & 15 = 5; while the table is null, the capacity
                // parameter stands in.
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

    @GetMapping("/v8/map/clear")
    public synchronized Map<String, Object> clear() {
        HashMap<String, Object> result = new HashMap<>();
        map.clear();
        return result;
    }

    @GetMapping("/v8/map/remove")
    public synchronized Map<String, Object> remove(String[] key,
                                                   @RequestParam(defaultValue = "-1") int fix) {
        HashMap<String, Object> result = new HashMap<>();
        List<String> olds = new ArrayList<>();
        if (key != null) {
            for (String s : key) {
                Dummy dummy = new Dummy(s, fix);
                // Each returned value is collected, one per key in request order, duplicates
                // included.
                String old = map.remove(dummy);
                olds.add(old);
                // The same list object is stored again on each pass, so the final entry holds
                // every value; with no keys the response has no "old" field.
                result.put("old", olds);
            }
        }
        return result;
    }

    @GetMapping("/v8/map/put")
    public synchronized Map<String, Object> put(String[] key,
                                                @RequestParam(defaultValue = "-1") int fix) throws IOException {
        HashMap<String, Object> result = new HashMap<>();
        List<String> olds = new ArrayList<>();
        if (key != null) {
            for (String s : key) {
                // Every key gets the same VALUE, and what put returns for each key is recorded in
                // order.
                String old = map.put(new Dummy(s, fix), VALUE);
                olds.add(old);
                result.put("old", olds);
            }
        }
        return result;
    }

    @GetMapping("/v8/map/tree")
    public synchronized Map<String, Object> tree() throws IOException {
        HashMap<String, Object> result = new HashMap<>();
        // A null table yields an empty bucket list.
        List<Map<String,Object>> buckets = getMaps(map.table);
        result.put("buckets", buckets);
        // Each Record adds its type and its own table, rendered exactly like the live buckets.
        if (map.recordList != null) {
            List<Map<String,Object>> records = new ArrayList<>();
            for (MyHashMap<Dummy, String>.Record record : map.recordList) {
                // Map.of rejects null values, so a Record with a null type makes this request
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
     * Returns one entry per slot in slot order; empty slots become empty maps so that list
     * position equals bucket index.
     */
    private List<Map<String,Object>> getMaps(MyHashMap.Node<Dummy, String>[] table) {
        List<Map<String,Object>> buckets = new ArrayList<>();
        if (table != null) {
            for (int i = 0; i < table.length; i++) {
                MyHashMap.Node<Dummy, String> node = table[i];
                if (node != null) {
                    Map<String,Object> sub = new LinkedHashMap<>();
                    // These are exact class checks, so a slot head of any other class produces an
                    // entry with no type and no value.
                    if (node.getClass() == MyHashMap.Node.class) {
                        List<String> list = new ArrayList<>();
                        while(node != null) {
                            list.add(node.key.getName());
                            node = node.next;
                        }
                        sub.put("type", "list");
                        sub.put("value", list);
                    } else if (node.getClass() == MyHashMap.TreeNode.class) {
                        // The traversal starts from the node stored in the slot, treating it as
                        // the tree's root.
                        MyHashMap.TreeNode<Dummy, String> root = (MyHashMap.TreeNode<Dummy, String> ) node;
                        List<Node> list = new ArrayList<>();
                        Node.inOrderTraversal(root, list);
                        sub.put("type", "tree");
                        sub.put("value", list);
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
     * A flat row per tree node for the JSON output: key name, "red" or "black", depth y with the
     * root at 0, and the parent's name, or null at the root.
     */
    static class Node {
        String data;
        String red;
        int y;
        String parent;

        public static void inOrderTraversal(MyHashMap.TreeNode<Dummy, String> root, List<Node> list) {
            inOrderTraversalRecursive(root, 0, list, null);
        }

        /**
         * Recurses left, adds the current node, then recurses right, so rows come out in in-order.
         * For root b with children a and c the rows are a (y 1, parent b), b (y 0, parent null), c
         * (y 1, parent b).
         */
        private static void inOrderTraversalRecursive(MyHashMap.TreeNode<Dummy, String> node, int level, List<Node> list, String parent) {
            if (node != null) {
                String current = node.key.getName();
                inOrderTraversalRecursive(node.left, level + 1, list, current);
                Node e = new Node(current, node.red ? "red" : "black", level);
                e.parent = parent;
                list.add(e);
                inOrderTraversalRecursive(node.right, level + 1, list, current);
            }
        }

        public Node(String data, String red, int y) {
            this.data = data;
            this.red = red;
            this.y = y;
        }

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
    }

    /**
     * Describes one tree node by its name, colour and the names of its parent and children.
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
         * Starts a pre-order walk at root; a null root gives an empty list.
         */
        public static List<Tree> getTree(MyHashMap.TreeNode<Dummy, String> root) {
            List<Tree> list = new ArrayList<>();
            travel(root, list);
            return list;
        }

        /**
         * Each node is added before its left subtree and then its right one. Names come from the
         * node's own links, and null links give null names.
         */
        private static void travel(MyHashMap.TreeNode<Dummy, String> node, List<Tree> list) {
            if (node == null) return;
            String p = node.parent == null ? null : node.parent.key.getName();
            String d = node.key.getName();
            String c = node.red ? "red" : "black";
            String l = node.left == null ? null : node.left.key.getName();
            String r = node.right == null ? null : node.right.key.getName();
            Tree tree = new Tree(d, p, c, l, r);
            list.add(tree);
            MyHashMap.TreeNode<Dummy, String> left = node.left;
            MyHashMap.TreeNode<Dummy, String> right = node.right;
            travel(left, list);
            travel(right, list);
        }
    }

}
