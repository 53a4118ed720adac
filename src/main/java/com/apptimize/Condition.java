/*
 * Parses rule conditions from JSON into an immutable tree, writes them back to JSON, and evaluates
 * them against an EvaluationContext using three-valued logic, where a null result means
 * undecidable. fromJson takes at most one accessor from the object's keys and maps the operator to
 * a ValueType through a static table. That type decides the operand's shape: child conditions, a
 * list, a string set, a string map, or a single string or number. evaluate dispatches on the same
 * ValueType: value-based types fetch a value through the accessor and compare it, composite types
 * combine child results, and property types query the context's PropertySource. A separate path
 * walks the tree for formatted-key accessors and builds URLs by substituting attributes into
 * configured formats. Every message and JSON key comes from a string table that is decoded once
 * when the class loads.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A condition that compares an accessed value with an operand, or combines child conditions.
 */
public class Condition {
    /**
     * Log tag passed to every Logger call in this class.
     */
    static final String TAG = Condition.class.getSimpleName();

    /**
     * Fixed at parse time; selects the comparison within the branch chosen by valueType.
     */
    private Operator operator;
    /**
     * Shape depends on valueType: List of Condition for COMPOSITE, List of Object for LIST, Set of
     * Object for SET, Map of String to String for MAP, and a String or Number for SINGLE and
     * PROPERTY. It may be null in every case.
     */
    private Object operand;
    /**
     * Derived from operator by typeForOperator in fromJson. It is never set independently, so the
     * casts of operand in evaluate and toJson rely on the two staying consistent.
     */
    private ValueType valueType;
    private ConfigProvider owner;
    /**
     * Null when the JSON names no accessor key. evaluate returns null for value-based types in
     * that case.
     */
    private Accessor accessor;

    /**
     * Decides both how fromJson reads the operand and which evaluate branch runs. Operators
     * missing from this table, such as INVALID, become ValueType.ERROR.
     */
    private static final Map<Operator, ValueType> operatorTypes = new HashMap<Operator, ValueType>();

    static {
        operatorTypes.put(Operator.EQUALS, ValueType.SINGLE);
        operatorTypes.put(Operator.NOT_EQUALS, ValueType.SINGLE);
        operatorTypes.put(Operator.MATCHES, ValueType.SINGLE);
        operatorTypes.put(Operator.NOT_MATCHES, ValueType.SINGLE);
        operatorTypes.put(Operator.GREATER_THAN, ValueType.SINGLE);
        operatorTypes.put(Operator.GREATER_THAN_OR_EQUALS, ValueType.SINGLE);
        operatorTypes.put(Operator.LESS_THAN, ValueType.SINGLE);
        operatorTypes.put(Operator.LESS_THAN_OR_EQUALS, ValueType.SINGLE);
        operatorTypes.put(Operator.IS_TRUE, ValueType.SINGLE);
        operatorTypes.put(Operator.CONTAINS_MAP, ValueType.MAP);    // just do map matching
        operatorTypes.put(Operator.IN_LIST, ValueType.LIST);
        operatorTypes.put(Operator.NOT_IN_LIST, ValueType.LIST);
        operatorTypes.put(Operator.INTERSECTS, ValueType.SET);
        operatorTypes.put(Operator.AND, ValueType.COMPOSITE);
        operatorTypes.put(Operator.OR, ValueType.COMPOSITE);
        operatorTypes.put(Operator.NOT, ValueType.COMPOSITE);
        operatorTypes.put(Operator.IS_UNDEFINED, ValueType.COMPOSITE);
        operatorTypes.put(Operator.IS_DEFINED, ValueType.COMPOSITE);
        operatorTypes.put(Operator.IS_NULL, ValueType.PROPERTY);
        operatorTypes.put(Operator.IS_NOT_NULL, ValueType.PROPERTY);
        operatorTypes.put(Operator.EXISTS, ValueType.PROPERTY);
        operatorTypes.put(Operator.NOT_EXISTS, ValueType.PROPERTY);
        operatorTypes.put(Operator.IS_OPERATOR, ValueType.PROPERTY);
        operatorTypes.put(Operator.IS_NOT_OPERATOR, ValueType.PROPERTY);
    }

    /**
     * Only fromJson constructs instances, which keeps valueType derived from operator.
     */
    private Condition(ValueType vt, Accessor acc, Operator op, Object opd, ConfigProvider s) {
        valueType = vt;
        accessor = acc;
        operator = op;
        operand = opd;
        owner = s;
    }

