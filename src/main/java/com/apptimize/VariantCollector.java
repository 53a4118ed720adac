/*
 * Appends each visited Enrollment and VariableGroup to the supplied list in visit order and
 * accepts every element; other types are not collected.
 */
package com.apptimize;

import java.util.List;

class VariantCollector extends AcceptAllVisitor {
   final ExperimentBranch branch;
   final List variants;

   VariantCollector(ExperimentBranch branch, List variants) {
      this.branch = branch;
      this.variants = variants;
   }

   @Override public boolean accepts(Enrollment e) {
      variants.add(e);
      return true;
   }

   @Override public boolean accepts(VariableGroup vg) {
      variants.add(vg);
      return true;
   }
}
