/*
 * m1 to m3 take no arguments. Each reads the Connection bound to the calling thread through
 * Problem3Resolve.key and logs its hex identity hash, so they see a connection only when called on
 * the thread that set it.
 */
package com.example.demo.controller.test;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MyServiceResolve {
	private static final Logger logger = LoggerFactory.getLogger(MyServiceResolve.class);
	
	private void log(String type, Connection conn) {
		String format = String.format("[%10s] (Connection@%s)...", 
				                       type, 
				                       Integer.toHexString(
				                    		   System.identityHashCode(conn)));
		logger.info(format);
	}
	
	public void m1() throws SQLException {
		// With nothing bound, get returns null, and the log shows Connection@0, the identity hash
		// of null.
		Connection conn = Problem3Resolve.key.get();
		log("m1", conn);
	}
	
	public void m2() throws SQLException {
		Connection conn = Problem3Resolve.key.get();
		log("m2", conn);
	}
	
	public void m3() throws SQLException {
		Connection conn = Problem3Resolve.key.get();
		log("m3", conn);
	}
}
