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

   static EnrollmentIdSetMatcher _access$502(KeyCollector collector, EnrollmentIdSetMatcher gate) {
      collector.gate = gate;
      return gate;
   }

   static ContextVisitor _access$602(KeyCollector collector, ContextVisitor state) {
      collector.state = state;
      return state;
   }

   static Set _access$700(KeyCollector collector) {
      return collector.keys;
   }

   void setMatcher(EnrollmentIdSetMatcher matcher) {
      _access$502(this, matcher);
   }

   void setContextVisitor(ContextVisitor contextVisitor) {
      _access$602(this, contextVisitor);
   }

   Set<String> getKeys() {
      return _access$700(this);
   }
}
