/*
 * Builds a ValueScope over Number that is named after the number type's simple name, for example
 * "Integer" for Integer.class, and keeps that concrete type for getNumberType.
 */
package com.apptimize;

// The scope of a numeric property: any Number is accepted, and read values take the scope's number type.
public class NumberScope extends ValueScope<Number> {
    private final Class<? extends Number> numberType;

    public NumberScope(Class<? extends Number> numberType) {
        // numberType must not be null, because its simple name is read here.
        super(numberType.getSimpleName(), Number.class);
        this.numberType = numberType;
    }

    public Class<? extends Number> getNumberType() {
        return numberType;
    }
}
