// Stand-in of the kernel host's API, not the host: a plain host that commissions endpoints, delivers
// requests to them and hands text to the registered transreptors.
package org.dorvitor.container;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dorvitor.layer0.boot.BootUtils;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFContextImpl;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.dorvitor.urii.ISpace;

public class Kernel implements IKernel, ISpace
{
    private final Properties mConfiguration = new Properties();
    private final List<StandardTransreptorImpl> mTransreptors = new ArrayList<>();

    public Kernel(File aInstallDirectory)
    {
        mConfiguration.setProperty(BootUtils.INSTALL_PATH, aInstallDirectory.getPath());
    }

    public Properties getConfiguration()
    {
        return mConfiguration;
    }

    public ClassLoader getClassLoader()
    {
        return getClass().getClassLoader();
    }

    public void register(StandardTransreptorImpl aTransreptor)
    {
        mTransreptors.add(aTransreptor);
    }

    public <T extends StandardAccessorImpl> T commission(T aEndpoint, Map<String, String> aParameters) throws Exception
    {
        aEndpoint.setParameters(aParameters);
        aEndpoint.onCommissionEndpoint(this, this);
        return aEndpoint;
    }

    /** Delivers a request to the endpoint and gives back what it responded. */
    public Object request(StandardAccessorImpl aEndpoint, String aIdentifier, int aVerb, Map<String, String> aArguments) throws Exception
    {
        if (aVerb != Utils.META && (aEndpoint.getSupportedVerbs() & aVerb) == 0)
        {
            throw new NKFException("Verb Not Supported", aEndpoint.getClass().getSimpleName() + " does not support " + Utils.verbNames(aVerb), null);
        }
        NKFContextImpl context = new NKFContextImpl(this, aIdentifier, aVerb, aArguments, aEndpoint.getParameters(), null);
        aEndpoint.onRequest(context);
        return context.getResponse();
    }

    /** Hands the value to the transreptor that declared the class, in a request for the resource's identifier. */
    public Object transrept(String aIdentifier, Object aPrimary, Class<?> aClass) throws Exception
    {
        for (StandardTransreptorImpl transreptor : mTransreptors)
        {
            if (aClass.isAssignableFrom(transreptor.getToRepresentation()))
            {
                NKFContextImpl context = new NKFContextImpl(this, aIdentifier, Utils.SOURCE, Collections.emptyMap(), Collections.emptyMap(), aPrimary);
                transreptor.onTransrept(context);
                return context.getResponse();
            }
        }
        throw new NKFException("No Transreptor", "nothing transrepts to " + aClass.getName(), null);
    }
}
