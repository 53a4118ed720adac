package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A base class for converters from {@link JSONObject} that perform duck-typing
 * to dispatch between various child converters.
 */
public abstract class JsonTypedConverter<T> implements ValueConverter<JSONObject, T> {

    private Map<String, ValueConverter<?, ? extends T>> converters;
    private static final String[] LOOKUP_KEYS = {decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),};

    // Strings are stored XOR-obfuscated with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 10;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * This constructor is expected to be called from the constructor of the subclass.
     *
     * @param converters A map of potential typed child converters,
     * keyed by the name of the type. Cannot be null or empty.
     */
    protected JsonTypedConverter(Map<String, ValueConverter<?, ? extends T>> converters) {
        if (converters.size() == 0) {
            throw new IllegalArgumentException(LOOKUP_KEYS[4]);
        }
        this.converters = Collections.unmodifiableMap(new HashMap<String, ValueConverter<?, ? extends T>>(converters));
    }

    /**
     * Ducks the value to perform a dynamic type cast before the conversion.
     */
    private <S> T castAndConvert(ValueConverter<S, ? extends T> converter, Object from) {
        Class<S> sourceType = converter.getSourceType();
        try {
            if (!sourceType.isInstance(from)) {
                throw new JSONException(LOOKUP_KEYS[1] + sourceType + LOOKUP_KEYS[0] + from);
            }
        } catch (IllegalArgumentException iae) {
            throw iae;
        }
        S cast = sourceType.cast(from);
        return converter.toViewValue(cast);
    }

    /**
     * Utility method for implementers to wrap a value in the format expected by this converter.
     *
     * @param type The name of the type of the value to wrap.
     * @param value The value to wrap.
     * @return A JSON object wrapping the value, used for serialization.
     */
    protected JSONObject wrapValue(String type, Object value) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(LOOKUP_KEYS[6], type);
        JSONObject valueObject = new JSONObject();
        valueObject.put(LOOKUP_KEYS[5], value);
        jsonObject.put(type, valueObject);
        return jsonObject;
    }

    @Override
    public T toViewValue(JSONObject from) {
        String key = from.getString(LOOKUP_KEYS[3]);
        JSONObject jsonObject = from.getJSONObject(key);
        Object value = jsonObject.get(LOOKUP_KEYS[2]);
        ValueConverter<?, ? extends T> converter = converters.get(key);
        if (converter == null) {
            throw new JSONException("no converter for the type " + key);
        }
        return castAndConvert(converter, value);
    }

    @Override
    public Class<JSONObject> getSourceType() {
        return JSONObject.class;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<? extends T> getTargetType() {
        ValueConverter<?, ? extends T> converter = converters.entrySet().iterator().next().getValue();
        return (Class<? extends T>) converter.getTargetType();
    }
}
