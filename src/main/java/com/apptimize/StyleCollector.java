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
   public boolean accepts(BuildFlags bv) {
      bv.collectStyles(styles);
      return true;
   }

   @Override public boolean accepts(StyleOverride g) {
      styles.add(g.getStyle());
      return true;
   }
}