    /**
     * The accessor keys are checked in turn, and each one found replaces the previous accessor.
     * Having more than one is rejected further down, so a successful parse has at most one
     * accessor. optString with a null default yields null when a key is absent.
     */
    public static Condition fromJson(JSONObject obj, ConfigProvider sab) {
        Accessor accessor = null;
        String constantKey = obj.optString(strings[80], null);
        if (constantKey != null)
            accessor = new ConstantAccessor(constantKey);

        String headerKey = obj.optString(strings[75], null);
        if (headerKey != null) {
            accessor = new HeaderValue(headerKey);
        }

        String configKey = obj.optString(strings[87], null);
        if (configKey != null) {
            accessor = new ConfigValue(configKey);
        }

        String storedKey = obj.optString(strings[81], null);
        if (storedKey != null)
            accessor = new StoredValueKey(storedKey, sab);

        String formatKey = obj.optString(strings[86], null);
        if (formatKey != null)
            accessor = new FormattedKeyLookup(formatKey);

        Object operand = null;

        // An unknown operator parses to INVALID and then maps to ERROR, which evaluate always
        // reports as undecidable.
        Operator operator = parseOperator(obj.optString(strings[82]));
        ValueType nextType = typeForOperator(operator);
        if (nextType == ValueType.COMPOSITE) {
            // Children are parsed recursively. A child that cannot be parsed, for example because
            // it is not a JSON object or names two accessors, is stored as a null placeholder.
            // This keeps positions stable, and AND and OR treat such a child as undecidable.
            JSONArray sa = obj.optJSONArray(strings[85]);
            List<Condition> na;
            if (sa == null) {
                na = null;
            } else {
                List<Condition> nb = new ArrayList<>();
                for (int i = 0; i != sa.length(); i++) {
                    try {
                        nb.add(fromJson(sa.getJSONObject(i), sab));
                    } catch (Exception barf) {
                        nb.add(null);
                    }
                }
                // Wrapped unmodifiable so the tree cannot be changed after parsing.
                na = Collections.unmodifiableList(nb);
            }
            operand = na;
        } else if (nextType == ValueType.LIST) {
            // Strings and numbers are kept as they are. JSON nulls and other types, such as
            // booleans or nested objects, become null entries, which evaluateContains treats as
            // undecidable unless another entry matches.
            JSONArray items = obj.optJSONArray(strings[84]);
            List<Object> values;
            if (items == null) {
                values = null;
            } else {
                List<Object> collected = new ArrayList<Object>();
                for (int i = 0; i != items.length(); i++) {
                    if (items.isNull(i)) {
                        collected.add(null);
                    } else {
                        Object item = items.get(i);
                        if (item instanceof String || item instanceof Number)
                            collected.add(items.get(i));
                        else
                            collected.add(null);
                    }

                }
                values = Collections.unmodifiableList(collected);
            }
            operand = values;
        } else if (nextType == ValueType.SET && operator == Operator.INTERSECTS) {
            // Numbers become their string form, so 3 is stored as "3". The value being tested must
            // therefore hold strings for a numeric entry to intersect.
            JSONArray items = obj.optJSONArray(strings[74]);
            Set<Object> values;
            if (items == null) {
                values = null;
            } else {
                Set<Object> collected = new HashSet<>();
                for (int i = 0; i != items.length(); i++) {
                    if (items.isNull(i)) {
                        collected.add(null);
                    } else {
                        Object item = items.get(i);
                        if (item instanceof String)
                            collected.add((String) items.get(i));
                        else if (item instanceof Integer || item instanceof Number)
                            // Numbers are stored by their string form.
                            collected.add(items.get(i).toString());
                        else
                            collected.add(null);
                    }
                }
                values = Collections.unmodifiableSet(collected);
            }
            operand = values;
        } else if (nextType == ValueType.MAP && operator == Operator.CONTAINS_MAP) {
            // A missing object leaves the operand null, which evaluateMapMatch reports as
            // undecidable.
            JSONObject memberTests = obj.optJSONObject(strings[79]);
            Map<String, String> memberTestMap;
            if (memberTests == null) {
                memberTestMap = null;
            } else {
                memberTestMap = Collections.unmodifiableMap(Maps.castValues(JsonMaps.toMap(memberTests), String.class));
            }
            operand = memberTestMap;
        } else if (nextType == ValueType.SINGLE || nextType == ValueType.PROPERTY) {
            // A JSON null, or a value that is neither a string nor a number (a boolean, for
            // example), leaves the operand null.
            if (obj.isNull(strings[73]))
                operand = null;
            else {
                operand = obj.get(strings[83]);
                if (!((operand instanceof String) || (operand instanceof Number)))
                    operand = null;
            }
        } else {
            // Reached for ERROR types. The raw value is kept so toJson can write it back
            // unchanged.
            Logger.info(Condition.TAG, strings[76]);
            operand = obj.opt(strings[78]);
        }

        // Checked after the operand is parsed, so a conflicting object fails as a whole with a
        // JSONException. A recursive call that throws here becomes a null child in its parent.
        if (Maps.countNonNull(constantKey, headerKey, configKey, storedKey, formatKey) > 1)
            throw new JSONException(strings[77]);

        return new Condition(nextType, accessor, operator, operand, sab);
    }

