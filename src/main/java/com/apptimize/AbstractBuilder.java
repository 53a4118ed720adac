/*
 * Base for builders tied to a RequestContext; T is the concrete builder's own type and R what
 * newResult returns.
 */
package com.apptimize;

// The base of builders made in a RequestContext; each makes its result with newResult().
abstract class AbstractBuilder<T extends AbstractBuilder<T, R>, R> {
    final RequestContext context;

    AbstractBuilder(RequestContext context) {
        this.context = context;
    }

    public abstract R newResult();
}
