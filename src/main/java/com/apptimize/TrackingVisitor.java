/*
 * Records enrollment state and named variants during a walk of the element tree, writing into
 * maps, a set and a list that the caller supplies. When the node visitor's value is true, an
 * enrollment's state is derived from its previously known state and stored under its id. When the
 * transform also has a current enrollment, a Variant is registered by name and an EventFlag's item
 * is added to results. setTransform and setNodeVisitor must be called before either accepts
 * override runs.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

class TrackingVisitor extends AcceptAllVisitor {
   private static final String[] strings;

   /**
    * Its value gates both accepts overrides; set it through setNodeVisitor.
    */
   private NodeVisitor owner;
   /**
    * Supplies the enrollment that tree variables are attributed to; set it through setTransform.
    */
   private IdentityEnrollmentTransform session;

   // Previously known state, keyed by enrollment id.
   private final Map<Long, EnrollmentState> pendingByKey;
   // State recorded during this visit, keyed by enrollment id.
   private final Map<Long, EnrollmentState> committedByKey;

   // Ids of the enrollments seen during this visit.
   private final Set<Long> keys;

   /**
    * Variants registered by name during this visit; a repeated name here is an error.
    */
   private final Map<String, Variant> itemsByName;
   /**
    * Enrollment id for each variant name; a name found here but not in itemsByName only triggers a
    * warning.
    */
   private final Map<String, Long> idsByName;

   /**
    * Event items taken from EventFlag variables, in visit order.
    */
   private final List<EventItem> results;

   /**
    * Provides the error reporter used for duplicate names.
    */
   private final ConfigProvider sink;

   // Decodes the string table.
   static {
      // Six slots, filled in order 0 to 5 by successive passes of the outer loop.
      String[] decoded = new String[6];
      String[] target = decoded;
      int index = 0;
      String encoded = "";
      int next = -1;
      outer:
      while (true) {
         int current = next;
         char[] chars = encoded.toCharArray();
         int length = chars.length;
         int pos = 0;
         int end = length;
         char[] buffer = chars;
         int state;
         if (length == 1) {
            state = 0;
         }
         else {
            state = 1;
         }
         while (true) {
            if (state == 0) {
               char[] work = buffer;
               int at = pos;
               while (true) {
                  char ch = work[at];
                  int key;
                  // Keys cycle by position modulo 5, and each character is XORed with its key in
                  // place.
                  switch (pos % 5) {
                     case 0:
                        key = 19;
                        break;
                     case 1:
                        key = 62;
                        break;
                     case 2:
                        key = 4;
                        break;
                     case 3:
                        key = 54;
                        break;
                     default:
                        key = 9;
                        break;
                  }
                  work[at] = (char) (ch ^ key);
                  pos++;
                  if (end != 0) {
                     break;
                  }
                  work = buffer;
                  at = end;
               }
               state = 1;
               continue;
            }
            // After the last character, the interned string goes into the current slot; case 4
            // fills slot 5, publishes strings and stops the loop.
            if (end <= pos) {
               String value = new String(buffer).intern();
               switch (current) {
                  case 0:
                     target[index] = value;
                     target = decoded;
                     index = 2;
                     encoded = "";
                     next = 1;
                     continue outer;
                  case 1:
                     target[index] = value;
                     target = decoded;
                     index = 3;
                     encoded = "";
                     next = 2;
                     continue outer;
                  case 2:
                     target[index] = value;
                     target = decoded;
                     index = 4;
                     encoded = "";
                     next = 3;
                     continue outer;
                  case 3:
                     target[index] = value;
                     target = decoded;
                     index = 5;
                     encoded = "";
                     next = 4;
                     continue outer;
                  case 4:
                     target[index] = value;
                     strings = decoded;
                     break outer;
                  default:
                     target[index] = value;
                     target = decoded;
                     index = 1;
                     encoded = "";
                     next = 0;
                     continue outer;
               }
            }
            state = 0;
         }
      }
   }

   public TrackingVisitor(Map<Long, EnrollmentState> pendingByKey, Map<Long, EnrollmentState> committedByKey, Set<Long> keys, Map<String, Variant> itemsByName, Map<String, Long> idsByName, List<EventItem> results, ConfigProvider sink) {
      this.pendingByKey = pendingByKey;
      this.committedByKey = committedByKey;
      this.keys = keys;
      this.itemsByName = itemsByName;
      this.idsByName = idsByName;
      this.results = results;
      this.sink = sink;
   }

   /**
    * A known id gets EnrollmentState.update applied to its prior state, and an unknown id gets a
    * fresh state. While Counters.flag is non-zero, a fresh state replaces the updated one even for
    * known ids.
    */
   private void putRecord(Enrollment g) {
      EnrollmentState state = pendingByKey.get(g.getId());
      if (state != null) {
         state = EnrollmentState.update(g, state);

         if (Counters.flag != 0) {
            state = EnrollmentState.create(g);
         }
      }
      else {
         state = EnrollmentState.create(g);
      }
      // A repeated id overwrites its earlier entry in committedByKey, while keys, being a set,
      // holds the id only once.
      committedByKey.put(g.getId(), state);
      keys.add(g.getId());
   }

   /**
    * Always returns true, so the walk continues even when the enrollment is not recorded.
    */
   @Override public boolean accepts(Enrollment g) {
      if (owner.getValue()) {
         putRecord(g);
      }
      return true;
   }

   // Records the named variant for the given enrollment, logging names seen before.
   private void visitNamed(Enrollment g, TreeVariable bv) {
      // Only Variant and EventFlag are handled; any other TreeVariable is ignored here.
      if (bv instanceof Variant) {
         Variant v = (Variant)bv;
         String key = v.getName();

         // A name already registered in this visit is logged as an error and reported as
         // DUPLICATE_NAME, with separate messages for AlternateVariant and plain variants. A name
         // known only from idsByName just logs a warning.
         if (itemsByName.containsKey(key)) {
            if (v instanceof AlternateVariant) {
               Logger.error(StateManager.TAG, strings[4] + TreeVariable.describe(key));
            }
            else {
               Logger.error(StateManager.TAG, strings[0] + TreeVariable.describe(key));
            }
            sink.getErrorReporter().report(ErrorCode.DUPLICATE_NAME);
         }
         else if (idsByName.containsKey(key)) {
            if (v instanceof AlternateVariant) {
               Logger.warn(StateManager.TAG, strings[3] + TreeVariable.describe(key) + strings[2]);
            }
            else {
               Logger.warn(StateManager.TAG, strings[5] + TreeVariable.describe(key) + strings[1]);
            }
         }

         // Both maps are overwritten even for a duplicate, so the last variant with a name wins
         // and its id points at the current enrollment.
         itemsByName.put(key, v);
         idsByName.put(key, g.getId());
         return;
      }

      if (bv instanceof EventFlag) {
         // The flag's event item is appended to the caller's results list.
         results.add(((EventFlag) bv).getEventItem());
      }
   }

   @Override public boolean accepts(TreeVariable bv) {
      // Both conditions are needed: without a current enrollment there is nothing to attribute the
      // variable to.
      if (session.getEnrollment() != null && owner.getValue()) {
         visitNamed(session.getEnrollment(), bv);
      }
      // super returns true, so every variable is accepted whether or not it was recorded.
      return super.accepts(bv);
   }

   /**
    * Static setters behind setTransform and setNodeVisitor; each returns the value it stores.
    */
   static IdentityEnrollmentTransform storeSession(TrackingVisitor visitor, IdentityEnrollmentTransform session) {
      visitor.session = session;
      return session;
   }

   static NodeVisitor storeOwner(TrackingVisitor visitor, NodeVisitor owner) {
      visitor.owner = owner;
      return owner;
   }

   void setTransform(IdentityEnrollmentTransform transform) {
      storeSession(this, transform);
   }

   void setNodeVisitor(NodeVisitor nodeVisitor) {
      storeOwner(this, nodeVisitor);
   }
}
