/*
 * Converts between the text mail carries on the wire and Java strings. Header values go through
 * the one-argument decodeText, which finds RFC 2047 encoded words; body lines go through the
 * three-argument decodeText, which undoes quoted-printable or base64. Both end in toText, which
 * reads the bytes in the named charset or, failing that, as one char per byte. encodeText goes the
 * other way from UTF-8 bytes, using encodeBase64 for headers and the HEX digits for
 * quoted-printable. Raw strings passed in or out hold one byte per char, as MailConnection reads
 * and writes them.
 */
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Mail text encodings: RFC 2047 encoded words, quoted-printable and base64, and charsets.
 */
public final class MimeCodec
{
    private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private static final String HEX = "0123456789ABCDEF";

    /**
     * A header value with its encoded words decoded; an absent header gives "".
     */
    public static String decodeText(String text)
    {
        if (text == null)
        {
            return "";
        }
        StringBuffer result = new StringBuffer();
        int pos = 0;
        int start;
        boolean afterWord = false;
        // Each pass takes one word "=?charset?encoding?text?=": "=?UTF-8?Q?caf=C3=A9?= x" gives
        // bytes 63 61 66 C3 A9, read as UTF-8 to "café", and the " x" after the last word is
        // appended below. A word without its closing "?=" ends the loop, and the rest is kept as
        // it stands.
        while ((start = text.indexOf("=?", pos)) != -1)
        {
            int charsetEnd = text.indexOf('?', start + 2);
            int textStart = charsetEnd == -1 ? -1 : text.indexOf('?', charsetEnd + 1);
            int end = textStart == -1 ? -1 : text.indexOf("?=", textStart + 1);
            if (end == -1)
            {
                break;
            }
            String between = text.substring(pos, start);
            // white space between two encoded words is dropped
            if (!afterWord || between.trim().length() > 0)
            {
                result.append(between);
            }
            String charset = text.substring(start + 2, charsetEnd);
            String encoding = text.substring(charsetEnd + 1, textStart).toUpperCase();
            String word = text.substring(textStart + 1, end);
            // Any encoding other than B is decoded as Q, where an underscore stands for a space.
            byte[] bytes = encoding.equals("B") ? decodeBase64(word)
                : decodeQuotedPrintable(word.replace('_', ' '));
            result.append(toText(bytes, charset));
            pos = end + 2;
            afterWord = true;
        }
        return result.append(text.substring(pos)).toString();
    }

    /**
     * One body line: the transfer encoding undone, then its bytes read in the charset.
     */
    public static String decodeText(String line, String charset, String encoding)
    {
        byte[] bytes;
        // A null or unknown encoding, such as 7bit or 8bit, leaves the line's bytes as they are.
        String name = encoding == null ? "" : encoding.toLowerCase();
        if (name.equals("quoted-printable"))
        {
            bytes = decodeQuotedPrintable(line);
        }
        else if (name.equals("base64"))
        {
            bytes = decodeBase64(line);
        }
        else
        {
            bytes = toBytes(line);
        }
        return toText(bytes, charset);
    }

    /**
     * For the subject (true) an encoded word in UTF-8 where the text is not plain ASCII; for the
     * body (false) quoted-printable of the UTF-8 bytes, in lines of at most 65 characters that
     * end in a soft break where a line was cut.
     */
    public static String encodeText(String text, boolean header)
    {
        byte[] bytes = toUtf8(text);
        if (header)
        {
            // The UTF-8 length equals the char count only when every char is below 0x80, so ASCII
            // subjects go out unencoded.
            if (bytes.length == text.length())
            {
                return text;
            }
            return "=?UTF-8?B?" + encodeBase64(bytes) + "?=";
        }
        StringBuffer result = new StringBuffer();
        int lineLength = 0;
        for (int i = 0; i < bytes.length; i++)
        {
            int b = bytes[i] & 0xFF;
            // Line ends are written as CRLF and restart the length count, so a soft break only
            // comes within a line.
            if (b == '\r')
            {
                continue;
            }
            if (b == '\n')
            {
                result.append("\r\n");
                lineLength = 0;
                continue;
            }
            // a character is kept whole: its lead byte and the continuation bytes that follow
            int count = 1;
            // UTF-8 continuation bytes have the form 10xxxxxx; "é" is C3 A9, giving the token
            // "=C3=A9", which is never split by a soft break.
            while (i + count < bytes.length && (bytes[i + count] & 0xC0) == 0x80)
            {
                count++;
            }
            StringBuffer token = new StringBuffer();
            for (int j = i; j < i + count; j++)
            {
                int c = bytes[j] & 0xFF;
                boolean lineEnd = j + 1 == bytes.length || bytes[j + 1] == '\r' || bytes[j + 1] == '\n';
                // Printable ASCII other than "=" is written as is; a space is too unless it ends
                // the text or a line, where it becomes "=20"; every other byte becomes "=" and two
                // hex digits.
                if (c > 32 && c < 127 && c != '=' || c == ' ' && !lineEnd)
                {
                    token.append((char) c);
                }
                else
                {
                    token.append('=').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
                }
            }
            // A line holds at most 64 encoded characters, so with the "=" of the soft break it
            // never passes 65.
            if (lineLength + token.length() > 64)
            {
                result.append("=\r\n");
                lineLength = 0;
            }
            result.append(token.toString());
            lineLength += token.length();
            // Skips the continuation bytes already written in the token.
            i += count - 1;
        }
        return result.toString();
    }

