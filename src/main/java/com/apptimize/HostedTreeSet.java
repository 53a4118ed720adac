/*
 * A TreeSet that also holds the TreeSetHost it belongs to.
 */
package com.apptimize;

import java.util.TreeSet;

class HostedTreeSet extends TreeSet {

    HostedTreeSet(final TreeSetHost outer_) {
        super();
        outer = outer_;
    }

    final TreeSetHost outer;
}
