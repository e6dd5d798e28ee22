package com.example.demo.controller.test;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * Left out of the main start's scan. The second start takes it in as a source
 * (--spring.main.sources=com.example.demo.controller.test.ConnectionManager): it brings in the
 * classroom problems of this package over the pooled DataSource and loads their tables
 * (schema.sql).
 */
@Configuration
@ComponentScan
@PropertySource("classpath:problems.properties")
public class ConnectionManager {
}
