/*
 * Pair of two strings set only in the constructor; the class has no setters, so both values stay
 * as given.
 */
package com.melrelix.doorLock.model.bean;

public class StringPair {

    private String first;
    private String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getSecond() {
        return second;
    }

    public String getFirst() {
        return first;
    }
}
