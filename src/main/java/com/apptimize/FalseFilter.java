/*
 * Expression node filter that rejects every node kind. Each of its eight accepts overloads returns
 * false regardless of its argument, null included, so any caller that consults it treats every
 * condition, comparison, logical, list, value, property, constant and negation node as not
 * accepted.
 */
package com.apptimize;

public class FalseFilter implements ExpressionNodeFilter
{
    @Override
    public boolean accepts(final ConditionNode node) {
        return false;
    }
    
    @Override
    public boolean accepts(final ComparisonNode node) {
        return false;
    }
    
    @Override
    public boolean accepts(final LogicalNode node) {
        return false;
    }
    
    @Override
    public boolean accepts(final ListNode node) {
        return false;
    }
    
    @Override
    public boolean accepts(final ValueNode node) {
        return false;
    }
    
    @Override
    public boolean accepts(final PropertyNode node) {
        return false;
    }
    
    @Override
    public boolean accepts(final ConstantNode node) {
        return false;
    }
    
    @Override
    public boolean accepts(final NegationNode node) {
        return false;
    }
}
