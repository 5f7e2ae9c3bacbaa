import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A scrolling view of entries made of ListItems: the mails of a folder tab, the text of a dialog
 * or of an opened mail. Each entry is a Vector of rows, each row a Vector of ListItems laid out
 * left to right and wrapped to the width. Mode 1 marks the selected entry.
 */
public final class ListView
{
    // the entries; a text is one entry
    public Vector items = new Vector();

    /**
     * An entry index, not a row index.
     */
    public int selected = 0;

    // the height of all rows
    public int contentHeight = 0;

    // the sprite sheet whose frames icon items draw
    public SpriteSheet icons;

    private int width;

    private int height;

    /**
     * A negative size means the TextMetrics font, in both lineHeight and textItem.
     */
    private int fontSize;

    /**
     * Only mode 1 draws the selection frame in paint.
     */
    private int mode;

    private TextMetrics metrics;

    // first row shown, counted over all entries
    private int topRow = 0;

    public ListView(int width, int height, int fontSize, int mode, SpriteSheet icons)
    {
        this.width = width;
        this.height = height;
        this.fontSize = fontSize;
        this.mode = mode;
        this.icons = icons;
        metrics = new TextMetrics();
    }

    public static SpriteSheet getIcons(ListView list)
    {
        return list.icons;
    }

