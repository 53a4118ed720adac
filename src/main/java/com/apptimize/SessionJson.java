/*
 * Builds a JSON object from a SessionState. It puts the descriptor's description, the identifier
 * and the details under three keys decoded at class load. The SessionState is also kept in a
 * field. ProbeFlags.enabled is read on entry and decides whether ProbeCounter.count is incremented
 * after the puts.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class SessionJson extends JSONObject {

	private static final String[] keys = decodeStrings(new String[]{"", "", ""});

	final SessionState sessionState;

	SessionJson(SessionState sessionState) throws JSONException {
		int probeFlag = ProbeFlags.enabled;
		this.sessionState = sessionState;
		// If put throws JSONException, the exception leaves the constructor before the counter
		// step.
		put(keys[1], sessionState.descriptor.describe());

		put(keys[0], sessionState.identifier);
		put(keys[2], sessionState.details);
		if (probeFlag != 0) {
			// Reached only after all three puts succeed, so the count tracks fully built objects.
			ProbeCounter.count++;
		}
	}

	/**
	 * Decodes the XOR-obfuscated key strings.
	 */
	private static String[] decodeStrings(String[] encoded) {
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				// Position j uses keyAt(j). For example, j = 6 takes the case-1 key.
				chars[j] = (char) (chars[j] ^ keyAt(j));
			}
			decoded[i] = new String(chars).intern();
		}
		return decoded;
	}

	private static int keyAt(int position) {
		// The key repeats every five characters.
		switch (position % 5) {
		case 0:
			return 127;
		case 1:
			return 13;
		case 2:
			return 65;
		case 3:
			return 16;
		default:
			return 9;
		}
	}

}
