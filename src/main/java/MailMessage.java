import java.util.Vector;

/**
 * One mail: its header lines, a blank line, then its body lines, all in lines.
 */
public final class MailMessage
{
    /**
     * Headers sit at 0 to headerCount - 1, the blank separator at headerCount, and body lines
     * after it.
     */
    public Vector lines = new Vector();

    public int headerCount = 0;

    // Written first in every mail record: "1" while only the headers are held, "0" otherwise.
    public String headersOnly = "0";

    // Size label shown in the folder list, such as "3 кб".
    public String size = "";

    public MailMessage()
    {
        // The blank separator. Headers are inserted before it.
        lines.addElement("");
    }

    public MailMessage(String from, String to, String subject)
    {
        this();
        addHeader("From: " + from);
        addHeader("To: " + to);
        addHeader("Subject: " + subject);
    }

    public final void addHeader(String line)
    {
        // Inserting at headerCount keeps new headers in order and ahead of the separator.
        lines.insertElementAt(line, headerCount++);
    }

    public final String getHeaderLine(int index)
    {
        return (String) lines.elementAt(index);
    }

    public final void setHeaderLine(int index, String line)
    {
        lines.setElementAt(line, index);
    }

    /**
     * The value of the first header of that name, matched without regard to case, or null.
     */
    public final String getHeader(String name)
    {
        for (int i = 0; i < headerCount; i++)
        {
            if (getHeaderName(getHeaderLine(i)).toLowerCase().equals(name.toLowerCase()))
            {
                return getHeaderValue(getHeaderLine(i));
            }
        }
        return null;
    }

    /**
     * The comma-separated addresses of a header, empty when it is absent.
     */
    public final String[] getHeaderValues(String name)
    {
        String value = getHeader(name);
        return value == null ? new String[0] : split(value, ',');
    }

    public final void addBodyLine(String line)
    {
        lines.addElement(line);
    }

    public final int getLineCount()
    {
        // Minus 1 for the separator.
        return lines.size() - headerCount - 1;
    }

    public final String getLine(int index)
    {
        // Index 0 is the first body line.
        return (String) lines.elementAt(headerCount + 1 + index);
    }

    /**
     * 1 when only the headers were read and the body is still on the server.
     */
    public final int getType()
    {
        return headersOnly.equals("1") ? 1 : 0;
    }

    public static String getHeaderName(String line)
    {
        int pos = line.indexOf(':');
        // A line without a colon is all name.
        return pos == -1 ? line.trim() : line.substring(0, pos).trim();
    }

    public static String getHeaderValue(String line)
    {
        int pos = line.indexOf(':');
        return pos == -1 ? "" : line.substring(pos + 1).trim();
    }

    /**
     * The parts between separators, each trimmed; an empty text gives no parts.
     */
    public static String[] split(String text, char separator)
    {
        Vector parts = new Vector();
        int start = 0;
        int pos;
        // A trailing separator gives an empty last part. For example, "a, b," gives "a", "b" and
        // "".
        while ((pos = text.indexOf(separator, start)) != -1)
        {
            parts.addElement(text.substring(start, pos).trim());
            start = pos + 1;
        }
        if (text.length() > 0)
        {
            parts.addElement(text.substring(start).trim());
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
