/*
 * Builds a greeting for the name, upper-cased when loud is true.
 */
package com.example;

public class Greeter {
    /** Matched by the ComplexStubAdapter. */
    public String greet(String name, boolean loud) {
        String text = "Hello, " + name;
        return loud ? text.toUpperCase() : text;
    }
}
