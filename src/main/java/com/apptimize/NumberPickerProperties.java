/*
 * Registers two integer properties of NumberPicker with a PropertyRegistry. Each property pairs a
 * name from a decoded string table with a NumberIntegerConverter and a NumberPicker method
 * reference built with int.class. The table is built once, at class load, by XOR-ing each
 * character with a key that repeats every five positions.
 */
package com.apptimize;

import android.widget.NumberPicker;

public class NumberPickerProperties {

	/**
	 * Filled during class initialization, so it is ready before register can run.
	 */
	private static final String[] strings = decodeStrings(new String[]{"", "", "", ""});

	public static void register(PropertyRegistry registerer) {
		// Entries 1 and 0 form one binding and entries 2 and 3 the other, so reordering the table
		// changes which name goes with which method.
		registerer.add(
				ViewBinding.create(
						strings[1],
						ValueScope.INTEGER,
						new NumberIntegerConverter(),
						MethodRefFactory.forMethod(NumberPicker.class, int.class, strings[0])));
		registerer.add(
				ViewBinding.create(
						strings[2],
						ValueScope.INTEGER,
						new NumberIntegerConverter(),
						MethodRefFactory.forMethod(NumberPicker.class, int.class, strings[3])));
	}

	/**
	 * Decodes the XOR-obfuscated property strings.
	 */
	private static String[] decodeStrings(String[] encoded) {
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				// Position j uses keyAt(j). For example, j = 7 takes the case-2 key, since 7 % 5 =
				// 2.
				chars[j] = (char) (chars[j] ^ keyAt(j));
			}
			// Interning makes equal decoded strings share one instance.
			decoded[i] = new String(chars).intern();
		}
		return decoded;
	}

	private static int keyAt(int position) {
		// The key repeats every five characters, so position 5 reuses the key of position 0.
		switch (position % 5) {
		case 0:
			return 49;
		case 1:
			return 27;
		case 2:
			return 87;
		case 3:
			return 33;
		default:
			return 35;
		}
	}

}
