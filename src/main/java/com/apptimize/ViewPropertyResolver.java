package com.apptimize;

import android.view.View;

import java.util.Map;

import org.json.JSONException;

/**
 * A class that knows how to resolve properties against a specific view.
 * Wraps the process of calling `registry.findProperty(view, property)` and `binding.getValue(view)`.
 */
public class ViewPropertyResolver implements PropertyResolver {
    private static final String tag = PropertyResolver.class.getSimpleName();

    private PropertyRegistry registry;
    private View view;

    /**
     * Contains overrides for property values for this object.
     * A value stored for a binding is returned instead of reading the property from the view.
     */
    private Map<ViewBinding<?, ?,?>, Object> overrides;

    /**
     * Construct a ViewPropertyResolver
     *
     * @param registry  PropertyRegistry to search for relevant bindings against
     * @param view      View to resolve properties against
     */
    public ViewPropertyResolver(PropertyRegistry registry, View view, Map<ViewBinding<?, ?, ?>, Object> overrides) {
        this.registry = registry;
        this.view = view;
        this.overrides = overrides;
    }

    @Override
    public Object getProperty(String property) {

        ViewBinding binding = registry.findProperty(this.view, property);
        try {

            if(binding == null) return null;

            // Apply override if we have one, otherwise read from the property
            if(overrides.containsKey(binding)) {

                return overrides.get(binding);

            } else {

                return binding.getValue(view);
            }
        } catch (JSONException e) {
            Logger.warn(tag, String.format(strings[1], property, this.view), e);
        } catch (PropertyException e) {
            Logger.warn(tag, String.format(strings[0], property, this.view), e);
        }

        return null;
    }
    private static final String[] strings;


    static {
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            // every character is XOR-ed with a rolling five-value key
            if (chars.length > 0) do {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 91;
                        break;
                    case 1:
                        key = 26;
                        break;
                    case 2:
                        key = 68;
                        break;
                    case 3:
                        key = 38;
                        break;
                    default:
                        key = 39;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            } while (i < chars.length);
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }
}
