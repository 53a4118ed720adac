/*
 * Two maps with the same keys hold each root node and its component list. putNode fills both,
 * putComponents may replace the list alone, and remove clears both. getNodes and getKeys return
 * snapshots, so callers may remove entries while iterating over them.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

// The tracker's roots of one kind (activities, windows or objects): per key its RootNode and its
// path components. Keys that the app may drop (activities, objects) are held weakly.
class NodeCache<K> {
    private final Map<K, RootNode> nodes;
    private final Map<K, List<MapWrapper>> components;

    NodeCache(boolean weakKeys) {
        // A WeakHashMap drops an entry once its key is no longer strongly reachable, so each map
        // loses a collected key on its own; a value that refers back to its key keeps that key
        // alive.
        nodes = weakKeys ? new WeakHashMap<K, RootNode>() : new HashMap<K, RootNode>();
        components = weakKeys ? new WeakHashMap<K, List<MapWrapper>>() : new HashMap<K, List<MapWrapper>>();
    }

    RootNode getNode(K key) {
        return nodes.get(key);
    }

    // the root's paths are the key's components: the ones released when the key goes
    void putNode(K key, RootNode node) {
        nodes.put(key, node);
        components.put(key, node.getPaths());
    }

    List<MapWrapper> getComponents(K key) {
        return components.get(key);
    }

    void putComponents(K key, List<MapWrapper> list) {
        components.put(key, list);
    }

    Collection<RootNode> getNodes() {
        return new ArrayList<RootNode>(nodes.values());
    }

    Iterable<K> getKeys() {
        return new ArrayList<K>(nodes.keySet());
    }

    void remove(Object key) {
        nodes.remove(key);
        components.remove(key);
    }
}
