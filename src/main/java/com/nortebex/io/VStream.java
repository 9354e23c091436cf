/*
 * Owns the socket to the server and gives the message classes their primitives: single bytes,
 * big-endian 2- and 4-byte integers, raw byte runs and NUL-terminated UTF-8 strings. Reads and
 * writes go through 8192-byte buffers, so output reaches the server only on flush or when the
 * buffer fills. The socket can be replaced mid-session, after which every call uses the new one.
 */
package com.nortebex.io;

import com.nortebex.core.VConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

// Buffered socket to the server with the protocol's primitives: big-endian integers, NUL-terminated UTF-8 strings
public class VStream
{
    private Socket m_socket;
    private DataInputStream m_in;
    private DataOutputStream m_out;

    public VStream(VConnection conn) throws IOException
    {
        // Connects during construction, so an unreachable host or port throws from the
        // constructor.
        changeSocket(new Socket(conn.getHost(), conn.getPort()));
    }

    public Socket getSocket()
    {
        return m_socket;
    }

    // Replaces the socket and its streams (e.g. by a TLS socket layered on the current one)
    public void changeSocket(Socket socket) throws IOException
    {
        m_socket = socket;
        m_socket.setTcpNoDelay(true);
        // New buffers are made for the new socket, so any bytes still buffered on the old streams,
        // whether read ahead or not yet flushed, are lost. Replace the socket only when both
        // buffers are empty.
        m_in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 8192));
        m_out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 8192));
    }

    public int ReceiveChar() throws IOException
    {
        // Returns a value from 0 to 255; the end of the stream throws instead of returning -1.
        int c = m_in.read();
        if (c < 0)
        {
            throw new EOFException();
        }
        return c;
    }

    // Reads a big-endian integer of 2 (sign-extended) or 4 bytes
    public int ReceiveIntegerR(int size) throws IOException
    {
        // Any size other than 2 reads four bytes. A 2-byte value of 0xFFFF reads as -1.
        return size == 2 ? m_in.readShort() : m_in.readInt();
    }

    public byte[] Receive(int len) throws IOException
    {
        byte[] bytes = new byte[len];
        m_in.readFully(bytes);
        return bytes;
    }

    public String ReceiveString() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Bytes are collected first and decoded once, so a multi-byte UTF-8 character is never
        // split. An end of stream before the NUL throws EOFException.
        for (int c = ReceiveChar(); c != 0; c = ReceiveChar())
        {
            bytes.write(c);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    public void Skip(int len) throws IOException
    {
        // Throws EOFException when the stream ends before len bytes have been skipped.
        m_in.skipNBytes(len);
    }

    public void SendChar(int c) throws IOException
    {
        // Only the low 8 bits of c are written.
        m_out.write(c);
    }

    // Writes a big-endian integer of 2 or 4 bytes
    public void SendInteger(int value, int size) throws IOException
    {
        if (size == 2)
        {
            // Only the low 16 bits of value are written.
            m_out.writeShort(value);
        }
        else
        {
            m_out.writeInt(value);
        }
    }

    public void Send(byte[] bytes) throws IOException
    {
        m_out.write(bytes);
    }

    public void SendString(String s) throws IOException
    {
        // Unlike cstring, a null s throws NullPointerException.
        Send(s.getBytes(StandardCharsets.UTF_8));
        SendChar(0);
    }

    public void flush() throws IOException
    {
        m_out.flush();
    }

    public void close() throws IOException
    {
        // Closing the socket also closes both of its streams, and output not yet flushed is not
        // sent.
        m_socket.close();
    }
}
