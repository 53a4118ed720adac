package com.apptimize;

import java.util.HashSet;
import java.util.Set;

class KeyCollector extends AcceptAllVisitor {
   private final Set<String> keys = new HashSet<>();
   private ExclusionState state;
   private GvIdSetMatcher gate;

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

   static GvIdSetMatcher _access$502(KeyCollector collector, GvIdSetMatcher gate) {
      collector.gate = gate;
      return gate;
   }

   static ExclusionState _access$602(KeyCollector collector, ExclusionState state) {
      collector.state = state;
      return state;
   }

   static Set _access$700(KeyCollector collector) {
      return collector.keys;
   }
}
