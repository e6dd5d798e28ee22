/*
 * Fills a default MyConcurrentHashMap with nine Dummy keys named "0" through "8", each built with
 * 10 and given an empty value.
 */
package com.example.demo.controller.v8;

import com.example.demo.controller.common.Dummy;

public class Test {
    public static void main(String[] args) {
        MyConcurrentHashMap<Dummy,Object> map = new MyConcurrentHashMap<>();
        for (int i = 0; i < 9; i++) {
            map.put(new Dummy("" + i, 10),"");
        }
    }
}
