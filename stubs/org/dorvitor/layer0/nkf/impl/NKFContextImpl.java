// Stand-in of the kernel host's API, not the host: the context the host hands to an endpoint for one request.
package org.dorvitor.layer0.nkf.impl;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.Kernel;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer1.representation.IDeterminateStringRepresentation;
import org.dorvitor.urii.ISpace;

public class NKFContextImpl implements INKFRequestContext
{
    private final Kernel mKernel;
    private final String mIdentifier;
    private final int mVerb;
    private final Map<String, String> mArguments;
    private final Map<String, String> mParameters;
    private final Object mPrimary;
    private Object mResponse;
    private String mCWU;
    private String mRuntimeSourceIdentifier;

    /** One request: its identifier, verb, arguments (names to identifiers), endpoint parameters and primary. */
    public NKFContextImpl(Kernel aKernel, String aIdentifier, int aVerb, Map<String, String> aArguments, Map<String, String> aParameters, Object aPrimary)
    {
        mKernel = aKernel;
        mIdentifier = aIdentifier;
        mVerb = aVerb;
        mArguments = aArguments;
        mParameters = aParameters;
        mPrimary = aPrimary;
    }

    public NKFContextImpl getKernelContext()
    {
        return this;
    }

    public IKernel getKernel()
    {
        return mKernel;
    }

    public NKFContextImpl getThisKernelRequest()
    {
        return this;
    }

    public NKFContextImpl getThisRequest()
    {
        return this;
    }

    public String getIdentifier()
    {
        return mIdentifier;
    }

    public int getVerb()
    {
        return mVerb;
    }

    public String getArgumentValue(String aName)
    {
        return mArguments.get(aName);
    }

    public ISpace getRequestScope()
    {
        return mKernel;
    }

    public Object getParamValue(String aName)
    {
        return mParameters.get(aName);
    }

    public void setCWU(String aIdentifier)
    {
        mCWU = aIdentifier;
    }

    public void setRuntimeSourceIdentifier(String aIdentifier)
    {
        mRuntimeSourceIdentifier = aIdentifier;
    }

    public Object source(String aIdentifier, Class<?> aClass) throws Exception
    {
        String name = aIdentifier.substring(aIdentifier.indexOf(':') + 1);
        String target = aIdentifier.startsWith("arg:") ? mArguments.get(name)
            : aIdentifier.startsWith("param:") ? mParameters.get(name) : null;
        if (target != null)
        {
            return source(target, aClass);
        }
        if (!aIdentifier.startsWith("file:"))
        {
            throw new NKFException("Resource Not Found", "cannot resolve " + aIdentifier, null);
        }
        String text;
        try
        {
            text = Files.readString(Path.of(URI.create(aIdentifier)));
        }
        catch (Exception e)
        {
            throw new NKFException("Resource Not Found", "cannot read " + aIdentifier, e);
        }
        return as(aIdentifier, text, aClass);
    }

    public Object sourcePrimary(Class<?> aClass) throws Exception
    {
        return as(mIdentifier, mPrimary, aClass);
    }

    private Object as(String aIdentifier, Object aValue, Class<?> aClass) throws Exception
    {
        if (aClass.isInstance(aValue))
        {
            return aValue;
        }
        if (aClass == IDeterminateStringRepresentation.class && aValue instanceof String)
        {
            return (IDeterminateStringRepresentation)aValue::toString;
        }
        return mKernel.transrept(aIdentifier, aValue, aClass);
    }

    public void createResponseFrom(Object aResponse)
    {
        mResponse = aResponse;
    }

    public Object getResponse()
    {
        return mResponse;
    }
}
