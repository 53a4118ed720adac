/*
 * Read-only pair: the event's type name and its event object.
 */
package com.apptimize;

// An event a node records when the hook layer reports the view's primary or secondary action.
interface Binding {
    String getType();

    Object getEvent();
}
