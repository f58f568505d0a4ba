// Stand-in of the kernel host's API, not the host: base of an endpoint that serves requests.
package org.dorvitor.module.standard.endpoint;

import java.util.Collections;
import java.util.Map;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.urii.ISpace;

public abstract class StandardAccessorImpl
{
    protected final Meta mMeta = new Meta();
    private int mVerbs = Utils.SOURCE;
    private Map<String, String> mParameters = Collections.emptyMap();
    private boolean mThreadSafe;
    private boolean mTolerantParameters;
    private boolean mVerboseUnhandledExceptions = true;

    /** The endpoint's metadata: its name and the verbs it supports. */
    public class Meta
    {
        public String getName()
        {
            return StandardAccessorImpl.this.getClass().getSimpleName();
        }

        @Override
        public String toString()
        {
            return getName() + " verbs=" + Utils.verbNames(mVerbs);
        }
    }

    protected void declareThreadSafe()
    {
        mThreadSafe = true;
    }

    protected void declareTolerantParameters()
    {
        mTolerantParameters = true;
    }

    protected void declareVerboseUnhandledExceptions(boolean aVerbose)
    {
        mVerboseUnhandledExceptions = aVerbose;
    }

    protected void declareSupportedVerbs(int aVerbs)
    {
        mVerbs = aVerbs;
    }

    public int getSupportedVerbs()
    {
        return mVerbs;
    }

    public void setParameters(Map<String, String> aParameters)
    {
        mParameters = aParameters;
    }

    public Map<String, String> getParameters()
    {
        return mParameters;
    }

    public Object getParameter(String aName)
    {
        return mParameters.get(aName);
    }

    public void onCommissionEndpoint(IKernel aKernel, ISpace aSpace) throws Exception
    {
    }

    public void onMeta(INKFRequestContext aContext) throws Exception
    {
        aContext.createResponseFrom(mMeta);
    }

    public abstract void onRequest(INKFRequestContext aContext) throws Exception;
}
