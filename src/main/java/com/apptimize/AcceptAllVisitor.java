/*
 * Implements EventFilter with all eight accepts overloads returning true, so every element type is
 * accepted. Subclasses override only the overloads for the types they act on, and every other type
 * keeps being accepted.
 */
package com.apptimize;

public class AcceptAllVisitor implements EventFilter {
   @Override
   public boolean accepts(ExperimentBranch treatment) {
      return true;
   }

   @Override
   public boolean accepts(VariableGroup variantGroup) {
      return true;
   }

   @Override
   public boolean accepts(ExperimentConfig treatmentGroup) {
      return true;
   }

   @Override
   public boolean accepts(Expression expr) {
      return true;
   }

   @Override
   public boolean accepts(Enrollment enrollment) {
      return true;
   }

   @Override
   public boolean accepts(TreeVariable variable) {
      return true;
   }

   @Override
   public boolean accepts(StyleOverride style) {
      return true;
   }

   @Override
   public boolean accepts(TargetingRule audienceRule) {
      return true;
   }
}
