/*
 * Exposes one shared MyLinkedList<String> over HTTP for a front end to build and inspect. Handlers
 * are synchronized on the controller, so requests act on the list one at a time. Mutating handlers
 * return an empty map, and all returns the list's first field for serialization.
 */
package com.example.demo.controller.linkedlist;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
public class LinkedListController {
	
	MyLinkedList<String> list = new MyLinkedList<String>();
	
	@GetMapping("/linkedlist/init")
	synchronized
	public Map<String,Object> init(@RequestParam(defaultValue="10") int capacity) {
		Map<String,Object> result = new HashMap<String,Object>();
		// Starts over with a new, empty list object; the previous one is dropped.
		list = new MyLinkedList<String>();
		return result;
	}
	
	@GetMapping("/linkedlist/clear")
	synchronized
	public Map<String,Object> clear() {
		Map<String,Object> result = new HashMap<String,Object>();
		list.clear();
		return result;
	}
	
	@GetMapping("/linkedlist/add")
	synchronized
	public Map<String,Object> add(String[] key, 
			                      @RequestParam(defaultValue="-1") int index) {
		Map<String,Object> result = new HashMap<String,Object>();
		// -1 means append. Any other index receives each key in turn at that same position.
		if(index == -1) {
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
	
	@GetMapping("/linkedlist/remove")
	synchronized
	public Map<String,Object> remove(String[] key) {
		Map<String,Object> result = new HashMap<String,Object>();
		// key must be present; a request without it leaves key null and this loop throws.
		for(String s : key) {
			list.remove(s);
		}
		return result;
	}
	
	@GetMapping("/linkedlist/all")
	synchronized
	public Map<String,Object> all() {
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("all", list.first);
		return result;
	}
}
