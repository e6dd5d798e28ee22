/*
 * Each endpoint borrows its own Connection from the DataSource for the length of one request. It
 * runs one query on it, where req1's query sleeps about three seconds, and logs the connection's
 * identity hash before and after.
 */
package com.example.demo.controller.test;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class Problem2Resolve {
	private static final Logger logger = LoggerFactory.getLogger(Problem2Resolve.class);
	
	@Autowired
	private DataSource dataSource;
	
	private void log(String req, String type, Connection conn) {
		String format = String.format("[%5s %5s] (Connection@%s)...", 
				                       req, 
				                       type, 
				                       Integer.toHexString(
				                    		   System.identityHashCode(conn)));
		logger.info(format);
	}
	@GetMapping("/problem2/resolve/req1")
	public void req1() throws SQLException {
		// At the end of the block the connection is closed, which for a pooled DataSource returns
		// it to the pool. This happens after the inner statement is closed, and also when the
		// query throws.
		try (Connection conn = this.dataSource.getConnection()) {
			log("req1", "begin", conn);
			try (PreparedStatement psmt = conn.prepareStatement("SELECT ename,SLEEP(3) FROM emp WHERE empno=7369")) {
				psmt.executeQuery();
			}
			// Logged before the close, so begin and end show the same connection.
			log("req1", "end", conn);
		}
	}
	@GetMapping("/problem2/resolve/req2")
	public void req2() throws SQLException {
		try (Connection conn = this.dataSource.getConnection()) {
			log("req2", "begin", conn);
			try (PreparedStatement psmt = conn.prepareStatement("select * from dept")) {
				psmt.executeQuery();
			}
			log("req2", "end", conn);
		}
	}
}
