import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text helpers: replacing, number formats, line wrapping and shadowed drawing.
 */
public final class StringUtils
{
    public static String replace(String text, String from, String to)
    {
        StringBuffer result = new StringBuffer();
        int start = 0;
        int pos;
        while ((pos = text.indexOf(from, start)) != -1)
        {
            // Matches are replaced left to right without overlap: replace("aaa", "aa", "b") gives
            // "ba".
            result.append(text.substring(start, pos)).append(to);
            start = pos + from.length();
        }
        return result.append(text.substring(start)).toString();
    }

    /**
     * A byte count as whole kilobytes, rounded up, so that any traffic shows.
     */
    public static int formatKb(int bytes)
    {
        // 0 bytes give 0, 1 to 1024 give 1, and 1025 gives 2.
        return (bytes + 1023) / 1024;
    }

    /**
     * A numeric field's text; an empty field gives 0.
     */
    public static int parseInt(String text)
    {
        // Text that is not a number still throws NumberFormatException.
        return text.length() == 0 ? 0 : Integer.parseInt(text);
    }

    /**
     * Lines of at most width characters, cut at line ends and, where a line is longer, after its
     * last space that fits.
     */
    public static String[] wrap(String text, int width)
    {
        return cut(text, null, null, width);
    }

    /**
     * Lines that fit width pixels in the font.
     */
    public static String[] wrapText(String text, Font font, int width)
    {
        return cut(text, font, null, width);
    }

    /**
     * Lines that fit width pixels in TextMetrics.
     */
    public static String[] wrapFixedWidth(String text, TextMetrics metrics, int width)
    {
        return cut(text, null, metrics, width);
    }

    private static int charWidth(char c, Font font, TextMetrics metrics)
    {
        if (font != null)
        {
            return font.charWidth(c);
        }
        // With neither font nor metrics every character is 1 wide, so width counts characters.
        return metrics != null ? TextMetrics.measureWidth(String.valueOf(c)) : 1;
    }

    private static String[] cut(String text, Font font, TextMetrics metrics, int width)
    {
        Vector lines = new Vector();
        // CRLF becomes LF so each line end splits once. A lone CR stays in the text.
        String rest = replace(text, "\r\n", "\n");
        int start = 0;
        int end;
        do
        {
            // The do loops always emit at least one line. Empty text gives one empty line, and a
            // trailing line end gives a trailing empty line.
            end = rest.indexOf('\n', start);
            String line = end == -1 ? rest.substring(start) : rest.substring(start, end);
            start = end + 1;
            do
            {
                int used = 0;
                int fit = 0;
                int lastSpace = -1;
                int w;
                while (fit < line.length() && used + (w = charWidth(line.charAt(fit), font, metrics)) <= width)
                {
                    used += w;
                    if (line.charAt(fit) == ' ')
                    {
                        lastSpace = fit;
                    }
                    fit++;
                }
                // A line that does not fit is cut after its last fitting space, which stays at the
                // end of the first part: wrap("ab cd", 4) gives "ab " and "cd". A space at
                // position 0 is not used as a cut.
                if (fit < line.length() && lastSpace > 0)
                {
                    fit = lastSpace + 1;
                }
                // One character wider than width is still taken, so each pass shortens the line
                // and the loop ends.
                if (fit == 0 && line.length() > 0)
                {
                    fit = 1;
                }
                lines.addElement(line.substring(0, fit));
                line = line.substring(fit);
            } while (line.length() > 0);
        } while (end != -1);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Text in the graphics' font with a one-pixel shadow below right.
     */
    public static void drawShadowedText(Graphics g, String text, int x, int y, int shadowColour, int colour)
    {
        // The shadow is drawn first so the text covers it where they overlap.
        g.setColor(shadowColour);
        g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(colour);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The same through TextMetrics.
     */
    public static void drawShadowedFixedText(Graphics g, TextMetrics metrics, String text, int x, int y, int shadowColour, int colour)
    {
        g.setColor(shadowColour);
        TextMetrics.drawPlaceholders(g, text, x + 1, y + 1);
        g.setColor(colour);
        TextMetrics.drawPlaceholders(g, text, x, y);
    }
}
