package com.apptimize;

// The current variable group of the walk (FilterBuilder's): null outside any group.
class FilterVisitor extends AbstractTransform<VariableGroup, VariableGroup> {
    FilterVisitor() {
        super(VariableGroup.class, null);
    }

    @Override
    protected VariableGroup transform(VariableGroup group) {
        return group;
    }
}
