/*
 * Runs a POP3 session over the MailConnection in state. connect reads the greeting and logs in
 * with USER and PASS; every command then goes through sendCommand, which writes one line and
 * requires a reply starting with "+OK", turning any other reply into a MailException with the
 * server's text. Public indexes count from 0 while POP3 numbers messages from 1, so each one is
 * increased by one before it is sent. The multi-line replies to TOP and RETR are read by
 * readMessage into a MailMessage up to the line ".". disconnect sends QUIT and closes the
 * connection even when QUIT fails.
 */
import java.io.IOException;

/**
 * POP3 over the connection held in state. Message indexes are 0-based, as in ImapClient.
 */
public final class Pop3Client extends StatefulBase
{
    public Pop3Client(MailConnection store)
    {
        super(store);
    }

    public final void connect(String host, int port, String username,
      String password, boolean ssl) throws IOException, MailException
    {
        // A new connect first ends any session that is still open.
        if (isEnabled())
        {
            disconnect();
        }

        // Port 0 means the default POP3 port, 110.
        if (port == 0)
        {
            port = 110;
        }

        state.connect(host, port, ssl);

        try
        {
            // The greeting must begin with "+OK" as well, or the login is not tried.
            check(state.readLine());
            sendCommand("USER " + username);
            sendCommand("PASS " + password);
        }
        catch (MailException ex)
        {
            // A rejected greeting or login closes the connection before the error is passed on.
            state.close();
            throw ex;
        }
    }

    public final void disconnect() throws IOException, MailException
    {
        try
        {
            if (isEnabled())
            {
                sendCommand("QUIT");
            }
        }
        finally
        {
            // Runs even when QUIT fails, so the connection is always closed here.
            state.close();
        }
    }

    private String check(String response) throws MailException
    {
        if (!response.startsWith("+OK"))
        {
            throw new MailException(response);
        }
        // "+OK 2 320" leaves "2 320".
        return response.substring(3).trim();
    }

    private String sendCommand(String command) throws IOException, MailException
    {
        state.writeLine(command);
        return check(state.readLine());
    }

    /**
     * STAT's "count size".
     */
    private String[] stat() throws IOException, MailException
    {
        // From "2 320", the message count is at index 0 and the total size in bytes at index 1.
        return MailMessage.split(sendCommand("STAT"), ' ');
    }

    public final int getCount() throws IOException, MailException
    {
        return Integer.parseInt(stat()[0]);
    }

    /**
     * POP3 has no mailbox clock: the count and total size from STAT stand for it, 0 when empty.
     */
    public final long getTimestamp() throws IOException, MailException
    {
        String[] counts = stat();
        // Count 2 and size 320 give (2 << 32) + 320 = 8589934912, a value that changes when either
        // number changes.
        return (Long.parseLong(counts[0]) << 32) + Long.parseLong(counts[1]);
    }

    public final String getUid(int index) throws IOException, MailException
    {
        // "+OK 1 000000016b1d7287" yields the last word.
        String response = sendCommand("UIDL " + (index + 1));
        return response.substring(response.lastIndexOf(' ') + 1);
    }

    /**
     * The headers and the first lines of the body (TOP); the message is marked as not held whole.
     */
    public final MailMessage fetchHeader(int index, int lines) throws IOException, MailException
    {
        // The "+OK" line is checked here; the headers and body lines follow and are read by
        // readMessage.
        sendCommand("TOP " + (index + 1) + " " + lines);
        MailMessage message = readMessage();
        message.headersOnly = "1";
        return message;
    }

    public final MailMessage fetchMessage(int index) throws IOException, MailException
    {
        sendCommand("RETR " + (index + 1));
        return readMessage();
    }

    public final void deleteMessage(int index) throws IOException, MailException
    {
        sendCommand("DELE " + (index + 1));
    }

    /**
     * Reads a multi-line answer up to "." into headers, folded lines joined, then body lines.
     */
    private MailMessage readMessage() throws IOException
    {
        MailMessage message = new MailMessage();
        int bytesRead = 0;
        boolean inHeaders = true;
        String line;
        // The terminator is checked before unstuffing, so a body line "." sent as ".." does not
        // end the read.
        while (!(line = state.readLine()).equals("."))
        {
            // The size counts each line together with the CRLF that readLine removed.
            bytesRead += line.length() + 2;
            if (line.startsWith(".."))
            {
                // The server doubles a leading dot; one of them is removed here.
                line = line.substring(1);
            }
            if (!inHeaders)
            {
                message.addBodyLine(line);
            }
            else if (line.equals(""))
            {
                // Only the first empty line ends the headers; later empty lines belong to the
                // body.
                inHeaders = false;
            }
            else if ((line.startsWith(" ") || line.startsWith("\t")) && message.headerCount > 0)
            {
                message.setHeaderLine(message.headerCount - 1,
                    message.getHeaderLine(message.headerCount - 1) + "\r\n" + line);
            }
            else
            {
                message.addHeader(line);
            }
        }
        // The size label is the number formatted by formatKb, followed by " кб".
        message.size = StringUtils.formatKb(bytesRead) + " \u043A\u0431";
        return message;
    }
}
