/*
 * Adapts EventFilter to a single hook: every accepts overload passes its argument to
 * visitEvaluable. A subclass therefore decides acceptance for all eight element types in one
 * method.
 */
package com.apptimize;

public abstract class EvaluableVisitorAdapter implements EventFilter {
   /**
    * Returns whether the element is accepted; each accepts overload returns this result unchanged.
    */
   public abstract boolean visitEvaluable(Evaluable visitable);

   public boolean accepts(ExperimentBranch variant) {
      return visitEvaluable(variant);
   }

   public boolean accepts(VariableGroup variantGroup) {
      return visitEvaluable(variantGroup);
   }

   public boolean accepts(ExperimentConfig treatmentGroup) {
      return visitEvaluable(treatmentGroup);
   }

   public boolean accepts(Expression expression) {
      return visitEvaluable(expression);
   }

   public boolean accepts(Enrollment enrollment) {
      return visitEvaluable(enrollment);
   }

   public boolean accepts(TreeVariable variable) {
      return visitEvaluable(variable);
   }

   public boolean accepts(StyleOverride style) {
      return visitEvaluable(style);
   }

   public boolean accepts(TargetingRule audienceRule) {
      return visitEvaluable(audienceRule);
   }
}
