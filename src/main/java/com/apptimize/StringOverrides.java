package com.apptimize;

import java.util.HashMap;

// StringTable's table of replacement strings, by key.
class StringOverrides extends HashMap<String, String> {
}
