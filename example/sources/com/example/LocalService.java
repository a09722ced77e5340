/*
 * A Service whose description names the owner it was constructed with.
 */
package com.example;

public class LocalService implements Service {
    private final String owner;

    public LocalService(String owner) {
        this.owner = owner;
    }

    @Override
    public String describe() {
        return "LocalService of " + owner;
    }
}
