// Stand-in of the kernel host's API, not the host: what an endpoint can do with the request it serves.
package org.dorvitor.layer0.nkf;

import org.dorvitor.layer0.nkf.impl.NKFContextImpl;

public interface INKFRequestContext
{
    NKFContextImpl getKernelContext();

    NKFContextImpl getThisRequest();

    Object getParamValue(String aName);

    void setCWU(String aIdentifier);

    /** "arg:NAME", "param:NAME" or a file: identifier, as the class asked for. */
    Object source(String aIdentifier, Class<?> aClass) throws Exception;

    Object sourcePrimary(Class<?> aClass) throws Exception;

    void createResponseFrom(Object aResponse);
}
