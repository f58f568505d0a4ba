// Stand-in of the kernel host's API, not the host: the kernel, as endpoints see it.
package org.dorvitor.container;

import java.util.Properties;

public interface IKernel
{
    Properties getConfiguration();
}
