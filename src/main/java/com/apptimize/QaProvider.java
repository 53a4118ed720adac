/*
 * Supplies the EvaluationContext that getQa returns to its callers.
 */
package com.apptimize;

public interface QaProvider  {
   public EvaluationContext getQa();
}
