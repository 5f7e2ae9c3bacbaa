/*
 * Opens a stream connection to a mail server and exchanges text lines with it, one byte per char.
 * connect must run before any line is written or read; close clears the streams, so later
 * writeLine and readLine calls throw IOException until the next connect. Reads go through a
 * 1024-byte buffer that keeps bytes left over after one line for the next readLine. bytesRead and
 * bytesWritten count the traffic in each direction across every connection this object has made.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * A mail client's connection to one server: lines out and in, one byte per char, with the
 * traffic counted.
 */
public final class MailConnection
{
    /**
     * Set only at the end of connect, after both streams are open, so a failed open leaves it
     * false.
     */
    public boolean enabled = false;

    public int bytesRead = 0;

    public int bytesWritten = 0;

    private StreamConnection connection;

    private InputStream in;

    private OutputStream out;

    private byte[] buffer = new byte[1024];

    /**
     * Unread bytes lie in buffer from bufferPos up to bufferLength; equal values mean the buffer
     * is empty.
     */
    private int bufferPos = 0;

    private int bufferLength = 0;

    public final void connect(String host, int port, boolean ssl) throws IOException
    {
        connection = (StreamConnection) Connector.open((ssl ? "ssl://" : "socket://") + host + ":" + port);
        in = connection.openInputStream();
        out = connection.openOutputStream();
        // Drops bytes left from an earlier connection so they are not read as the new server's
        // lines.
        bufferPos = bufferLength = 0;
        enabled = true;
    }

    public final void close()
    {
        enabled = false;
        try
        {
            if (in != null) in.close();
            if (out != null) out.close();
            if (connection != null) connection.close();
        }
        catch (IOException e) { }
        in = null;
        out = null;
        connection = null;
    }

    public final void writeLine(String line) throws IOException
    {
        if (out == null)
        {
            throw new IOException("connection closed");
        }
        byte[] bytes = new byte[line.length() + 2];
        for (int i = 0; i < line.length(); i++)
        {
            // The cast keeps only the low 8 bits, so a char above 0xFF does not go out unchanged.
            bytes[i] = (byte) line.charAt(i);
        }
        bytes[line.length()] = '\r';
        bytes[line.length() + 1] = '\n';
        out.write(bytes);
        out.flush();
        bytesWritten += bytes.length;
    }

    /**
     * The next line without its line end; an IOException once the server or close() has ended
     * the connection.
     */
    public final String readLine() throws IOException
    {
        if (in == null)
        {
            throw new IOException("connection closed");
        }
        StringBuffer line = new StringBuffer();
        while (true)
        {
            if (bufferPos == bufferLength)
            {
                bufferLength = in.read(buffer);
                bufferPos = 0;
                // read gives -1 at the end of the stream, which ends the read with an IOException.
                if (bufferLength <= 0)
                {
                    bufferLength = 0;
                    throw new IOException("connection closed");
                }
                bytesRead += bufferLength;
            }
            // The mask turns bytes 0x80 to 0xFF into chars 128 to 255 rather than negative values.
            char c = (char) (buffer[bufferPos++] & 0xFF);
            if (c == '\n')
            {
                return line.toString();
            }
            // CR is dropped wherever it appears, so lines ending in LF and in CRLF read the same.
            if (c != '\r')
            {
                line.append(c);
            }
        }
    }
}
