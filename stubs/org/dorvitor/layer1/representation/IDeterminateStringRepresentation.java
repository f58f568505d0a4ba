// Stand-in of the kernel host's API, not the host: a resource's text.
package org.dorvitor.layer1.representation;

public interface IDeterminateStringRepresentation
{
    String getString();
}
