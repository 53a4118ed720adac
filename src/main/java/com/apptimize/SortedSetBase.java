/*
 * An empty subclass of a raw TreeSet, adding no members or behaviour.
 */
package com.apptimize;

import java.util.TreeSet;

class SortedSetBase extends TreeSet {}
