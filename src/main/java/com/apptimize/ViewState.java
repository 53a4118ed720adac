/*
 * A root state from create() builds its matches from the current styles and preview on each
 * derive. States made by derive hold a fixed match list and carry the root's version from that
 * moment. The tree walk derives each child's state from its parent's using the child's path
 * component, so every item advances one path step per level. The root's setters bump a change
 * counter that serves as its version.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// The visual state of a tracked node: the change items (EventItems) whose view paths lead on past it,
// and the property values and rule events (StateEvent) of the items whose paths end at it. The session's state
// (create()) holds the applied styles and the editor's preview items, each with a version.
final class ViewState {
    /**
     * A shared empty state with no matches and version 0; isEmpty is true for it.
     */
    private static final ViewState EMPTY = new ViewState(Collections.<Match>emptyList(),
            Collections.<PropertyDescriptor>emptyList(), Collections.<StateEvent>emptyList(), 0);

    private final List<Match> matches;
    private final List<PropertyDescriptor> descriptors;
    private final List<StateEvent> events;
    private final Integer version;

    /**
     * These root-only fields are read and written under the object's lock; derived states do not
     * consult them.
     */
    private List<EventItem> styles = Collections.emptyList();
    private List<EventItem> preview = Collections.emptyList();
    private int styleVersion;
    private int previewGeneration;
    private int changes;

    private ViewState(List<Match> matches, List<PropertyDescriptor> descriptors, List<StateEvent> events,
                      Integer version) {
        this.matches = matches;
        this.descriptors = descriptors;
        this.events = events;
        this.version = version;
    }

    static ViewState empty() {
        return EMPTY;
    }

    static ViewState create() {
        return new ViewState(null, Collections.<PropertyDescriptor>emptyList(),
                Collections.<StateEvent>emptyList(), null);
    }

    // the state of a child whose path component is rule; resolver reads the child view's properties
    ViewState derive(MapWrapper rule, PropertyResolver resolver) {
        Options options = new Options(resolver);
        List<Match> next = new ArrayList<Match>();
        List<PropertyDescriptor> found = new ArrayList<PropertyDescriptor>();
        List<StateEvent> seen = new ArrayList<StateEvent>();
        for (Match match : currentMatches()) {
            List<MapWrapper> path = match.item.getPath();
            // An item matches when its component at this depth compares at or above zero against
            // rule; an item that has run out of components, or does not match, drops out.
            if (match.depth < path.size() && path.get(match.depth).compare(rule, options) >= 0) {
                // For example, with a path [A, B], a child matching A gets a match at depth 1, and
                // that child's child matching B hits the last component and takes the item's
                // descriptors.
                if (match.depth + 1 < path.size()) {
                    next.add(new Match(match.item, match.depth + 1));
                    continue;
                }
                for (Descriptor descriptor : match.item.getDescriptors()) {
                    // Property values go to descriptors, and every other descriptor becomes a
                    // StateEvent.
                    if (descriptor instanceof PropertyDescriptor) {
                        found.add((PropertyDescriptor) descriptor);
                    } else {
                        seen.add(new StateEvent(descriptor));
                    }
                }
            }
        }
        // getVersion passes down the root's change count, or a derived state's stored version.
        return new ViewState(next, found, seen, getVersion());
    }

    private synchronized List<Match> currentMatches() {
        // The fixed list of a derived or empty state.
        if (matches != null) {
            return matches;
        }
        List<Match> all = new ArrayList<Match>();
        for (EventItem item : styles) {
            all.add(new Match(item, 0));
        }
        for (EventItem item : preview) {
            all.add(new Match(item, 0));
        }
        return all;
    }

    boolean isEmpty() {
        // A root state has null matches, so it is never empty.
        return matches != null && matches.isEmpty() && descriptors.isEmpty() && events.isEmpty();
    }

    List<PropertyDescriptor> getDescriptors() {
        return descriptors;
    }

    List<StateEvent> getEvents() {
        return events;
    }

    // event bindings fired by the hook layer's primary and secondary view actions; no change item
    // carries any yet
    List<Binding> getBindings() {
        return Collections.emptyList();
    }

    synchronized Integer getVersion() {
        // The stored version is null only for the root, whose version is its change counter, e.g.
        // 0 after create() and 1 after one setStyles.
        return version != null ? version : Integer.valueOf(changes);
    }

    synchronized Integer getStyleVersion() {
        return styleVersion;
    }

    // the version of a new request for styles: only the latest request sets its styles
    synchronized Integer nextStyleVersion() {
        // Each request gets one more than the last, e.g. 1 and then 2, after which getStyleVersion
        // reads 2.
        return ++styleVersion;
    }

    synchronized void setStyles(List<EventItem> styles) {
        // Null is stored as an empty list; the counter bump changes the version that later derived
        // states carry.
        this.styles = styles != null ? styles : Collections.<EventItem>emptyList();
        changes++;
    }

    // the generation of the editor's preview: a remote update applies only if no reset came between
    synchronized Integer getPreviewGeneration() {
        return previewGeneration;
    }

    synchronized boolean setPreview(Integer generation, List<EventItem> items) {
        // A null or stale generation is refused: read 3, a clearPreview makes it 4, and then
        // setPreview(3, items) returns false and keeps the old preview.
        if (generation == null || generation != previewGeneration) {
            return false;
        }
        preview = items;
        changes++;
        return true;
    }

    synchronized void clearPreview() {
        preview = Collections.emptyList();
        // Bumping the generation refuses any preview update whose generation was read before this
        // clear.
        previewGeneration++;
        changes++;
    }

    private static final class Match {
        final EventItem item;
        final int depth;

        Match(EventItem item, int depth) {
            this.item = item;
            this.depth = depth;
        }
    }
}
