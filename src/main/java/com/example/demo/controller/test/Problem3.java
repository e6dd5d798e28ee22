/*
 * req borrows one Connection from the DataSource and passes it down the call chain to MyService's
 * m1, m2 and m3 in that order. Their three log lines therefore show the same identity hash, and a
 * new request gets its Connection from getConnection again.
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

//DataSource负责管理连接的分配和释放
//DataSource负责管理多个连接
//DataSource负责保证多个连接的安全性
//连接沿调用链路作为参数传给 service 的每个方法,使用后没有归还给 DataSource
@RestController
public class Problem3 {
	private static final Logger logger = LoggerFactory.getLogger(Problem3.class);
	
	@Autowired
	private DataSource dataSource;
	@Autowired
	private MyService service;
	
	private void log(String type, Connection conn) {
		String format = String.format("[%10s] (Connection@%s)...", 
				                       type, 
				                       Integer.toHexString(
				                    		   System.identityHashCode(conn)));
		logger.info(format);
	}
	
	@GetMapping("/problem3/req")
	public void req() throws SQLException {
		Connection conn = dataSource.getConnection();
		// Calling m1, m2 and m3 in this order fixes the order of the log lines for one request.
		this.service.m1(conn);
		this.service.m2(conn);
		this.service.m3(conn);
	}
}
