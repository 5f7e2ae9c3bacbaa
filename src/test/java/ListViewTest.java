import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Moving through a ListView: entries one by one, a long text row by row, pages and ends. Text in
 * TextMetrics: 8 px rows, 8 px characters.
 */
public class ListViewTest
{
    /**
     * topRow is private and counted in rows, so it is read by reflection.
     */
    static int top(ListView skin) throws Exception
    {
        java.lang.reflect.Field field = ListView.class.getDeclaredField("topRow");
        field.setAccessible(true);
        return field.getInt(skin);
    }

    @Test
    void upAndDownMoveTheSelectionAndTheViewFollows() throws Exception
    {
        // 40 px high: five rows; each entry two rows
        ListView skin = new ListView(80, 40, -1, 1, null);
        for (int i = 0; i < 4; i++)
        {
            skin.addItem("entry " + i + "\nline", 0, 0xFFFFFF, 0, -1, 0);
        }
        assertEquals(4, skin.items.size());
        // 16 px per entry: two rows of 8 px.
        assertEquals(16, skin.contentHeight / 4);
        skin.scrollDown();
        skin.scrollDown();
        assertEquals(2, skin.selected);
        // Entry 2 covers rows 4–5. Five rows are visible from the top, so top moves to 1 to show
        // row 5.
        assertEquals(1, top(skin));
        skin.scrollUp();
        skin.scrollUp();
        assertEquals(0, skin.selected);
        assertEquals(0, top(skin));
        // At the first entry, scrolling up leaves the selection unchanged.
        skin.scrollUp();
        assertEquals(0, skin.selected);

        skin.scrollToBottom();
        assertEquals(3, skin.selected);
        // 8 rows with 5 visible gives a largest top of 3.
        assertEquals(3, top(skin));
        skin.removeItem(3);
        // Removing the selected last entry moves the selection to the new last entry.
        assertEquals(2, skin.selected);
        skin.scrollToTop();
        assertEquals(0, top(skin));
    }

    @Test
    void aLongTextScrollsByRowsAndPages() throws Exception
    {
        ListView skin = new ListView(80, 40, -1, 0, null);
        // ten words of 9 characters: one word a row, wrapped at the space
        skin.setText("aaaaaaaa bbbbbbbb cccccccc dddddddd eeeeeeee ffffffff gggggggg hhhhhhhh iiiiiiii jjjjjjjj");
        assertEquals(1, skin.items.size());
        // Ten rows of 8 px make 80 px.
        assertEquals(80, skin.contentHeight);
        skin.scrollDown();
        assertEquals(1, top(skin));
        skin.pageDown();
        // Paging down from row 1 goes up to five rows, but is capped at 10 − 5 = 5.
        assertEquals(5, top(skin));
        skin.pageDown();
        assertEquals(5, top(skin));
        skin.pageUp();
        // Paging up from 5 by five rows reaches 0.
        assertEquals(0, top(skin));
        skin.scrollToBottom();
        assertEquals(5, top(skin));
        skin.scrollUp();
        // After scrollToBottom, one row up gives 4.
        assertEquals(4, top(skin));
    }
}
