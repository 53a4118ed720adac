/*
 * Turns the children of a ViewGroup into child nodes, getting each child's position from a method
 * found by reflection on the group's runtime class. The constructor rejects any group GroupHook
 * cannot hook. The group is held weakly, so a collected group yields an empty list. A child whose
 * position cannot be read is logged and skipped, and the loop goes on to the next child.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ViewGroupTargets extends PlainBinding {
    private final WeakReference<ViewGroup> groupRef;
    /**
     * Cached per instance after the first successful lookup; while it stays null, every accepted
     * child repeats the lookup.
     */
    private Method positionMethod = null;

    public ViewGroupTargets(ViewGroup view, NodeHost parent, Integer position, ViewTracker elementFactory) {
        super(view, parent, position, elementFactory);
        this.elementFactory = elementFactory;

        if (!GroupHook.canHook(view)) {
            // Thrown after super has run, so no instance is returned for an unhookable group.
            throw new IllegalArgumentException(strings[0]);
        }

        groupRef = new WeakReference<ViewGroup>(view);
    }

    @Override
    protected List<ViewNode> collectChildren() {
        final boolean debug = ViewTracker.debugMode;
        List<ViewNode> result = new ArrayList<ViewNode>();

        ViewGroup group = groupRef.get();
        if (group == null) {
            return result;
        }

        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = group.getChildAt(i);
            // Only children accepted by the tracker are bound, unless the debug flag is set
            if (elementFactory.isNotOfType(child) || debug) {
                try {
                    if (positionMethod == null) {
                        // Look up the position method once, falling back to a second name
                        try {
                            positionMethod = group.getClass().getMethod(strings[5], View.class);
                        } catch (NoSuchMethodException ignore) {
                            // If this second name is also missing, the exception reaches the outer
                            // catch, which logs a warning and skips only this child.
                            positionMethod = group.getClass().getMethod(strings[1], View.class);
                        }
                    }

                    // The reflective result comes back boxed and is unboxed to the int passed to
                    // bindView.
                    int p = (Integer) positionMethod.invoke(group, child);

                    result.add(elementFactory.bindView(child, this, p));
                } catch (NoSuchMethodException ex) {
                    Logger.warn(logTag, strings[3]);
                } catch (IllegalAccessException ex) {
                    Logger.error(logTag, strings[2], ex);
                } catch (InvocationTargetException ex) {
                    Logger.error(logTag, strings[4], ex);
                }
            }

            if (debug) {
                break;
            }
        }

        return result;
    }

    private final ViewTracker elementFactory;



    private static final String[] strings;
    private static final String logTag;


    static {
        // Six entries: index 0 is the constructor's error message, 1 and 5 are method names, and 2
        // to 4 are log messages.
        String[] encoded = {"", "", "", "", "", ""};
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            strings[n] = decode(encoded[n]);
        }
        // The simple class name, "ViewGroupTargets", tags every log line from this class.
        logTag = ViewGroupTargets.class.getSimpleName();
    }

    // XOR-decodes a stored string with a five-value repeating key
    private static String decode(String encoded) {
        // XOR is its own inverse, so applying the same key twice restores the input. Index 7 uses
        // the key for 7 % 5 = 2, which is 119. An empty input returns an empty string.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 96;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 100;
                    break;
                default:
                    key = 73;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the canonical pooled instance of the decoded text.
        return new String(chars).intern();
    }
}