    /**
     * Writes the accessor's own key, the operator name, and the operand under a key chosen by its
     * shape. A null operand is omitted.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        if (accessor != null)
            accessor.writeTo(obj);

        obj.put(strings[40], operatorName(operator));
        if (operand != null) {
            if (valueType == ValueType.COMPOSITE) {
                List<Condition> children = (List<Condition>) operand;
                JSONArray pa = new JSONArray();
                for (Condition p : children) {
                    if (p == null)
                        pa.put(JSONObject.NULL);
                    else
                        pa.put(p.toJson());
                }
                obj.put(strings[44], pa);
            } else if (valueType == ValueType.LIST) {
                List<Object> values = (List<Object>) operand;
                JSONArray pa = new JSONArray();
                for (Object p : values) {
                    pa.put(p);
                }
                obj.put(strings[41], pa);
            } else if (valueType == ValueType.SET) {
                Set<Object> values = (Set<Object>) operand;
                JSONArray pa = new JSONArray();
                for (Object p : values) {
                    pa.put(p);
                }
                obj.put(strings[43], pa);
            } else if (valueType == ValueType.MAP && operator == Operator.CONTAINS_MAP) {
                Map<String, String> m = (Map<String, String>) operand;
                obj.put(strings[42], new JSONObject(m));
            } else {
                obj.put(strings[45], operand);
            }
        }
        return obj;
    }

    /**
     * The list must not contain null entries, because each one is dereferenced.
     */
    public static JSONArray toJsonArray(List<Condition> conditions) {
        JSONArray jsonArray = new JSONArray();
        for (Condition cond : conditions) {
            jsonArray.put(cond.toJson());
        }
        return jsonArray;
    }

    /**
     * Only SINGLE and LIST conditions report their fetched value. Others return null, which
     * toJsonArrayWithValues skips. The accessor must be non-null here, because fetchValue
     * dereferences it.
     */
    public JSONObject toJsonWithValue(EvaluationContext ctx) {
        if (valueType == ValueType.SINGLE || valueType == ValueType.LIST) {
            JSONObject o = toJson();
            o.put(strings[4], fetchValue(ctx));
            return o;
        } else
            return null;
    }

    /**
     * Evaluates conditions, and returns those that match.
     *
     * @param conditions Conditions to test.
     * @param ctx        Context to run the conditions in.
     * @return Set of conditions that match.
     */
    public static Set<Condition> matchingRules(List<Condition> conditions, EvaluationContext ctx) {
        // An undecidable (null) result counts as not matching.
        Set<Condition> s = new HashSet<>();
        for (Condition j : conditions) {
            Boolean cr = j.evaluate(ctx);
            if (cr != null && cr)
                s.add(j);
        }
        return s;
    }

    /**
     * Evaluates conditions, and returns all others.
     *
     * @param conditions Conditions to test.
     * @param ctx        Context to run the conditions in.
     * @return Set of conditions that do not match.
     */
    public static Set<Condition> nonMatchingRules(List<Condition> conditions, EvaluationContext ctx) {
        // Everything matchingRules did not accept, so undecidable conditions are included here.
        // Each condition is evaluated once, inside matchingRules.
        Set<Condition> allConds = new HashSet<>(conditions);
        allConds.removeAll(matchingRules(conditions, ctx));
        return allConds;
    }

    public static JSONArray toJsonArrayWithValues(Collection<Condition> conditions, EvaluationContext ctx) {
        JSONArray ja = new JSONArray();
        for (Condition j : conditions) {
            JSONObject o = j.toJsonWithValue(ctx);
            if (o != null)
                ja.put(o);
        }
        return ja;
    }

    /**
     * Returns true, false, or null for undecidable. Failures are logged rather than thrown, apart
     * from cast errors when an accessor returns a value of the wrong shape.
     */
    public Boolean evaluate(EvaluationContext ctx) {
        if (valueType == ValueType.ERROR) {
            Logger.info(Condition.TAG, strings[54]);
            return null;
        }

        if (valueType == ValueType.SINGLE || valueType == ValueType.LIST || valueType == ValueType.MAP || valueType == ValueType.SET) {
            if (accessor == null) {
                Logger.error(Condition.TAG, strings[56]);
                return null;
            }

            // Asked before the value is fetched. It switches string comparisons to component-wise
            // version ordering.
            final boolean compareAsVersion = accessor.isVersion(ctx);

            Object value = fetchValue(ctx);

            // A missing value makes every value-based operator undecidable, including NOT_EQUALS
            // and NOT_IN_LIST.
            if (value == null)
                return null;

            if (valueType == ValueType.SINGLE) {
                return evaluateSingle(value, compareAsVersion);
            }
            else if (valueType == ValueType.LIST) {
                return evaluateContains(value, compareAsVersion);
            }
            else if (valueType == ValueType.SET) {
                return evaluateIntersects(value);
            }
            // Only MAP remains at this point.
            return evaluateMapMatch(value);
        }
        if (valueType == ValueType.COMPOSITE)
            return evaluateComposite(ctx);
        // Property operators use no accessor; the operand itself names the key.
        if (valueType == ValueType.PROPERTY)
            return evaluateProperty(ctx.getProperties());
        // Any ValueType not handled above ends here as undecidable.
        Logger.wtf(Condition.TAG, strings[55] + valueType);
        return null;
    }

