/*
 * Starts the Spring Boot application from main. The extra component-scan filter drops nine classes
 * of the test package by assignable type, so scanning does not register them or any subclass as
 * beans. As a result their endpoints are not mapped by scanning, and Problem2's constructor, which
 * opens a database connection, does not run at startup.
 */
package com.example.demo;

import com.example.demo.controller.test.ConnectionManager;
import com.example.demo.controller.test.MyService;
import com.example.demo.controller.test.MyServiceResolve;
import com.example.demo.controller.test.Problem1;
import com.example.demo.controller.test.Problem1Resolve;
import com.example.demo.controller.test.Problem2;
import com.example.demo.controller.test.Problem2Resolve;
import com.example.demo.controller.test.Problem3;
import com.example.demo.controller.test.Problem3Resolve;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;

@SpringBootApplication
@ComponentScan(excludeFilters={
	@ComponentScan.Filter(type=FilterType.ASSIGNABLE_TYPE, classes={
							ConnectionManager.class, 
							MyService.class, 
							MyServiceResolve.class, 
							Problem1.class, 
							Problem1Resolve.class, 
							Problem2.class, 
							Problem2Resolve.class, 
							Problem3.class, 
							Problem3Resolve.class,
						})
	}
)
public class HashDemoApplication {

	public static void main(String[] args) {
		// Passes the command-line arguments on, so Spring can read them as property overrides.
		SpringApplication.run(HashDemoApplication.class, args);
	}

}
