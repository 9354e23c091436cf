/*
 * A VerifyFiles response: hands the VStream and MessageType.VerifyFiles to SkippedResponseMessage.
 */
package com.nortebex.io;

public class VerifyFilesResponseMessage extends SkippedResponseMessage
{
    public VerifyFilesResponseMessage(VStream stream)
    {
        super(stream, MessageType.VerifyFiles);
    }
}
