/*
 * A WriteFile response: passes the VStream and MessageType.WriteFile to the SkippedResponseMessage
 * constructor and adds no behaviour of its own.
 */
package com.nortebex.io;

import com.nortebex.dsi.core.impl.DSILogger;

public class WriteFileResponseMessage extends SkippedResponseMessage
{
    public WriteFileResponseMessage(VStream stream, DSILogger log)
    {
        super(stream, MessageType.WriteFile);
    }
}
