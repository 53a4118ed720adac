/*
 * Generic self-typed builder base whose newResult hands the builder itself to RequestSpec, so
 * every subclass produces RequestSpec results.
 */
package com.apptimize;

public abstract class BaseRequestBuilder<T extends BaseRequestBuilder<T>> extends AbstractBuilder<T, RequestSpec>
{
    public BaseRequestBuilder(final RequestContext context) {
        super(context);
    }
    
    @Override
    public RequestSpec newResult() {
        return new RequestSpec(this);
    }
}
