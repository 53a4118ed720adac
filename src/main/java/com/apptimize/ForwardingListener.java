/*
 * Forwards each dispatched Evaluable to the transforms of the enclosing TransformGroup, applying
 * them in the group's iteration order.
 */
package com.apptimize;

import java.util.Iterator;

class ForwardingListener extends EvaluableHandler {
  @Override
  public void dispatch(Evaluable object) {
    boolean stop = AbstractTransform.debugMode;
    for (Iterator iterator = outer.transforms.iterator(); iterator.hasNext(); ) {
      AbstractTransform transform = (AbstractTransform) iterator.next();
      transform.apply(object);

      if (stop) {
        break;
      }
    }
  }

  /**
   * The group whose transforms list is read on every dispatch.
   */
  final TransformGroup outer;

  ForwardingListener(TransformGroup obj) {
    outer = obj;
  }

}
