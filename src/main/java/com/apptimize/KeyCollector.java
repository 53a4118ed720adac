/*
 * Collects enrollment names into a set during a visitor walk and accepts every element. Both a
 * matcher and a context visitor must be set before accepts(Enrollment) runs, because it reads both
 * without null checks. getKeys returns the live set rather than a copy.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

class KeyCollector extends AcceptAllVisitor {
   private final Set<String> keys = new HashSet<>();
   private ContextVisitor state;
   private EnrollmentIdSetMatcher gate;

   public KeyCollector() {}

   @Override
   public boolean accepts(Enrollment g) {
      // When the matcher has ids, a true value adds the name and returns here while Counters.flag
      // is 0, and a false value returns without adding. Without ids, or with a non-zero flag, the
      // name is added unless the context is excluding.
      if (gate.hasIds()) {
         if (gate.getValue()) {
            keys.add(g.getName());
            if (Counters.flag == 0) {
               return true;
            }
         }
         else {
            return true;
         }
      }
      if (!state.isExcluding()) {
         keys.add(g.getName());
      }
      return true;
   }

   static EnrollmentIdSetMatcher assignMatcher(KeyCollector collector, EnrollmentIdSetMatcher gate) {
      collector.gate = gate;
      return gate;
   }

   static ContextVisitor assignContextVisitor(KeyCollector collector, ContextVisitor state) {
      collector.state = state;
      return state;
   }

   static Set keysOf(KeyCollector collector) {
      return collector.keys;
   }

   void setMatcher(EnrollmentIdSetMatcher matcher) {
      assignMatcher(this, matcher);
   }

   void setContextVisitor(ContextVisitor contextVisitor) {
      assignContextVisitor(this, contextVisitor);
   }

   Set<String> getKeys() {
      return keysOf(this);
   }
}
