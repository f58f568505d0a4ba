// Stand-in of the kernel host's API, not the host: the context the host hands to an endpoint for one request.
package org.dorvitor.layer0.nkf.impl;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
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
    private final Request mRequest;
    private final Map<String, String> mParameters;
    private final Object mPrimary;
    private Object mResponse;
    private String mCWU;
    private String mRuntimeSourceIdentifier;

    /** A request: its identifier, verb, arguments (names to identifiers) and the space it runs in. */
    public static class Request
    {
        private final String mIdentifier;
        private final int mVerb;
        private final Map<String, String> mArguments;
        private final ISpace mScope;

        public Request(String aIdentifier, int aVerb, Map<String, String> aArguments, ISpace aScope)
        {
            mIdentifier = aIdentifier;
            mVerb = aVerb;
            mArguments = aArguments;
            mScope = aScope;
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
            return mScope;
        }
    }

    public NKFContextImpl(Kernel aKernel, Request aRequest, Map<String, String> aParameters, Object aPrimary)
    {
        mKernel = aKernel;
        mRequest = aRequest;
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

    public Request getThisKernelRequest()
    {
        return mRequest;
    }

    public Request getThisRequest()
    {
        return mRequest;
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
        String target = aIdentifier.startsWith("arg:") ? mRequest.getArgumentValue(name)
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
            text = new String(Files.readAllBytes(Paths.get(URI.create(aIdentifier))), StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            throw new NKFException("Resource Not Found", "cannot read " + aIdentifier, e);
        }
        return as(aIdentifier, text, aClass);
    }

    public Object sourcePrimary(Class<?> aClass) throws Exception
    {
        return as(mRequest.getIdentifier(), mPrimary, aClass);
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
