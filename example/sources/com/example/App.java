/*
 * Loads the registry for owner "app", prints every service it then holds, and prints what add,
 * scale and greet return on fixed arguments.
 */
package com.example;

public class App {
    public static void main(String[] args) {
        Registry registry = new Registry();
        registry.load("app");
        for (Service service : registry.services()) {
            System.out.println("registered: " + service.describe());
        }
        System.out.println("add returned " + new Calculator().add(2, 3));
        System.out.println("scale returned " + new Calculator().scale(1.5, new long[]{2, 4}));
        System.out.println("greet returned " + new Greeter().greet("Ada", true));
    }
}
