/*
 * Gives fixed metrics for text drawn without a font: each character measures 8 px, and
 * drawPlaceholders outlines one 8 px box per character, spanning 4 px above and below y.
 */
import javax.microedition.lcdui.Graphics;

public final class TextMetrics
{
    // the row height: that of the 8 px boxes drawPlaceholders draws
    public int height = 8;

    public static int measureSubstring(String text, int start, int end)
    {
        return text.substring(start, end).length() * 8;
    }

    public static int measureWidth(String text)
    {
        return text.length() * 8;
    }
    
    public static void drawPlaceholders(Graphics graphics, String text, int x, int y)
    {
        graphics.setColor(0, 0, 0);

        for (int i = 0; i < text.length(); i++)
        { 
            graphics.drawRect(x, y - 4, 8, 8);
            x += 8;
        }
    }
}
