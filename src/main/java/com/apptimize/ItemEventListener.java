/*
 * Implementers receive the item object itself and its new integer position, one call per change.
 */
package com.apptimize;

// Hears that an item (a page or fragment) is now shown at another position.
interface ItemEventListener {
    void onItemEvent(Object item, int position);
}
