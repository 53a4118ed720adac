/*
 * Lists the operators a Condition can carry, with INVALID as the fallback for unknown names.
 */
package com.apptimize;

// The operator of a Condition. Its JSON form is the constant's name (toString), read back by fromString.
enum Operator {
    EQUALS, NOT_EQUALS, MATCHES, NOT_MATCHES, GREATER_THAN, GREATER_THAN_OR_EQUALS, LESS_THAN,
    LESS_THAN_OR_EQUALS, IS_TRUE, CONTAINS_MAP, IN_LIST, NOT_IN_LIST, INTERSECTS, AND, OR, NOT,
    IS_UNDEFINED, IS_DEFINED, IS_NULL, IS_NOT_NULL, EXISTS, NOT_EXISTS, IS_OPERATOR, IS_NOT_OPERATOR,
    INVALID;

    // The operator named s, or INVALID when s names none.
    static Operator fromString(String s) {
        // The match is exact and case-sensitive on the constant name, so "equals" or null gives
        // INVALID instead of throwing as valueOf would.
        for (Operator o : values()) {
            if (o.name().equals(s))
                return o;
        }
        return INVALID;
    }
}
