/*
 * An identity transform on VariableGroup nodes, with null as its starting result.
 */
package com.apptimize;

// The current variable group of the walk (OutsideExperimentsCollector's): null outside any group.
class CurrentGroupTransform extends AbstractTransform<VariableGroup, VariableGroup> {
    CurrentGroupTransform() {
        super(VariableGroup.class, null);
    }

    @Override
    protected VariableGroup transform(VariableGroup group) {
        return group;
    }
}
