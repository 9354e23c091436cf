/*
 * Writes a load-balance request as two 4-byte integers, a length and a fixed request code; the
 * reply is parsed by LoadBalanceResponseMessage.
 */
package com.nortebex.io;

import java.io.IOException;

// Asks the server for the node this connection should go to
public class LoadBalanceRequestMessage extends RequestMessage
{
    public void send(VStream stream) throws IOException
    {
        // 8 is the total size of the two integers.
        stream.SendInteger(8, 4);
        stream.SendInteger(80936960, 4);
    }

    public MessageType getType()
    {
        return MessageType.LoadBalanceRequest;
    }
}
