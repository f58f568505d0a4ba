// Stand-in of the kernel host's API, not the host: where the host is installed.
package org.dorvitor.layer0.boot;

import java.io.File;
import java.util.Properties;

public class BootUtils
{
    public static final String INSTALL_PATH = "install.path";

    /** The install directory as a file: URI string ending in "/". */
    public static String getInstallPath(Properties aConfiguration)
    {
        String uri = new File(aConfiguration.getProperty(INSTALL_PATH)).getAbsoluteFile().toURI().toString();
        return uri.endsWith("/") ? uri : uri + "/";
    }
}
