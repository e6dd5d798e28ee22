/*
 * Exposes one shared MyArrayList<String> over HTTP so a front end can build it, change it and read
 * its internals. Every handler is synchronized on the controller, so requests act on the same list
 * one at a time. Mutating handlers return an empty map, and all returns the list's elementData and
 * records fields.
 */
package com.example.demo.controller.arraylist;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
public class ArrayListController {
	
	MyArrayList<String> list = new MyArrayList<String>();
	
	/**
	 * 用指定的容量创建一个 ArrayList,默认的会创建 10个空位 的 数组
	 */
	@GetMapping("/arraylist/init")
	synchronized
	public Map<String,Object> init(@RequestParam(defaultValue="10") int capacity) {
		Map<String,Object> result = new HashMap<String,Object>();
		// Replaces the list object rather than resizing it, so the previous contents go with the
		// old object.
		list = new MyArrayList<String>(capacity);
		return result;
	}
	
	@GetMapping("/arraylist/clear")
	synchronized
	public Map<String,Object> clear() {
		Map<String,Object> result = new HashMap<String,Object>();
		list.clear();
		return result;
	}
	
	@GetMapping("/arraylist/add")
	synchronized
	public Map<String,Object> add(String[] key,
			                      @RequestParam(defaultValue="-1") int index) {
		Map<String,Object> result = new HashMap<String,Object>();
		// An index of -1 means append. Any other value inserts each key in turn at that same
		// index.
		if(index == -1) {
			// 放到集合尾部
			for(String s : key) {
				list.add(s);
			}
		} else {
			for(String s : key) {
				list.add(index, s);
			}
		}
		return result;
	}
	
	@GetMapping("/arraylist/remove")
	synchronized
	public Map<String,Object> remove(String[] key) {
		Map<String,Object> result = new HashMap<String,Object>();
		for(String s : key) {
			list.remove(s);
		}
		return result;
	}
	
	@GetMapping("/arraylist/all")
	synchronized
	public Map<String,Object> all() {
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("all", list.elementData);
		result.put("details", list.records);
		return result;
	}
	
}
