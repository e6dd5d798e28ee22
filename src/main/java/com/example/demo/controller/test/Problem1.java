/*
 * Parses a birthday request parameter as yyyy-MM-dd, then logs ok or the exception message.
 */
package com.example.demo.controller.test;

import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

//设置生日?找bug
@RestController
public class Problem1 {
	
	private static final Logger logger = LoggerFactory.getLogger(Problem1.class);
	
	/**
	 * One formatter per controller instance, used by every request to this endpoint.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	
	@GetMapping("/problem1/req")
	public void req(String birthday) {
		try {
			sdf.parse(birthday);
			
			logger.info("ok...");
		} catch (Exception e) {
			logger.error("error...{}", e.getMessage());
		}
	} 
}
