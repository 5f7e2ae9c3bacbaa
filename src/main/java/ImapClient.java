/*
 * Speaks IMAP over the line-based connection held in state. connect logs in and selects INBOX, and
 * each later call sends one tagged command through sendCommand, which reads untagged lines until
 * the tagged completion. From untagged lines naming the command, sendCommand returns the text in
 * the first parentheses. When a MailMessage is passed and the line announces a literal, it instead
 * reads that literal into the message via readMessage. Indexes given by callers are zero-based and
 * are sent as sequence numbers index + 1.
 */
import java.io.IOException;

public final class ImapClient extends StatefulBase
{
    /**
     * Numbers tags A0, A1 and so on; connect does not reset it, so tags keep increasing across
     * sessions.
     */
    private int tagCounter = 0;
    
    public ImapClient()
    {
        this(null);
    }

    public ImapClient(MailConnection store)
    {
        super(store);
    }
    
    /**
     * A session already open is closed first, and port 0 means the standard IMAP port 143. If
     * LOGIN or SELECT is refused, the connection is closed and the MailException passed on.
     */
    public final void connect(String host, int port, String username, 
      String password, boolean ssl) throws IOException, MailException
    {
        if (isEnabled())
        {
            disconnect();
        }

        if (port == 0)
        {
            port = 143;
        }
        
        state.connect(host, port, ssl);
        
        try 
        {
            sendCommand("LOGIN", (new StringBuffer(String.valueOf(
              quote(username)))).append(" ").append(quote(password)).toString(), null);
              sendCommand("SELECT", "INBOX", null);
        } 
        catch (MailException ex)
        {
            state.close();
            throw ex;
        }
    }
    
    /**
     * An IMAP quoted string: the text in double quotes, with its backslashes and quotes escaped.
     */
    private static String quote(String text)
    {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled: the input a"b\c becomes "a\"b\\c".
        return (new StringBuffer("\"")).append(StringUtils.replace(StringUtils.replace(text, "\\", "\\\\"),
          "\"", "\\\"")).append("\"").toString();
    }

    public final void disconnect() throws IOException, MailException
    {
        if (isEnabled())
        {
            // CLOSE removes the messages flagged deleted before LOGOUT ends the session; state is
            // closed even when no session was enabled.
            sendCommand("CLOSE", null, null);
            sendCommand("LOGOUT", null, null);
        }
        
        state.close();
    }

    private String sendCommand(String command, String arguments, MailMessage message) throws IOException, MailException
    {
        // Each command gets a fresh tag such as "A3 " with its trailing space, so a completion
        // line "A3 OK" matches and "A30 OK" does not.
        String tag = (new StringBuffer("A")).append(tagCounter++).append(" ").toString();
        String result = null;
        state.writeLine((new StringBuffer(String.valueOf(
          tag))).append(command).append(arguments == null ? "" : (new StringBuffer(" ")).append(arguments).toString()).toString());
          String line;
          // Lines are parsed only when they contain the command between spaces: "* STATUS INBOX
          // (MESSAGES 12)" yields "MESSAGES 12" for STATUS. When several lines match, the last
          // one's text is kept.
          for (line = state.readLine(); !line.startsWith(tag); line = state.readLine())
          {
            if (line.indexOf((new StringBuffer(" ")).append(command).append(" ").toString()) != -1)
            {
                int start = line.indexOf('(');
                int end = line.indexOf(')', start + 1);
                // A line ending in {size} announces a literal, whatever comes before it (such as
                // FLAGS). It is consumed only when a message is supplied to receive it.
                if (start != -1)
                {
                    if (message != null && line.endsWith("}"))
                    {
                        // literal announced as {size}
                        start = line.lastIndexOf('{');
                        end = line.indexOf('}', start);
                        // Example: "* 1 FETCH (RFC822 {2048}" reads a 2048-byte literal into
                        // message.
                        int i = Integer.parseInt(line.substring(start + 1, end));
                        readMessage(message, i);
                    }
                    else if (end > start)
                    {
                        result = line.substring(start + 1, end);
                    }
                }
            }
        }

        // The completion text after the tag. BAD or NO throws it as the message; anything else
        // returns the collected result, which stays null when no line matched.
        String response = line.substring(tag.length());
        
        if (response.startsWith("BAD ") || response.startsWith("NO "))
        {
          throw new MailException(response);
        }

        return result;
    }

    public final int getCount()
          throws IOException, MailException
    {
        // "MESSAGES 12" gives 12, the number after the first space.
        String response = sendCommand("STATUS", "INBOX (MESSAGES)", null);
        int index = response.indexOf(' ') + 1;
        return Integer.parseInt(response.substring(index));
    }
    
    /**
     * Reads headers up to the first empty line, then body lines until the count reaches
     * expectedSize. Every line counts as its length plus 2 for its line break, blank separator
     * included: with a 100-byte literal and three 20-character headers, 68 is counted before the
     * body.
     */
    private void readMessage(MailMessage message, int expectedSize) throws IOException, MailException
    {

        // size is set from the announced literal length through StringUtils.formatKb plus a unit
        // suffix, before any of the literal is read.
        message.size = (new StringBuffer(String.valueOf(
          StringUtils.formatKb(expectedSize)))).append(" \u043A\u0431").toString();

        int bytesRead = 0;
        int count = 0;
        String line = state.readLine();
        bytesRead += line.length() + 2;

        while (!line.equals(""))
        {
            // lines starting with whitespace continue the previous header
            if (line.startsWith(" ") || line.startsWith("\t"))
            {
                // The continuation is joined to the last header added, with a CRLF between,
                // keeping the folded form.
                message.setHeaderLine(count - 1, (new StringBuffer(String.valueOf(
                  message.getHeaderLine(count - 1)))).append("\r\n").append(
                  line).toString());
            } 
            else
            {
                message.addHeader(line);
                count++;
            }

            line = state.readLine();
            bytesRead += line.length() + 2;
        }

        while (bytesRead < expectedSize)
        {
            line = state.readLine();
            bytesRead += line.length() + 2;
            message.addBodyLine(line);
        }
    }

    public final MailMessage fetchMessage(int index)
        throws IOException, MailException
    {
        MailMessage message = new MailMessage();

        
        // RFC822 asks for the whole message, which arrives as one literal and is read into
        // message.
        sendCommand("FETCH", (new StringBuffer(String.valueOf(
          index + 1))).append(" (RFC822)").toString(), message);

        
        return message;
    }
    
    public final MailMessage fetchHeader(int index)
        throws IOException, MailException
    {
        MailMessage message = new MailMessage();

        sendCommand("FETCH", (new StringBuffer(String.valueOf(
          index + 1))).append(" (RFC822.HEADER)").toString(), message);
        // Only the headers are held: the body is fetched when the mail is opened.
        message.headersOnly = "1";
        return message;
    }
    
    public final void deleteMessage(int index) throws IOException, MailException
    {

        // Only sets the deleted flag. The CLOSE sent in disconnect removes flagged messages.
        sendCommand("STORE", (new StringBuffer(String.valueOf(
          index + 1))).append(" +FLAGS.SILENT (\\DELETED)").toString(), null);

    }
    
    public final String getUid(int index)
        throws IOException, MailException
    {
        String response = sendCommand("FETCH", (new StringBuffer(String.valueOf(
          index + 1))).append(" (UID)").toString(), null);
        
        // The response text "UID 42" yields "42", the part after the first space.
        int start = response.indexOf(' ') + 1;
        
        return response.substring(start);
    }
}
