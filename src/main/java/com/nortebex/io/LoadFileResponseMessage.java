/*
 * A LoadFile response: hands the VStream and MessageType.LoadFile to SkippedResponseMessage.
 */
package com.nortebex.io;

public class LoadFileResponseMessage extends SkippedResponseMessage
{
    public LoadFileResponseMessage(VStream stream)
    {
        super(stream, MessageType.LoadFile);
    }
}
