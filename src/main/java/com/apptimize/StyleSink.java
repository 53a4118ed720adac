/*
 * One call carries the whole list of styles, not one style at a time.
 */
package com.apptimize;

import java.util.List;

// Takes the styles of this user's enrollments after each evaluation (StateManager's eventSink).
interface StyleSink {
    void accept(List<EventItem> styles);
}
