/*
 * A condition operand that always resolves to one fixed string, ignoring the evaluation context,
 * and is written back under the constant key.
 */
package com.apptimize;

import org.json.JSONObject;

// An Accessor whose value is the constant written in the condition itself.
class ConstantAccessor extends Accessor {
    private final String constant;

    ConstantAccessor(String constant) {
        super(null);
        this.constant = constant;
    }

    @Override
    public Object resolve(EvaluationContext ctx) {
        return constant;
    }

    @Override
    public void writeTo(JSONObject json) {
        json.put(Condition.constantKey(), constant);
    }

    @Override
    public void validate() {
    }
}
