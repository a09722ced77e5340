package com.example;

/** The service type that the hunter entity scans for. */
public interface Service {
    String describe();
}