    private Boolean evaluateSingle(Object value, final boolean compareAsVersion) {
        if (valueType != ValueType.SINGLE)
            throw new IllegalStateException();
        if (value == null) {
            Logger.info(Condition.TAG, strings[61]);
            return null;
        }
        return compareValues(value, operator, operand, compareAsVersion);
    }

    /**
     * Coerces across string and number before comparing. For example, value 5 with operand "5.0"
     * parses the operand to 5.0, and EQUALS gives true. If parsing fails the types stay
     * mismatched, and the type checks below return null.
     */
    private static Boolean compareValues(Object value, Operator operator, Object operand, final boolean compareAsVersion) {
        // If value is not available fail.
        if (value == null)
            return null;

        if (value instanceof Number && operand instanceof String) {
            // Try to parse the string as a number.
            try {
                operand = Double.parseDouble((String) operand);
            }
            catch (NumberFormatException e) {
            }
        }
        else if (value instanceof String && operand instanceof Number) {
            try {
                // For example, value "7" with operand 7 becomes 7.0, so the pair is compared as
                // numbers.
                value = Double.parseDouble((String) value);
            }
            catch (NumberFormatException e) {
            }
        }

        if (value instanceof String) {
            if (operand == null) {
                Logger.warn(Condition.TAG, strings[39]);
                return null;
            }
            if (!(operand instanceof String)) {
                Logger.warn(Condition.TAG, strings[36] + operand + strings[35] + operand.getClass() + strings[32]);
                return null;
            }
            return compareStrings((String) value, operator, (String) operand, compareAsVersion);
        }
        else if (value instanceof Number) {
            if (operand == null) {
                Logger.warn(Condition.TAG, strings[34]);
                return null;
            }
            if (!(operand instanceof Number)) {
                Logger.warn(Condition.TAG, strings[31] + operand + strings[30] + operand.getClass() + strings[38]);
                return null;
            }
            return compareNumbers(((Number) value).doubleValue(), operator, ((Number) operand).doubleValue());
        }
        else if (value instanceof Boolean && operand == null) {
            // A boolean value with no operand supports only IS_TRUE. Every other operator falls
            // through to null.
            if (operator == Operator.IS_TRUE)
                return (Boolean) value;
        }
        else if (value instanceof Boolean && operand instanceof String) {
            // Coerce string to bool.
            Boolean cvalue = (operand.equals(strings[29]));
            if (cvalue == false && !operand.equals(strings[37])) {
                Logger.warn(Condition.TAG, strings[33] + operand);
                return null;
            }
            return compareBooleans((Boolean) value, operator, cvalue);
        }
        return null;
    }

    private static Boolean compareBooleans(boolean value, Operator operator, boolean operand) {
        Logger.debug(Condition.TAG, strings[51] + operatorName(operator) + strings[53] + value + strings[52] + operand);
        // EQUALS is the only boolean comparison.
        if (operator == Operator.EQUALS)
            return value == operand;
        Logger.warn(Condition.TAG, strings[50] + operator);
        return null;
    }

    private static Boolean compareNumbers(double value, Operator operator, double operand) {
        Logger.debug(Condition.TAG, strings[2] + operatorName(operator) + strings[1] + value + strings[0] + operand);
        // Differences smaller than this count as equal. For example, 1.000000001 against 1.0
        // differs by 1e-9, so EQUALS is true and GREATER_THAN is false.
        final double delta = 0.00000001;
        double diff = value - operand;
        if (operator == Operator.EQUALS)
            return Math.abs(diff) < delta;
        if (operator == Operator.NOT_EQUALS)
            return Math.abs(diff) > delta;
        if (operator == Operator.GREATER_THAN)
            return diff > delta;
        // Equality within delta also satisfies the inclusive comparisons. A diff of -1e-9 passes
        // GREATER_THAN_OR_EQUALS.
        if (operator == Operator.GREATER_THAN_OR_EQUALS)
            return diff > -delta;
        if (operator == Operator.LESS_THAN)
            return diff < -delta;
        if (operator == Operator.LESS_THAN_OR_EQUALS)
            return diff < delta;
        return null;
    }

