/*
 * Gathers styles into the supplied list and accepts every element. Tree variables add their own
 * styles through collectStyles, and each style override adds its style.
 */
package com.apptimize;

import java.util.List;

class StyleCollector extends AcceptAllVisitor {
   final ExperimentBranch branch;
   final List styles;

   StyleCollector(ExperimentBranch branch, List styles) {
      this.branch = branch;
      this.styles = styles;
   }

   @Override
   public boolean accepts(TreeVariable variable) {
      variable.collectStyles(styles);
      return true;
   }

   @Override public boolean accepts(StyleOverride override) {
      styles.add(override.getStyle());
      return true;
   }
}
