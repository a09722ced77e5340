package com.example;

import java.util.ArrayList;
import java.util.List;

/** Hunter's target: each Service found is registered at the end of load(owner). Kept free of branches. */
public class Registry {
    private final List<Service> services = new ArrayList<>();

    public void load(String owner) {
        System.out.println("registry loading for " + owner);
    }

    public void register(Service service) {
        services.add(service);
    }

    public List<Service> services() {
        return services;
    }
}
