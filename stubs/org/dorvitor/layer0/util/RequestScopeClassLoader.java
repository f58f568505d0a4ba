// Stand-in of the kernel host's API, not the host: loads classes from a request's scope.
package org.dorvitor.layer0.util;

import org.dorvitor.urii.ISpace;

public class RequestScopeClassLoader extends ClassLoader
{
    public RequestScopeClassLoader(ISpace aScope)
    {
        super(aScope.getClassLoader());
    }
}
