/*
 * Keeps the salt that the server sends with an MD5 password request.
 */
package com.nortebex.io;

import java.io.IOException;

// Asks for an MD5 hashed password with this salt
public class AuthMD5ResponseMessage extends ResponseMessage
{
    private byte[] m_salt;

    public AuthMD5ResponseMessage(VStream stream)
    {
        super(stream);
    }

    public void buildMessage(int length) throws IOException
    {
        // The first four bytes are the salt; the rest of the body is skipped so that the next read
        // starts at the next message.
        m_salt = m_stream.Receive(4);
        m_stream.Skip(length - 4);
    }

    public MessageType getType()
    {
        return MessageType.AuthMD5;
    }

    public byte[] getSalt()
    {
        return m_salt;
    }
}
