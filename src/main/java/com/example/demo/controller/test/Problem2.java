/*
 * Two endpoints run queries on the one Connection opened in the constructor and log its identity
 * hash before and after. req1's query sleeps about three seconds. A req2 that arrives in the
 * meantime uses the same Connection object, which the logs show as equal hashes.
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

//emp 中的 SLEEP(3) 可以让 sql 执行延长 3秒 
//空闲连接会在 wait_timeout 秒后被 mysql 关闭
@RestController
public class Problem2 {
	
	private static final Logger logger = LoggerFactory.getLogger(Problem2.class);
	
	// 构造时从数据源取得一个连接,之后所有请求共用这个 conn,且从不归还
	private Connection conn;
	
	@Autowired
	public Problem2(DataSource dataSource) throws SQLException  {
		// Runs once, when the controller is created. If getConnection fails, SQLException is
		// thrown and the controller is not built.
		this.conn = dataSource.getConnection();
	}
	
	@GetMapping("/problem2/req1")
	public void req1() throws SQLException {
		log("req1", "begin", this.conn);
		// try-with-resources closes the statement after the query. The result set is never read.
		try (PreparedStatement psmt = this.conn.prepareStatement("SELECT ename,SLEEP(3) FROM emp WHERE empno=7369")) {
			psmt.executeQuery();
		}
		log("req1", "end", this.conn);
	}
	
	@GetMapping("/problem2/req2")
	public void req2() throws SQLException {
		log("req2", "begin", this.conn);
		try (PreparedStatement psmt = this.conn.prepareStatement("select * from dept")) {
			psmt.executeQuery();
		}
		log("req2", "end", this.conn);
	}
	
	private void log(String req, String type, Connection conn) {
		String format = String.format("[%5s %5s] (Connection@%s)...", 
				                       req, 
				                       type, 
				                       Integer.toHexString(
				                    		   System.identityHashCode(conn)));
		logger.info(format);
	}
}
