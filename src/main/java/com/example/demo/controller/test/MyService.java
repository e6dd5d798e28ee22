/*
 * Each of m1, m2 and m3 logs its own name with the hex identity hash of the Connection it is
 * handed. The log lines therefore show whether the caller passed all three the same Connection
 * object.
 */
package com.example.demo.controller.test;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MyService {
	private static final Logger logger = LoggerFactory.getLogger(MyService.class);
	
	@Autowired
	private DataSource dataSource;
	
	private void log(String type, Connection conn) {
		// %10s right-aligns the name in ten columns so the log lines line up.
		String format = String.format("[%10s] (Connection@%s)...", 
				                       type, 
				                       Integer.toHexString(
				                    		   System.identityHashCode(conn)));
		logger.info(format);
	}
	
	public void m1(Connection conn) throws SQLException {
		log("m1", conn);
	}
	
	public void m2(Connection conn) throws SQLException {
		log("m2", conn);
	}
	
	public void m3(Connection conn) throws SQLException {
		log("m3", conn);
	}
}
