/*
 * The constants carry no data; callers branch on them by identity.
 */
package com.apptimize;

// What a Condition's operand is, as its operator decides (ERROR for an unknown operator).
enum ValueType {
    SINGLE, LIST, SET, MAP, COMPOSITE, PROPERTY, ERROR
}