    /**
     * Compares strings by regular expression, as versions, or case-insensitively.
     */
    private static Boolean compareStrings(String value, Operator operator, String operand, final boolean compareAsVersion) {
        // Regex operators run before the version check, so they ignore compareAsVersion.
        Logger.debug(Condition.TAG, strings[21] + operatorName(operator) + strings[20] + value + strings[19] + operand);

        // Match based on regular expression, or opposite.
        if (operator == Operator.MATCHES)
            return matchesRegex(value, operand);

        if (operator == Operator.NOT_MATCHES) {
            // An invalid pattern stays undecidable instead of being negated to true.
            Boolean b = matchesRegex(value, operand);
            if (b == null)
                return null;
            return !b;
        }

        // Compare versions component by component
        if (compareAsVersion) {
            // Integer.parseInt inside compareVersions throws NumberFormatException when a
            // component does not fit in an int, and the catch turns that into null.
            try {
                if (operator == Operator.EQUALS)
                    return compareVersions(value, operand) == 0;
                if (operator == Operator.NOT_EQUALS)
                    return compareVersions(value, operand) != 0;
                if (operator == Operator.GREATER_THAN)
                    return compareVersions(value, operand) > 0;
                if (operator == Operator.GREATER_THAN_OR_EQUALS)
                    return compareVersions(value, operand) >= 0;
                if (operator == Operator.LESS_THAN)
                    return compareVersions(value, operand) < 0;
                if (operator == Operator.LESS_THAN_OR_EQUALS)
                    return compareVersions(value, operand) <= 0;
            } catch (NumberFormatException e) {
                Logger.exception(Condition.TAG, strings[18], e);
                return null;
            }
            // Operators other than the six comparisons, such as IS_TRUE, are undecidable on
            // strings.
            return null;

        } else {
            // Case-insensitive equality check
            if (operator == Operator.EQUALS)
                return value.toLowerCase().equals(operand.toLowerCase());
            if (operator == Operator.NOT_EQUALS)
                return !value.toLowerCase().equals(operand.toLowerCase());
            return null;
        }
    }

    private static Boolean matchesRegex(String value, String operand) {
        try {
            // The operand is compiled on every call. matches() requires the whole value to match,
            // not just a substring, and the match ignores case.
            Pattern pt = Pattern.compile(operand, Pattern.CASE_INSENSITIVE);
            Matcher m = pt.matcher(value);
            return m.matches();
        } catch (PatternSyntaxException e) {
            Logger.critical(Condition.TAG, strings[9] + operand);
            return null;
        }
    }

    /**
     * Leaves contribute at most one name, and composites recurse into each child. Exceptions from
     * URL building propagate to the caller of getAttributeNames.
     */
    private void collectAttributeNames(Set<String> names, EvaluationContext ctx) throws MalformedURLException, UnsupportedEncodingException {
        // If this is or contains a format test, identify the key it accesses.
        if (operand != null && valueType == ValueType.COMPOSITE) {
            for (Condition child : (List<Condition>) operand) {
                child.collectAttributeNames(names, ctx);
            }
        } else {
            // Resolve in our own way.
            String attribute = resolveAttribute(ctx);
            // Null (no formatted accessor, or a missing substitution parameter) and empty results
            // add nothing.
            if (attribute == null || "".compareTo(attribute) == 0)
                return;
            names.add(attribute);
        }
    }

    /**
     * Only FormattedKeyLookup accessors resolve to anything. RuleException is not declared in the
     * throws clause, so it must be unchecked, and it escapes when the context has no format for
     * the key.
     */
    private String resolveAttribute(EvaluationContext ctx) throws MalformedURLException, UnsupportedEncodingException {
        if (!(accessor instanceof FormattedKeyLookup))
            return null;
        String keyName = ((FormattedKeyLookup) accessor).getKeyName();
        String filterFormat = keyName == null ? null : (String) ctx.getUrlFormats().get(keyName);
        if (filterFormat == null)
            throw new RuleException(strings[28]);
        else
            return buildUrl(filterFormat, ctx.getAttributes(), ctx.getExperienceId());
    }

    /**
     * Returns null when any placeholder has no attribute. Otherwise the experience id is appended
     * as a query parameter, and the URL constructor throws MalformedURLException for invalid text.
     */
    public static String buildUrl(String url, Map<String, Object> defaultAttributes, int experienceId) throws MalformedURLException, UnsupportedEncodingException {
        url = substituteParams(url, defaultAttributes);
        if (url == null)
            return null;
        url = appendQuery(new URL(url), strings[25], Integer.toString(experienceId)).toString();
        return url;
    }

