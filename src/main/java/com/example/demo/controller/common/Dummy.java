package com.example.demo.controller.common;

import java.util.Objects;

/**
 * The key of every map page. Its hash is fix, or the name's own hash when fix is -1, so a caller
 * can force keys into one bucket; two Dummies are equal when their names are.
 */
public class Dummy {
    private final String name;
    private final int fix;

    public Dummy(String name, int fix) {
        this.name = name;
        this.fix = fix;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        return fix == -1 ? name.hashCode() : fix;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Dummy && Objects.equals(name, ((Dummy) o).name);
    }
}
