/*
 * Appends each visited Enrollment to the supplied list in visit order; VariableGroups and other
 * types are accepted without being collected.
 */
package com.apptimize;

import java.util.List;

class VariantOnlyCollector extends AcceptAllVisitor {
   final ExperimentBranch branch;
   final List variants;

   VariantOnlyCollector(ExperimentBranch branch, List variants) {
      this.branch = branch;
      this.variants = variants;
   }

   @Override public boolean accepts(Enrollment g) {
      variants.add(g);
      return true;
   }
}