    static String substituteParams(String pattern, Map<String, Object> defaults) throws UnsupportedEncodingException {
        String url = pattern;

        // Group 1 of each match is taken as the attribute name to look up.
        Pattern filterRegex = Pattern.compile(strings[7]);
        Matcher m = filterRegex.matcher(url);
        while (m.find()) {
            String key = m.group(1);
            Object o = defaults.get(key);
            // Any single missing attribute aborts the whole substitution with null, rather than
            // leaving a placeholder in the URL.
            if (o == null)
                return null;
            String v = o.toString();
            // The value is URL-encoded before insertion, so reserved characters cannot alter the
            // URL's structure.
            String value = URLEncoder.encode(v, strings[8]);
            // replaceFirst rewrites the whole string and resets the matcher. The search then
            // restarts on the new text from the end of the inserted value, so find does not rescan
            // what was just inserted.
            url = m.replaceFirst(value);
            // Continue searching after the inserted value.
            int matchEnd = m.start(0) + value.length();
            m = filterRegex.matcher(url);
            m.region(matchEnd, url.length());
        }
        return url;
    }

    /**
     * The name and value are each URL-encoded with the charset from the string table, then
     * appended to the URL's full text, and a new URL is built from the result.
     */
    static URL appendQuery(URL url, String name, String value) throws MalformedURLException, UnsupportedEncodingException {
        String q = url.getQuery();
        StringBuilder sb = new StringBuilder();
        sb.append(q != null && q.length() != 0 ? "" : "");
        sb.append(URLEncoder.encode(name.toString(), strings[89]));
        sb.append("");
        sb.append(URLEncoder.encode(value.toString(), strings[88]));
        String qs = sb.toString();
        return new URL(url.toString() + qs);
    }

    /**
     * Entry point for collecting attribute names. The set removes duplicates, such as when two
     * leaves resolve to the same URL.
     */
    public Set<String> getAttributeNames(EvaluationContext ctx) throws MalformedURLException, UnsupportedEncodingException {
        Set<String> s = new HashSet<>();
        collectAttributeNames(s, ctx);
        return s;
    }

