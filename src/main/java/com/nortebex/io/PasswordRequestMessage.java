/*
 * Builds the password message in one of three body forms, one per constructor, and sends it with
 * type 'p'. The body is fixed at construction, so send only frames it and writes it.
 */
package com.nortebex.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

// Answers an authentication request: cleartext password, MD5 hash or GSS token
public class PasswordRequestMessage extends RequestMessage
{
    private final byte[] m_body;

    public PasswordRequestMessage(String password)
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The cleartext form is the UTF-8 password followed by a NUL, and a null password sends
        // just the NUL.
        cstring(body, password);
        m_body = body.toByteArray();
    }

    // "md5" + hex(md5(hex(md5(password + user)) + salt))
    public PasswordRequestMessage(String user, String password, byte[] salt)
    {
        try
        {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            HexFormat hex = HexFormat.of();
            md5.update((password == null ? "" : password).getBytes(StandardCharsets.UTF_8));
            md5.update((user == null ? "" : user).getBytes(StandardCharsets.UTF_8));
            // The first digest() returns the inner hash and resets the digest, so the outer hash
            // starts empty. The result is always 35 characters ("md5" plus 32 hex digits), so the
            // body is 36 bytes with its NUL.
            md5.update(hex.formatHex(md5.digest()).getBytes(StandardCharsets.US_ASCII));
            md5.update(salt);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            cstring(body, "md5" + hex.formatHex(md5.digest()));
            m_body = body.toByteArray();
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform is required to provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public PasswordRequestMessage(byte[] gssToken)
    {
        // The token is sent as given, with no NUL, and the array is kept by reference, so later
        // changes to it change what is sent.
        m_body = gssToken;
    }

    public void send(VStream stream) throws IOException
    {
        sendTyped(stream, 'p', m_body);
    }

    public MessageType getType()
    {
        return MessageType.Password;
    }
}
