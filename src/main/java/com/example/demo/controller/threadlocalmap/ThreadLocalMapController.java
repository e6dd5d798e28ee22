/*
 * Simulates threads and thread-local variables over HTTP. Each tid names a MyThread kept in all,
 * and each key names one ThreadLocal in keyMap that every simulated thread shares. put and get
 * create the thread and the ThreadLocal on first use. put stores a value only when the thread has
 * none and counts it in countMap. remove and reset count holders down, and once a key's count is
 * zero its ThreadLocal leaves keyMap; gc drops every counted key that is not listed. All endpoints
 * but map run synchronized on the controller, so they never interleave with each other.
 */
package com.example.demo.controller.threadlocalmap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
public class ThreadLocalMapController {
    /**
     * Simulated threads by tid; get and put create them on demand, and reset removes them.
     */
    private ConcurrentHashMap<String, MyThread> all = new ConcurrentHashMap<>();
    /**
     * One ThreadLocal per key, shared by all simulated threads; its hash is fixed when the key is
     * first seen.
     */
    private ConcurrentHashMap<String, ThreadLocal<String> > keyMap = new ConcurrentHashMap<>();
    /**
     * Per key, how many threads put a value and have not yet removed it; a key that was only read
     * gets a counter at zero.
     */
    private ConcurrentHashMap<String, AtomicInteger> countMap = new ConcurrentHashMap<>();

    @GetMapping("/threadlocal/addmap")
    public synchronized Map<String, Object> addmap(String tid) throws IOException {
        HashMap<String,Object> result = new HashMap<>();
        all.putIfAbsent(tid, new MyThread());
        return result;
    }

    @GetMapping("/threadlocal/gc")
    public synchronized Map<String, Object> gc(String[] keys) throws IOException {
        HashMap<String,Object> result = new HashMap<>();
        List<ThreadLocal<?>> list = new ArrayList<>();
        // The keys to keep; a counted key not in this set loses both its counter and its
        // ThreadLocal.
        Set<String> set = Arrays.stream(keys).collect(Collectors.toSet());
        // Iterates over a snapshot of the counter keys, since the loop removes entries; only keys
        // that have a counter are examined.
        String[] strings = countMap.keySet().toArray(new String[0]);
        for (String key : strings ){
            // Returning null from computeIfPresent deletes the mapping. Example: counters for a
            // and b with keys=a leave only a in both maps.
            countMap.computeIfPresent(key, (k,v)->{
                if (set.contains(k)){
                    return v;
                }else{
                    return null;
                }
            });
            keyMap.computeIfPresent(key, (k, v) -> {
               if (set.contains(k)){
                   return v;
               }else{
                   return null;
               }
            });
        }
        System.out.println(keyMap);
        System.out.println(countMap);
        // Requests a collection once the dropped ThreadLocals are no longer held by keyMap.
        System.gc();
        result.put("list",list);
        return result;
    }

    @GetMapping("/threadlocal/reset")
    public synchronized Map<String, Object> reset(String tid) throws IOException {
        HashMap<String,Object> result = new HashMap<>();
        // The thread is removed first, so a later request with this tid starts from a fresh
        // MyThread.
        MyThread t = all.remove(tid);
        if (t != null && t.threadLocals != null && t.threadLocals.table != null) {
            var table = t.threadLocals.table;
            for (ThreadLocal.ThreadLocalMap.Entry entry : table) {
                if (entry != null && entry.getKey() != null){
                    // Counters are looked up under the ThreadLocal's toString(), so they match
                    // only where that string equals the key used by put.
                    String key = entry.getKey().toString();
                    countMap.computeIfPresent(key,(kk,v)->{
                       // An entry with a value counts down once, never below zero. When the count
                       // reaches zero the key's ThreadLocal leaves keyMap while the counter stays
                       // at zero.
                       if (entry.value != null && v.get() > 0){
                           v.decrementAndGet();
                       }
                       if (v.get() == 0 ){
                           System.out.println("remove:"+key);
                           keyMap.remove(key);
                       }
                       return v;
                    });
                }
            }
        }
        System.out.println(countMap);
        System.out.println(keyMap);
        return result;
    }