    /**
     * Filled once at class load and indexed by fixed positions everywhere in this class. All 90
     * slots are decoded before any method can run.
     */
    private static final String[] strings;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        // Each entry is decoded independently, and an empty entry decodes to an empty string.
        for (int index = 0; index < encoded.length; index++)
            strings[index] = decode(encoded[index]);
    }

    /**
     * Declared after the string table, so it is initialized after that table. compareVersions
     * parses its successive matches as integer version components.
     */
    private static final Pattern numberPattern = Pattern.compile(decode(""));

    // Reverses the XOR applied to the embedded strings.
    private static String decode(String s) {
        // Each character is XORed with one of five masks, chosen by its position modulo 5. Index 5
        // uses the same mask as index 0. Applying the same XOR twice restores the input.
        char[] chars = s.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 0x43;
                    break;
                case 1:
                    mask = 0x3a;
                    break;
                case 2:
                    mask = 0x14;
                    break;
                case 3:
                    mask = 0x72;
                    break;
                default:
                    mask = 0x49;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // Interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * Walks both strings' components in step, treating a missing component as 0. Components 1,2
     * against 1,2,0 give 0. Components 1,10 against 1,9 give 1, because components are compared
     * numerically rather than as text.
     */
    static int compareVersions(String v1, String v2) {
        Matcher m1, m2;

        m1 = numberPattern.matcher(v1);
        m2 = numberPattern.matcher(v2);

        boolean f1 = true;
        boolean f2 = true;
        // The loop continues while either string still has components, so a longer version is
        // compared fully against zeros.
        while (f1 || f2) {
            int j = 0;
            f1 = m1.find();
            if (f1)
                j = Integer.parseInt(m1.group());

            int k = 0;
            f2 = m2.find();
            if (f2)
                k = Integer.parseInt(m2.group());

            if (j < k)
                return -1;
            if (j > k)
                return 1;
        }
        return 0;
    }

    /**
     * A null or unmapped operator yields ERROR, which evaluate reports as undecidable.
     */
    static ValueType typeForOperator(Operator op) {
        if (operatorTypes.containsKey(op))
            return operatorTypes.get(op);
        Logger.warn(Condition.TAG, strings[27] + op + strings[26]);
        return ValueType.ERROR;
    }

    // The key under which fromJson reads a ConstantAccessor's constant.
    static String constantKey() {
        return strings[80];
    }

    /**
     * INVALID is logged and returned unchanged. IS_OPERATOR and IS_NOT_OPERATOR rely on this to
     * test operand strings.
     */
    static Operator parseOperator(String s) {
        Operator o = Operator.fromString(s);
        if (o == Operator.INVALID) {
            Logger.error(Condition.TAG, strings[48] + s + strings[49]);
        }
        return o;
    }

    /**
     * INVALID is logged, but its name is still returned for output.
     */
    static String operatorName(Operator op) {
        if (op == Operator.INVALID)
            Logger.warn(Condition.TAG, strings[46] + op + strings[47]);
        return op.toString();
    }

    /**
     * Implements IN_LIST and NOT_IN_LIST. The list is scanned until a match is found. Null entries
     * and undecidable comparisons make the result null only if no later entry matches.
     */
    private Boolean evaluateContains(Object value, final boolean compareAsVersion) {
        if (valueType != ValueType.LIST)
            throw new IllegalStateException();
        if (operand == null)
            return null;
        List<Object> o = (List<Object>) operand;
        if (value == null) {
            Logger.info(Condition.TAG, strings[10]);
            return null;
        }
        Logger.debug(Condition.TAG, strings[14] + operatorName(operator) + strings[13] + value + strings[16] + o);

        // Any matching entry makes the result true; a null entry or undecidable comparison leaves it undefined.
        Boolean result = Boolean.FALSE;
        // For example, value "a" against the list ["b", null, "A"]: "b" compares false, null sets
        // the result to undecidable, and "A" matches case-insensitively, giving true. Against
        // ["b", null] the result stays null.
        for (Object e : o) {
            if (e == null) {
                result = null;
                Logger.debug(Condition.TAG, strings[12] + value + strings[15]);
            } else if (value.equals(e)) {
                result = Boolean.TRUE;
                Logger.debug(Condition.TAG, strings[17] + value + strings[11] + e);
                break;
            }
            else {
                Boolean r2 = compareValues(value, Operator.EQUALS, e, compareAsVersion);
                if (r2 == null)
                    result = null;
                else if (r2) {
                    result = Boolean.TRUE;
                    break;
                }
            }
        }
        if (result == null)
            return null;

        // Results is set to true/false for positive/negative matches.
        if (operator == Operator.NOT_IN_LIST)
            return !result;
        if (operator == Operator.IN_LIST)
            return result;

        return null;
    }

    /**
     * True when the fetched set and the operand share at least one element. An empty operand set
     * always gives false.
     */
    private Boolean evaluateIntersects(Object value) {
        if (valueType != ValueType.SET)
            throw new IllegalStateException();
        if (operand == null)
            return null;
        Set<Object> o = (Set<Object>) operand;
        if (value == null) {
            Logger.info(Condition.TAG, strings[59]);
            return null;
        }
        Logger.debug(Condition.TAG, strings[58] + operatorName(operator) + strings[57] + value + strings[60] + o);

        // The operand is copied before retainAll, so the stored unmodifiable set is never changed.
        // The value must be a Set, or the cast throws.
        Set<Object> values = (Set<Object>) value, common = new HashSet<>(o);
        common.retainAll(values);

        return new Boolean(!common.isEmpty());
    }

    /**
     * The value must be a List of maps. The result is true if at least one map compares
     * non-negative against the member tests under default Options, and an empty list gives false.
     */
    private Boolean evaluateMapMatch(Object value) {

        if (valueType != ValueType.MAP)
            throw new IllegalStateException();
        if (operator != Operator.CONTAINS_MAP) {
            Logger.error(Condition.TAG, strings[65] + operator);
            return null;
        }
        if (operand == null)
            return null;

        Map<String, String> tma = (Map<String, String>) operand;
        List<Map<String, Object>> customerProperties = (List<Map<String, Object>>) value;
        if (value == null) {
            Logger.info(Condition.TAG, strings[66]);
            return null;
        }
        Logger.debug(Condition.TAG, strings[63] + operatorName(operator) + strings[64] + value + strings[62] + tma);

        MapWrapper tampw = new MapWrapper(tma);

        for (Map<String, Object> customerProperty : customerProperties) {
            if (tampw.compare(new MapWrapper(customerProperty), new Options()) >= 0)
                return true;
        }
        return false;
    }

    /**
     * Combines child results with three-valued logic. An empty child list is undecidable.
     */
    private Boolean evaluateComposite(EvaluationContext ctx) {
        if (valueType != ValueType.COMPOSITE)
            throw new IllegalStateException();
        if (operand == null)
            return null;
        List<Condition> children = (List<Condition>) operand;
        if (children.size() < 1) {
            Logger.verbose(Condition.TAG, strings[67]);
            return null;
        }

        // A false child decides AND at once, and the remaining children are not evaluated.
        // Otherwise any null child leaves the result null: AND[true, null, false] is false, while
        // AND[true, null] is null.
        if (operator == Operator.AND) {
            Boolean result = Boolean.TRUE;
            for (Condition j : children) {
                if (j == null)
                    result = null;
                else {
                    Boolean cr = j.evaluate(ctx);
                    if (cr == null)
                        result = null;
                    else if (cr == false) {
                        result = Boolean.FALSE;
                        break;
                    }
                }
            }
            return result;
        } else if (operator == Operator.OR) {
            // The mirror of AND: a true child wins at once, and any null child otherwise leaves
            // the result null.
            Boolean result = Boolean.FALSE;
            for (Condition j : children) {
                if (j == null)
                    result = null;
                else {
                    Boolean cr = j.evaluate(ctx);
                    if (cr == null)
                        result = null;
                    else if (cr == true) {
                        result = Boolean.TRUE;
                        break;
                    }
                }
            }
            return result;
        } else if (operator == Operator.NOT) {
            // NOT requires exactly one child and negates only a decided result.
            if (children.size() != 1) {
                Logger.wtf(Condition.TAG, strings[69]);
                return null;
            }
            Condition child = children.get(0);
            if (child == null)
                return null;
            else {
                Boolean cr = child.evaluate(ctx);
                if (cr == null)
                    return null;
                else
                    return !cr;
            }
        } else if (operator == Operator.IS_UNDEFINED || operator == Operator.IS_DEFINED) {
            // These operators turn undecidable into a definite answer. A child that returns false
            // still counts as defined, so IS_DEFINED of it is true.
            if (children.size() != 1){
                Logger.wtf(Condition.TAG, strings[68] + operatorName(operator) + strings[70]);
                return null;
            }
            Condition child = children.get(0);

            if (child == null)
                // A missing child counts as undefined.
                return operator == Operator.IS_UNDEFINED;
            final Boolean res = child.evaluate(ctx);
            if (res == null)
                // An undecidable result counts as undefined.
                return operator == Operator.IS_UNDEFINED;
            else
                return operator != Operator.IS_UNDEFINED;

        }

        return null;
    }

    /**
     * The operand string names the property key. A null or numeric operand is treated like an
     * absent key, so IS_NULL, NOT_EXISTS and IS_NOT_OPERATOR are true for it.
     */
    private Boolean evaluateProperty(PropertySource ts) {
        if (operand != null && operand instanceof String) {
            if (operator == Operator.IS_NULL) {
                // A missing key, a key holding null, and a lookup that throws all count as null.
                return (lookupValue((String) operand, ts) == null);
            } else if (operator == Operator.IS_NOT_NULL) {
                return (lookupValue((String) operand, ts) != null);
            } else if (operator == Operator.EXISTS) {
                // Unlike IS_NULL, this separates a missing key from one that holds null.
                return hasValue((String) operand, ts);
            } else if (operator == Operator.NOT_EXISTS) {
                return !hasValue((String) operand, ts);
            } else if (operator == Operator.IS_OPERATOR) {
                // Tests whether the operand itself is an operator name; parseOperator logs an
                // error when it is not.
                return (parseOperator((String) operand) != Operator.INVALID);
            } else if (operator == Operator.IS_NOT_OPERATOR) {
                return (parseOperator((String) operand) == Operator.INVALID);
            } else {
                Logger.warn(Condition.TAG, strings[71] + operatorName(operator));
                return null;
            }
        } else {
            if (operator == Operator.IS_NULL || operator == Operator.NOT_EXISTS || operator == Operator.IS_NOT_OPERATOR) {
                return true;
            } else if (operator == Operator.IS_NOT_NULL || operator == Operator.EXISTS || operator == Operator.IS_OPERATOR) {
                return false;
            } else {
                Logger.warn(Condition.TAG, strings[72] + operatorName(operator));
                return null;
            }
        }
    }

    /**
     * Callers must ensure the accessor is non-null; evaluate checks this before calling.
     */
    private Object fetchValue(EvaluationContext ctx) {
        if (valueType != ValueType.SINGLE && valueType != ValueType.LIST && valueType != ValueType.MAP && valueType != ValueType.SET) {
            throw new IllegalStateException(strings[3]);
        }

        Object value = accessor.resolve(ctx);

        // validate runs only when resolve produced no value.
        if (value == null)
            accessor.validate();
        return value;
    }

    /**
     * hasKey is checked first, so getValue is called only for keys the source reports. A
     * RuntimeException from getValue is logged and treated as null.
     */
    private static Object lookupValue(String key, PropertySource ps) {
        if (!hasValue(key, ps))
            return null;
        try {
            Object value = ps.getValue(key);
            if (value == null)
                Logger.verbose(Condition.TAG, strings[22] + key);
            return value;

        } catch (RuntimeException e) {
            Logger.exception(Condition.TAG, strings[23] + key, e);
            Logger.verbose(Condition.TAG, strings[24] + key);
            return null;
        }
    }

    /**
     * Delegates to the PropertySource and logs a miss at verbose level.
     */
    private static boolean hasValue(String key, PropertySource ps) {
        boolean contains = ps.hasKey(key);
        if (!contains)
            Logger.verbose(Condition.TAG, strings[5] + key + strings[6]);
        return contains;
    }
}
