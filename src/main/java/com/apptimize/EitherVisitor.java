package com.apptimize;

public class EitherVisitor extends EvaluableVisitorAdapter {
   protected EventFilter first;
   protected EventFilter second;

   public EitherVisitor(EventFilter firstVisitor, EventFilter secondVisitor) {
      this.first = firstVisitor;
      this.second = secondVisitor;
   }

   @Override
   public boolean visitEvaluable(Evaluable visitable) {
      // Accepted if either filter accepts; the second is only tried when the first does not
      return visitable.accept(first) || visitable.accept(second);
   }
}
