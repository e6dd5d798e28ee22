/*
 * Exposes one shared MyHashtable keyed by Dummy objects so a front end can watch hashing and
 * chaining. Each key string is wrapped as new Dummy(name, fix) and stored with the same VALUE.
 * index previews hash codes and slot numbers, put and remove report the previous value for each
 * key, and tree dumps the chain in every slot. All handlers are synchronized on the controller,
 * and init replaces the table with one of the given capacity and load factor.
 */
package com.example.demo.controller.hashtable;

import com.example.demo.controller.common.Dummy;

import java.io.IOException;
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
public class HashtableController {
	MyHashtable<Dummy, String> map = new MyHashtable<Dummy,String>();
	
	/**
	 * Every put stores this single value, so entries differ only by key.
	 */
	final String VALUE = "";
	
	@GetMapping("/v8/table/init")
	synchronized
	public Map<String,Object> init(@RequestParam(defaultValue="11") int capacity, 
			                       @RequestParam(defaultValue="0.75") float factor) {
		Map<String,Object> result = new HashMap<String,Object>();
		this.map = new MyHashtable<Dummy,String>(capacity, factor);
		return result;
	}
	
	/**
	 * 计算 key 的 hash 值 和 索引
	 */
	@GetMapping("/v8/table/index")
	synchronized
	public Map<String,Object> index(String[] key, 
			                        @RequestParam(defaultValue="-1") int fix) {
		Map<String,Object> result = new HashMap<String,Object>();
		List<Integer> codes = new ArrayList<Integer>();
		List<Integer> indexes = new ArrayList<Integer>();
		// With no key parameter, both lists stay empty instead of failing.
		if(key != null) {
			for(String s : key) {
				int hash = new Dummy(s,fix).hashCode();
				codes.add(hash);
				// Clearing the sign bit keeps the remainder non-negative: a hash of -1 becomes
				// 2147483647, and 2147483647 % 11 = 1. The divisor is the current table length, so
				// results change after init with another capacity.
				int index = (hash & 0x7FFFFFFF) % map.table.length;
				indexes.add(index);
			
			}
		}
		result.put("codes", codes);
		result.put("indexes", indexes);
		
		return result;
	}
	
	@GetMapping("/v8/table/clear")
	synchronized
	public Map<String,Object> clear() {
		Map<String, Object> result = new HashMap<String,Object>();
		map.clear();
		return result;
	}
	
	@GetMapping("/v8/table/remove")
	synchronized
	public Map<String,Object> remove(String[] key,
							         @RequestParam(defaultValue="-1")int fix) {
		Map<String,Object> result = new HashMap<String,Object>();
		Dummy dummy;
		List<String> olds = new ArrayList<String>();
		// With no key, the response carries no old entry.
		if(key != null) {
			for(String s : key) {
				dummy = new Dummy(s, fix);
				String old = map.remove(dummy);
				olds.add(old);
				result.put("old", olds);
			}
		}
		return result;
	}
	
	@GetMapping("/v8/table/put")
	synchronized
	public Map<String,Object> put(String[] key, 
			                      @RequestParam(defaultValue="-1") int fix) throws IOException {
		Map<String,Object> result = new HashMap<String,Object>();
		List<String> olds = new ArrayList<String>();
		if(key != null) {
			for(String s : key) {
				String old = map.put(new Dummy(s, fix), VALUE);
				olds.add(old);
				result.put("old", olds);
			}
		}
		return result;
	}
	
	@GetMapping("/v8/table/tree")
	synchronized
	public Map<String,Object> tree() throws IOException {
		Map<String,Object> result = new HashMap<String,Object>();
		List<Map<String,Object>> buckets = new ArrayList<Map<String,Object>>();
		// Adds one entry per slot, with an empty map for an empty slot, so list positions equal
		// slot indexes.
		for(int i = 0; i < map.table.length; i++) {
			MyHashtable.Entry<?, ?> node = map.table[i];
			if(node != null) {
				Map<String,Object> sub = new LinkedHashMap<String, Object>();
				List<String> list = new ArrayList<String>();
				// Follows the next links to list the chain in the order it is stored.
				while(node != null) {
					String key = ((Dummy)node.key).getName();
					list.add(key);
					node = node.next;
				}
				sub.put("type", "list");
				sub.put("value", list);
				buckets.add(sub);
			} else {
				buckets.add(Collections.emptyMap());
			}
			
		}
		result.put("buckets", buckets);
		return result;
	}
}