    private int lineHeight(int size)
    {
        return size < 0 ? metrics.height : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size).getHeight();
    }

    private static int rowWidth(Vector row)
    {
        int w = 0;
        for (int i = 0; i < row.size(); i++)
        {
            w += ((ListItem) row.elementAt(i)).textWidth;
        }
        return w;
    }

    private int rowHeight(Vector row)
    {
        // Starts at one line height, so an empty row still takes a line.
        int h = lineHeight(fontSize);
        for (int i = 0; i < row.size(); i++)
        {
            h = Math.max(h, ((ListItem) row.elementAt(i)).textHeight);
        }
        return h;
    }

    private ListItem textItem(String text, int textColor, int backColor, int size)
    {
        return size < 0 ? new ListItem(this, text, metrics) : new ListItem(this, text, textColor, backColor, 0, size);
    }

    /**
     * Appends text to the last row of an entry, starting new rows at line ends and where the
     * width is full.
     */
    private void flow(Vector entry, String text, int textColor, int backColor, int size)
    {
        Vector row = (Vector) entry.lastElement();
        Font font = size < 0 ? null : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        // Dropping "\r" makes "\r\n" a single line end.
        String rest = StringUtils.replace(text, "\r", "");
        while (rest.length() > 0)
        {
            if (rest.charAt(0) == '\n')
            {
                row = new Vector();
                entry.addElement(row);
                rest = rest.substring(1);
                continue;
            }
            int end = rest.indexOf('\n');
            String line = end == -1 ? rest : rest.substring(0, end);
            // The room left after the items already in this row.
            int room = width - rowWidth(row);
            // The first wrapped piece is the part of the line that fits the room.
            String piece = (font != null ? StringUtils.wrapText(line, font, room) : StringUtils.wrapFixedWidth(line, metrics, room))[0];
            int pieceWidth = font != null ? font.stringWidth(piece) : TextMetrics.measureWidth(piece);
            // a piece that does not fit after other items, or a word cut short there, goes on a
            // row of its own
            boolean cutShort = piece.length() < line.length() && !piece.endsWith(" ");
            // On an empty row the piece is placed even when it overflows, since a fresh row offers
            // no more room.
            if (row.size() > 0 && (pieceWidth > room || cutShort))
            {
                row = new Vector();
                entry.addElement(row);
                continue;
            }
            row.addElement(textItem(piece, textColor, backColor, size));
            rest = rest.substring(piece.length());
            // When text remains on the same line, it continues on a new row. When "\n" follows,
            // the top of the loop opens that row.
            if (rest.length() > 0 && rest.charAt(0) != '\n')
            {
                row = new Vector();
                entry.addElement(row);
            }
        }
        layout();
    }

    private Vector newEntry()
    {
        Vector entry = new Vector();
        // Every entry starts with one row, so lastElement always has a row to append to.
        entry.addElement(new Vector());
        return entry;
    }

    /**
     * Inserts one entry at index: its icon frame, then its text wrapped to the width.
     */
    public final void addItem(String text, int textColor, int backColor, int iconFrame, int size, int index)
    {
        Vector entry = newEntry();
        if (icons != null)
        {
            ((Vector) entry.firstElement()).addElement(new ListItem(this, iconFrame));
        }
        // Inserted before flow, which ends with layout, so contentHeight counts this entry.
        items.insertElementAt(entry, index);
        flow(entry, text, textColor, backColor, size);
    }

    /**
     * Sets the icon frame of the entry at index, where it has one.
     */
    public final void setItemIcon(int frame, int index)
    {
        if (index < items.size())
        {
            Vector row = (Vector) ((Vector) items.elementAt(index)).firstElement();
            // Only a first item that already shows a frame (imageIndex above -1) is changed.
            if (row.size() > 0 && ((ListItem) row.firstElement()).imageIndex > -1)
            {
                ((ListItem) row.firstElement()).imageIndex = frame;
            }
        }
    }

    public final void removeItem(int index)
    {
        items.removeElementAt(index);
        layout();
        // Clamps the selection and topRow to the shorter list.
        select(selected);
    }

    public final void clear()
    {
        items.removeAllElements();
        selected = 0;
        topRow = 0;
        layout();
    }

    /**
     * Starts an empty text: one entry with one empty row, to append to.
     */
    public final void refresh()
    {
        clear();
        items.addElement(newEntry());
        layout();
    }

    /**
     * Appends a run of text, from textOffset on, to an entry. Rows take the height of a line of
     * the view's font, or of their tallest item, so lineHeight needs no further use here.
     */
    public final void appendText(String text, int textOffset, int textColor, int backColor, int lineHeight, int blockIndex)
    {
        // Text takes fontSize. The lineHeight argument goes unused.
        flow((Vector) items.elementAt(blockIndex), text.substring(textOffset), textColor, backColor, fontSize);
    }

    /**
     * Appends a frame of the sprite sheet (a smiley) to an entry, on a new row where it does not
     * fit.
     */
    public final void appendFrame(int frame, int blockIndex)
    {
        Vector entry = (Vector) items.elementAt(blockIndex);
        ListItem icon = new ListItem(this, frame);
        // The icon starts a new row only when the last row has items and it would overflow.
        if (rowWidth((Vector) entry.lastElement()) + icon.textWidth > width && ((Vector) entry.lastElement()).size() > 0)
        {
            entry.addElement(new Vector());
        }
        ((Vector) entry.lastElement()).addElement(icon);
        layout();
    }

    /**
     * Shows the text wrapped to the width, in the colours SmileyReplacer uses.
     */
    public final void setText(String text)
    {
        refresh();
        appendText(text, 0, 0xffffff, 0, contentHeight, 0);
    }

    private void layout()
    {
        contentHeight = 0;
        for (int e = 0; e < items.size(); e++)
        {
            Vector entry = (Vector) items.elementAt(e);
            for (int r = 0; r < entry.size(); r++)
            {
                contentHeight += rowHeight((Vector) entry.elementAt(r));
            }
        }
    }

    private int rowCount()
    {
        int count = 0;
        for (int e = 0; e < items.size(); e++)
        {
            count += ((Vector) items.elementAt(e)).size();
        }
        return count;
    }

    /**
     * The index counts rows over all entries. Past the end the result is null.
     */
    private Vector row(int index)
    {
        for (int e = 0; e < items.size(); e++)
        {
            Vector entry = (Vector) items.elementAt(e);
            if (index < entry.size())
            {
                return (Vector) entry.elementAt(index);
            }
            index -= entry.size();
        }
        return null;
    }

    private int firstRow(int entryIndex)
    {
        int count = 0;
        for (int e = 0; e < entryIndex; e++)
        {
            count += ((Vector) items.elementAt(e)).size();
        }
        return count;
    }

    private int lastRow(int entryIndex)
    {
        return firstRow(entryIndex) + ((Vector) items.elementAt(entryIndex)).size() - 1;
    }

    private int entryOfRow(int index)
    {
        for (int e = 0; e < items.size(); e++)
        {
            index -= ((Vector) items.elementAt(e)).size();
            if (index < 0)
            {
                return e;
            }
        }
        // A row past the end maps to the last entry, and with no entries to -1.
        return items.size() - 1;
    }

    /**
     * The last row shown when the view starts at top.
     */
    private int lastVisibleRow(int top)
    {
        int y = 0;
        int r = top;
        while (r < rowCount() && y + rowHeight(row(r)) <= height)
        {
            y += rowHeight(row(r));
            r++;
        }
        // A top row taller than the view still counts as shown. For example, with rows of 20 and
        // height 50, top 0 gives 1.
        return Math.max(top, r - 1);
    }

    /**
     * The first row of the view whose last row is bottom.
     */
    private int topFor(int bottom)
    {
        // The bottom row is always counted, even when taller than the view.
        int y = rowHeight(row(bottom));
        int r = bottom;
        while (r > 0 && y + rowHeight(row(r - 1)) <= height)
        {
            r--;
            y += rowHeight(row(r));
        }
        return r;
    }

    private int maxTop()
    {
        return rowCount() == 0 ? 0 : topFor(rowCount() - 1);
    }

    public final void select(int index)
    {
        // With no items this gives 0.
        selected = Math.max(0, Math.min(index, items.size() - 1));
        if (items.size() == 0)
        {
            topRow = 0;
            return;
        }
        // the entry is brought into view, its first row first
        if (lastRow(selected) > lastVisibleRow(topRow))
        {
            // The last row is brought in first, then the first row. When the entry is taller than
            // the view, its first row wins.
            topRow = topFor(lastRow(selected));
        }
        // topRow above maxTop happens after removals and is pulled back so no space is left below
        // the last row.
        if (firstRow(selected) < topRow || topRow > maxTop())
        {
            topRow = Math.min(firstRow(selected), maxTop());
        }
    }

    /**
     * One entry up; within an entry taller than the view, one row up.
     */
    public final void scrollUp()
    {
        if (items.size() > 0 && firstRow(selected) < topRow)
        {
            topRow--;
        }
        else if (selected > 0)
        {
            selected--;
            if (firstRow(selected) < topRow)
            {
                // Entering from below shows the entry's end. When it is taller than the view,
                // later calls step up a row at a time.
                topRow = Math.max(firstRow(selected), topFor(lastRow(selected)));
            }
        }
    }

    /**
     * One entry down; within an entry taller than the view, one row down.
     */
    public final void scrollDown()
    {
        if (items.size() == 0)
        {
            return;
        }
        if (lastRow(selected) > lastVisibleRow(topRow))
        {
            topRow++;
        }
        else if (selected < items.size() - 1)
        {
            selected++;
            if (lastRow(selected) > lastVisibleRow(topRow))
            {
                // Entering from above shows the entry's start when it is taller than the view.
                topRow = Math.min(firstRow(selected), topFor(lastRow(selected)));
            }
        }
    }

    /**
     * A view's height down: the row after the last one shown comes to the top.
     */
    public final void pageDown()
    {
        if (items.size() > 0)
        {
            topRow = Math.min(lastVisibleRow(topRow) + 1, maxTop());
            // The selection never moves up on page down.
            selected = Math.max(selected, entryOfRow(topRow));
        }
    }

    /**
     * A view's height up.
     */
    public final void pageUp()
    {
        if (items.size() > 0)
        {
            // The new page ends on the row just above the old top.
            topRow = topRow > 0 ? topFor(topRow - 1) : 0;
            selected = Math.min(selected, entryOfRow(lastVisibleRow(topRow)));
        }
    }

    public final void scrollToTop()
    {
        selected = 0;
        topRow = 0;
    }

    public final void scrollToBottom()
    {
        selected = Math.max(0, items.size() - 1);
        topRow = maxTop();
    }

    /**
     * Draws the rows that fit in width and height from the first row shown, on white.
     */
    public final void paint(Graphics g, int x, int y)
    {
        // The caller's clip is saved here and restored at the end.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, width, height);
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, width, height);
        int rowY = y;
        int last = lastVisibleRow(topRow);
        for (int r = topRow; r <= last && r < rowCount(); r++)
        {
            Vector cells = row(r);
            int h = rowHeight(cells);
            int itemX = x;
            for (int i = 0; i < cells.size(); i++)
            {
                ListItem item = (ListItem) cells.elementAt(i);
                // Items are bottom-aligned within their row.
                item.paint(g, itemX, rowY + h - item.textHeight);
                itemX += item.textWidth;
            }
            rowY += h;
        }
        if (mode == 1 && items.size() > 0)
        {
            // a frame round the part of the selected entry that is shown
            int top = y;
            for (int r = topRow; r < firstRow(selected); r++)
            {
                top += rowHeight(row(r));
            }
            int bottom = y;
            for (int r = topRow; r <= Math.min(lastRow(selected), last); r++)
            {
                bottom += rowHeight(row(r));
            }
            // Not met when the selected entry lies wholly above or below the shown rows.
            if (bottom > top)
            {
                g.setColor(235, 100, 0);
                // drawRect covers width + 1 pixels, hence the -1.
                g.drawRect(x, Math.max(y, top), width - 1, bottom - Math.max(y, top) - 1);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