    private static byte[] toBytes(String text)
    {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; i++)
        {
            // Only the low byte of each char is kept, matching how MailConnection sends and
            // receives.
            bytes[i] = (byte) text.charAt(i);
        }
        return bytes;
    }

    private static byte[] toUtf8(String text)
    {
        try
        {
            return text.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return toBytes(text);
        }
    }

    private static String toText(byte[] bytes, String charset)
    {
        // With no charset, or one the platform does not support, each byte becomes the char of the
        // same value.
        if (charset != null && charset.length() > 0)
        {
            try
            {
                return new String(bytes, charset);
            }
            catch (UnsupportedEncodingException e) { }
        }
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < bytes.length; i++)
        {
            text.append((char) (bytes[i] & 0xFF));
        }
        return text.toString();
    }

    private static byte[] decodeQuotedPrintable(String text)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String line = text;
        // trailing white space is dropped; a trailing "=" is a soft line break
        int end = line.length();
        // Every trailing char up to and including the space is dropped, control chars included.
        while (end > 0 && line.charAt(end - 1) <= ' ')
        {
            end--;
        }
        for (int i = 0; i < end; i++)
        {
            char c = line.charAt(i);
            // Lower-case hex digits are accepted as well: "=c3" and "=C3" both give byte C3.
            if (c == '=' && i + 2 < end && HEX.indexOf(Character.toUpperCase(line.charAt(i + 1))) != -1
                && HEX.indexOf(Character.toUpperCase(line.charAt(i + 2))) != -1)
            {
                out.write(Integer.parseInt(line.substring(i + 1, i + 3), 16));
                i += 2;
            }
            else if (c != '=' || i + 1 < end)
            {
                out.write(c);
            }
        }
        return out.toByteArray();
    }

    public static String encodeBase64(byte[] bytes)
    {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < bytes.length; i += 3)
        {
            // Three bytes fill 24 bits, read as four 6-bit indexes: "Ma" is 4D 61, n = 0x4D6100,
            // giving "TWE" and one "=" for the missing third byte.
            int n = (bytes[i] & 0xFF) << 16;
            if (i + 1 < bytes.length) n |= (bytes[i + 1] & 0xFF) << 8;
            if (i + 2 < bytes.length) n |= bytes[i + 2] & 0xFF;
            result.append(BASE64.charAt(n >> 18 & 63)).append(BASE64.charAt(n >> 12 & 63));
            result.append(i + 1 < bytes.length ? BASE64.charAt(n >> 6 & 63) : '=');
            result.append(i + 2 < bytes.length ? BASE64.charAt(n & 63) : '=');
        }
        return result.toString();
    }

    private static byte[] decodeBase64(String text)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bits = 0;
        int count = 0;
        for (int i = 0; i < text.length(); i++)
        {
            // Characters outside the alphabet, such as "=" padding, spaces and line ends, are
            // skipped.
            int value = BASE64.indexOf(text.charAt(i));
            if (value == -1)
            {
                continue;
            }
            bits = bits << 6 | value;
            count += 6;
            // Each time 8 bits are waiting, the top 8 of them form a byte: "TWE=" gives 19, then
            // 1238 with 12 bits, writing 1238 >> 4 = 0x4D, then 79236 with 10 bits, writing 0x61.
            // Only the low bits are read, so older bits pushed out of the int do no harm.
            if (count >= 8)
            {
                count -= 8;
                out.write(bits >> count & 0xFF);
            }
        }
        return out.toByteArray();
    }
}
