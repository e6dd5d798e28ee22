/*
 * req borrows one Connection and binds it to the current thread through the static ThreadLocal
 * key. It then calls MyServiceResolve's m1, m2 and m3, which fetch the connection from key instead
 * of taking it as a parameter. The finally block unbinds and closes it whether or not a service
 * call throws.
 */
package com.example.demo.controller.test;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class Problem3Resolve {
	private static final Logger logger = LoggerFactory.getLogger(Problem3Resolve.class);
	
	@Autowired
	private DataSource dataSource;
	@Autowired
	private MyServiceResolve service;
	
	private void log(String type, Connection conn) {
		String format = String.format("[%10s] (Connection@%s)...", 
				                       type, 
				                       Integer.toHexString(
				                    		   System.identityHashCode(conn)));
		logger.info(format);
	}
	
	// 把连接绑定到当前线程,供 service 的各方法取用
	public static ThreadLocal<Connection> key = new ThreadLocal<Connection>();
	
	@GetMapping("/problem3/resolve/req")
	public void req() throws SQLException {
		Connection conn = this.dataSource.getConnection();
		// Must come before the service calls; otherwise they would read null.
		key.set(conn);
		try {
			this.service.m1();
			this.service.m2();
			this.service.m3();
		} finally {
			// Removing the binding before the close keeps a reused request thread from carrying
			// this connection into a later request.
			key.remove();
			conn.close();
		}
	}
}
