package com.apptimize;

import java.util.Iterator;

class ForwardingListener extends EvaluableHandler {
  @Override
  public void dispatch(Evaluable object) {
    boolean stop = AbstractGvTransform.debugMode;
    for (Iterator iterator = outer.transforms.iterator(); iterator.hasNext(); ) {
      AbstractGvTransform fragment = (AbstractGvTransform) iterator.next();
      fragment.apply(object);

      if (stop) {
        break;
      }
    }
  }

  final TransformGroup outer;

  ForwardingListener(TransformGroup obj) {
    outer = obj;
  }

}
