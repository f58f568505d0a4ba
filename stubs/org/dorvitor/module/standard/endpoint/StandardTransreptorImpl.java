// Stand-in of the kernel host's API, not the host: base of an endpoint that turns a representation into another.
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;

public abstract class StandardTransreptorImpl
{
    private boolean mThreadSafe;
    private Class<?> mToRepresentation;

    protected void declareThreadSafe()
    {
        mThreadSafe = true;
    }

    protected void declareToRepresentation(Class<?> aClass)
    {
        mToRepresentation = aClass;
    }

    public Class<?> getToRepresentation()
    {
        return mToRepresentation;
    }

    public abstract void onTransrept(INKFRequestContext aContext) throws Exception;
}
