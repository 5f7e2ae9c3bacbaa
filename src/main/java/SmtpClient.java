import java.io.IOException;

/**
 * SMTP over the connection held in state: sends one composed mail to all its recipients.
 */
public final class SmtpClient extends StatefulBase
{
    public SmtpClient(MailConnection store)
    {
        super(store);
    }

    public final void connect(String host, int port, String username,
      String password, boolean ssl) throws IOException, MailException
    {
        if (isEnabled())
        {
            // Connecting again first sends QUIT on the old session and closes it.
            disconnect();
        }

        // Port 0 means the default SMTP port, 25.
        if (port == 0)
        {
            port = 25;
        }

        state.connect(host, port, ssl);

        try
        {
            // The server greeting must be a 2xx reply.
            readAnswer("2");
            state.writeLine("EHLO localhost");
            try
            {
                readAnswer("2");
            }
            catch (MailException e)
            {
                // A server that rejects EHLO is greeted with HELO instead. If that is rejected
                // too, the connect ends.
                sendCommand("HELO localhost", "2");
            }
            // AUTH PLAIN: the user name and password, each after a zero byte, in base64
            if (username != null && username.length() > 0)
            {
                // Credentials are sent only when a user name is given. The bytes are those of the
                // platform's default encoding.
                sendCommand("AUTH PLAIN " + MimeCodec.encodeBase64(("\0" + username + "\0" + password).getBytes()), "2");
            }
        }
        catch (MailException ex)
        {
            // A rejected step closes the connection before the error goes on.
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
                sendCommand("QUIT", "2");
            }
        }
        finally
        {
            state.close();
        }
    }

    /**
     * Reads an answer, its continuation lines included; one that does not start with code raises
     * MailException with the server's text.
     */
    private String readAnswer(String code) throws IOException, MailException
    {
        String line = state.readLine();
        // Continuation lines have a dash after the three-digit code, as in "250-SIZE". Only the
        // final line, such as "250 OK", is checked and returned.
        while (line.length() > 3 && line.charAt(3) == '-')
        {
            line = state.readLine();
        }
        // code is a prefix, so "2" accepts any 2xx reply.
        if (!line.startsWith(code))
        {
            throw new MailException(line);
        }
        return line;
    }

    private String sendCommand(String command, String code) throws IOException, MailException
    {
        state.writeLine(command);
        return readAnswer(code);
    }

    /**
     * The part inside <> where there is one.
     */
    private static String address(String text)
    {
        if (text == null)
        {
            return "";
        }
        int start = text.indexOf('<');
        int end = text.indexOf('>', start + 1);
        // "Ann <ann@host>" gives "ann@host". Text without both brackets is returned trimmed, and
        // null gives an empty string.
        return start != -1 && end != -1 ? text.substring(start + 1, end) : text.trim();
    }

    public final void send(MailMessage message) throws IOException, MailException
    {
        MailEnvelope envelope = new MailEnvelope(message, true);
        sendCommand("MAIL FROM:<" + address(envelope.from) + ">", "2");
        for (int i = 0; i < envelope.getRecipientCount(); i++)
        {
            sendCommand("RCPT TO:<" + address(envelope.getRecipient(i)) + ">", "2");
        }
        // DATA must be answered with a 3xx reply before the content is written.
        sendCommand("DATA", "3");
        for (int i = 0; i < message.headerCount; i++)
        {
            state.writeLine(message.getHeaderLine(i));
        }
        // The empty line separates the headers from the body.
        state.writeLine("");
        for (int i = 0; i < message.getLineCount(); i++)
        {
            String line = message.getLine(i);
            // composed lines already end in CRLF, which writeLine adds once
            if (line.endsWith("\r\n"))
            {
                line = line.substring(0, line.length() - 2);
            }
            // A body line starting with a dot gets a second one, so a line holding only "." does
            // not end the data early.
            state.writeLine(line.startsWith(".") ? "." + line : line);
        }
        // The lone dot ends the data, and the server must accept the mail with a 2xx reply.
        sendCommand(".", "2");
    }
}
