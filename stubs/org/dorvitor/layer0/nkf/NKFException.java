// Stand-in of the kernel host's API, not the host: the host's checked exception.
package org.dorvitor.layer0.nkf;

public class NKFException extends Exception
{
    private final String mId;

    public NKFException(String aId, String aMessage, Throwable aCause)
    {
        super(aMessage, aCause);
        mId = aId;
    }

    public String getId()
    {
        return mId;
    }

    @Override
    public String toString()
    {
        return mId + ": " + getMessage();
    }
}
