/*
 * Converts between a Number property and the Integer a view uses; converting toward the view keeps
 * only the int part, so 3.9 becomes 3.
 */
package com.apptimize;

public class NumberIntegerConverter implements ValueConverter<Number, Integer> {

    @Override
    public Number fromViewValue(Integer value) {
        return value;
    }

    @Override
    public Integer toViewValue(Number value) {
        return value.intValue();
    }

    @Override
    public Class<Number> getSourceType() {
        return Number.class;
    }

    @Override
    public Class<Integer> getTargetType() {
        return Integer.class;
    }

}
