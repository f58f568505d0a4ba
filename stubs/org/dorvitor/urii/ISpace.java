// Stand-in of the kernel host's API, not the host: the space that endpoints live and requests run in.
package org.dorvitor.urii;

public interface ISpace
{
    ClassLoader getClassLoader();
}
