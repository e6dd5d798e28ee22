/*
 * Builds the data for a histogram of how hashes spread. test hashes every line of the file words
 * with a polynomial that uses the given multiplier, puts each hash in a bucket by its top pShift
 * bits, and counts the lines in each bucket. It returns the bucket numbers as x, the counts as y
 * and the multiplier as m.
 */
package com.example.demo.controller;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin
@RestController
public class HashChartController {
    
    @GetMapping("/test")
    public Map<String, Object> test(@RequestParam(defaultValue = "31")int multiplier,
    						        @RequestParam(defaultValue = "6") int pShift) throws IOException {
    	// The relative path words is resolved against this directory.
    	System.out.println(System.getProperty("user.dir")); 
    	List<String> words = Files.readAllLines(Path.of("words"));
    	Map<Integer,Long> collect = words.stream()
										 .collect(Collectors.groupingBy(n->partition(hash(n, multiplier), pShift), 
												                        Collectors.counting()));
		// keySet and values of the same map iterate in the same order, so x and y stay aligned.
		Set<Integer> integers = collect.keySet();
		Collection<Long> values = collect.values();
		return Map.of("x", integers, "y", values, "m", multiplier);
    }
    
    // 按哈希值的最高 pShift 位分桶
    private static int partition(int n, int pShift) {
    	// Example with pShift 6: shift is 26 and there are 64 buckets. Top bits 111111, which
    	// means a negative hash, give 31, and top bits 000000 give 32, so bucket order follows
    	// signed hash order.
    	int shift = 32 - pShift;
    	// 桶个数
    	int num = 1 << pShift;
    	// 一半
    	int halfNum = num >> 1;
    	// 掩码 | mask
    	int mask = n & (num-1)<<shift;
    	for(int i = 0; i < num; i++) {
    		// i 左移 shift 位
    		int x = i << shift;
    		x ^= mask;
    		if(x == 0) {
    			// 低地址让给高地址
    			if(i < halfNum) {
    				return i + halfNum;
    			} else {
    				return i - halfNum;
    			}
    		}
    	}
    	return -1;
    }
    private static int hash(String s, int p) {
    	char[] chars = s.toCharArray();
    	int h = 0;
    	for(int i = 0; i < chars.length; i++) {
    		// Wraps on overflow. With p 31 this matches String.hashCode, so "ab" gives 97*31+98 =
    		// 3105.
    		h = h * p + chars[i];
    	}
    	return h;
    }
}
