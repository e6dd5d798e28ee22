/*
 * Parses the birthday parameter as yyyy-MM-dd and logs ok or the error message, building a new
 * formatter on each call.
 */
package com.example.demo.controller.test;

import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class Problem1Resolve {
	private static final Logger logger = LoggerFactory.getLogger(Problem1Resolve.class);
	
	@GetMapping("/problem1/resolve/req")
	public void req(String birthday) {
		try {
			// Created on each call, so no request shares this instance with another.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			sdf.parse(birthday);
			
			logger.info("ok...");
		} catch (Exception e) {
			logger.error("error...{}", e.getMessage());
		}
	} 
}
