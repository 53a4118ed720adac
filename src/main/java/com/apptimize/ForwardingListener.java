package com.apptimize;

import java.util.Iterator;

class ForwardingListener extends EvaluableHandler {
  @Override
  public void dispatch(Evaluable object) {
    boolean stop = AbstractTransform.debugMode;
    for (Iterator iterator = outer.transforms.iterator(); iterator.hasNext(); ) {
      AbstractTransform fragment = (AbstractTransform) iterator.next();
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
