package com.example;

/** Packed into the library jar input. */
public class RemoteService implements Service {
    private final String owner;

    public RemoteService(String owner) {
        this.owner = owner;
    }

    @Override
    public String describe() {
        return "RemoteService of " + owner;
    }
}