    @GetMapping("/threadlocal/map")
    public Map<String, Object> map(String tid) {
        HashMap<String,Object> result = new HashMap<>();
        // Empty slots are kept as null so each list position equals its table slot. The list is
        // empty when the thread or its table does not exist yet.
        List<ThreadLocal.ThreadLocalMap.Entry> buckets = new ArrayList<>();
        MyThread t = all.get(tid);
        if (t != null) {
            ThreadLocal.ThreadLocalMap map = t.threadLocals;
            if (map != null && map.table != null){
                for (ThreadLocal.ThreadLocalMap.Entry entry : map.table) {
                    if (entry != null){
                        buckets.add(entry);
                    }else{
                        buckets.add(null);
                    }
                }
            }
        }
        result.put("buckets",buckets);
        return result;
    }

    @GetMapping("/threadlocal/get")
    public synchronized Map<String, Object> get(String key,String tid,@RequestParam(defaultValue = "-1") int fix) throws IOException {
        HashMap<String,Object> result = new HashMap<>();
        // tid must not be null, as ConcurrentHashMap rejects null keys; an unknown tid creates a
        // new thread.
        final MyThread t = all.computeIfAbsent(tid, k -> new MyThread());
        if (key != null){
            ThreadLocal<String> threadLocal = keyMap.computeIfAbsent(key, k-> {
                // A fix of -1 draws the next code from ThreadLocal. Any other value becomes the
                // hash, so keys created with the same fix share it. The choice happens only when
                // the key is first seen.
                int hash  = fix == -1 ? ThreadLocal.getAndAddHashCode() : fix;
                return new ThreadLocal<>(key,hash);
            });
            threadLocal.get(t);
            // A read makes sure a counter exists but leaves it unchanged, so a key that is only
            // read stays at zero.
            countMap.computeIfAbsent(key,k-> new AtomicInteger());
        }
        return result;
    }

    @GetMapping("/threadlocal/put")
    public synchronized Map<String, Object> put(String key,String tid,@RequestParam(defaultValue = "-1") int fix) throws IOException {
        HashMap<String,Object> result = new HashMap<>();
        final MyThread t = all.computeIfAbsent(tid, k -> new MyThread());
        if (key != null){
            // The value is tid after its first seven characters, e.g. thread-12 gives 12; a tid
            // shorter than seven characters throws.
            final String value = tid.substring(7);
            ThreadLocal<String> threadLocal = keyMap.computeIfAbsent(key, k-> {
                int hash  = fix == -1 ? ThreadLocal.getAndAddHashCode() : fix;
                return new ThreadLocal<>(key,hash);
            });
            System.out.println(threadLocal);
            String v = threadLocal.get(t);
            // A value is stored and counted only when get returns null for this thread; otherwise
            // the existing value and the count are left as they are.
            if (v == null ){
                threadLocal.set(t, value);
                countMap.computeIfAbsent(key,k-> new AtomicInteger()).incrementAndGet();
                System.out.println(key+ countMap.get(key));

            }
        }
        return result;
    }

    @GetMapping("/threadlocal/index")
    public synchronized Map<String, Object> index() {
        HashMap<String,Object> result = new HashMap<>();
        // Runs under the controller lock, so no get or put here draws a hash code while it is
        // read.
        int code = ThreadLocal.getHashCode();
        result.put("code",code);
        return result;
    }


    @GetMapping("/threadlocal/remove")
    public synchronized Map<String, Object> remove(String tid,String key) {
        HashMap<String,Object> result = new HashMap<>();
        MyThread t = all.get(tid);
        if (t != null) {
            ThreadLocal<String> threadLocal = keyMap.get(key);
            // Only a thread that put a value is counted, so only its remove counts down.
            boolean held = threadLocal != null && threadLocal.remove(t) != null;
            // The count never goes below zero. A key with a zero count loses its ThreadLocal even
            // when this thread held nothing, e.g. a key only read by get and then removed.
            countMap.computeIfPresent(key,(k,v)->{
                if (held && v.get() > 0){
                    v.decrementAndGet();
                }
                if (v.get() == 0 ){
                    System.out.println("remove:"+key);
                    keyMap.remove(key);
                }
                return v;
            });
        }
        return result;
    }
}
