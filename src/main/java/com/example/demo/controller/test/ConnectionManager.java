package com.example.demo.controller.test;
public class ConnectionManager {
}
