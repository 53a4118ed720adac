package com.apptimize;

// An event a node records when the hook layer reports the view's primary or secondary action.
class Binding {
    private final String type;
    private final Object event;

    Binding(String type, Object event) {
        this.type = type;
        this.event = event;
    }

    String getType() {
        return type;
    }

    Object getEvent() {
        return event;
    }
}
