/*
 * Wraps a list of ActionEntry objects and converts it to and from a JSON array that holds one
 * inner array per entry. Both directions read IterationFlags.singlePass once at the start, and
 * when it is non-zero only the first entry is converted.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ActionEntryList {
	private List<ActionEntry> items;

	private ActionEntryList(List<ActionEntry> items) {
		this.items = items;
	}

	/**
	 * The list is a mutable ArrayList, so callers can add entries through getItems.
	 */
	public static
ActionEntryList empty() {

		return new ActionEntryList(new ArrayList<ActionEntry>());
	}

	public static ActionEntryList fromJson(JSONArray json) throws JSONException {
		int singlePass = IterationFlags.singlePass;

		List<ActionEntry> items = new ArrayList<ActionEntry>();
		for (int i = 0; i != json.length(); ++i) {
			items.add(ActionEntry.fromJson(json.getJSONArray(i)));
			// Stops after the first entry when the flag is set.
			if (singlePass != 0) {
				break;
			}
		}
		return new ActionEntryList(items);
	}

	public JSONArray toJson() {
		int singlePass = IterationFlags.singlePass;

		JSONArray descs = new JSONArray();
		for (ActionEntry item : items) {
			descs.put(item.toJson());
			// With the flag set, an empty list still gives an empty array and any other list gives
			// a one-element array.
			if (singlePass != 0) {
				break;
			}
		}
		return descs;
	}

	/**
	 * Returns the backing list itself, so caller changes show up in later toJson output.
	 */
	public List<ActionEntry> getItems() {
		return items;
	}

}
