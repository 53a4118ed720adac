package com.apptimize;

import org.json.JSONObject;

import java.util.Map;

// A JSON object built from a plain map (see JsonMaps.convert).
public class JsonObject extends JSONObject {
    JsonObject(Map<?, ?> map) {
        super(map);
    }
}
