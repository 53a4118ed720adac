package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class HandlerBuilder {

    private Map<String, Method> handlers;

    private String name;
    private Lifecycle lifecycle;

    public HandlerBuilder(Lifecycle lifecycle) {
        // the class name serves as the default name
        this.lifecycle = lifecycle;
        this.name = lifecycle.getClass().getName();
        this.handlers = new HashMap<String, Method>();
    }

    public HandlerBuilder setName(String name) {
        this.name = name;

        return this;
    }

    public HandlerBuilder addHandler(String key, Method method) {
        method.setAccessible(true); // allow the usage of private methods
        handlers.put(key, method);

        return this;
    }

    // builds the handler and registers it under this builder's name
    public EventHandler build(TaskCoordinator manager) {
        EventHandler handler = new EventHandler(lifecycle, manager, name, handlers);
        manager.addHandler(name, handler);

        return handler;
    }

}
