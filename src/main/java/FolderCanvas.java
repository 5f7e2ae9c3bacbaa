/*
 * Keeps an ordered Vector of FolderPage tabs and renders them as a strip plus the selected page's
 * view, all into one offscreen image that paint only copies to the screen. show must run before
 * tabs are added or drawn, because it builds the buffer and sets the sizes that addTab passes to
 * each new page. selectedIndex and firstVisibleTab are the shared scroll state: selectTab and
 * removeTab update them, and drawTabs moves firstVisibleTab right whenever the selected tab would
 * fall past the edge. Key presses either act once on the selected view or hand a navigation action
 * to a background KeyRepeater thread, which repeats it until any key is released.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Tab strip across the top with the selected page's ListView below it, drawn into an offscreen
 * buffer. Tab state 1 marks the selected tab, 0 an ordinary one.
 */
public final class FolderCanvas extends Canvas
{
    private Display display;
    /**
     * Height of one text row; the strip is rowHeight + bottomInset + 3 px high, and the page view
     * starts below it.
     */
    private int rowHeight;
    private int fontSize;
    private int width;
    private int height;
    /**
     * Index of the leftmost tab drawn in the strip; selectTab lowers it and drawTabs raises it.
     */
    private int firstVisibleTab = 0;
    /**
     * Extra strip height that lets icon frames taller than a text row fit; set by show.
     */
    private int bottomInset = 0;

    /**
     * Index into tabs of the page whose view is drawn; the KeyRepeater thread reads it too.
     */
    public int selectedIndex = 0;
    private Vector tabs;
    private Font font = null;
    private TextMetrics metrics = null;
    private Image buffer;
    private Graphics bufferGraphics;
    private SpriteSheet iconSet;
    public Main owner;
    private KeyRepeater keyRepeater;
    
    public FolderCanvas()
    {
        tabs = new Vector();
        iconSet = new SpriteSheet();
        keyRepeater = new KeyRepeater();
        keyRepeater.setPriority(1);
        keyRepeater.start();
    }

    /**
     * Sets the sizes and font and recreates the buffer. It clears iconSet, so the redraw below
     * (taken when show is called again with tabs present) draws no icons, and show restores the
     * sheet only afterwards. The buffer is getHeight() plus the extra height, so 20 on a 180 px
     * canvas makes a 200 px buffer.
     */
    private void initialize(Display display, int fontSize, int height)
    {
        this.display = display;
        this.fontSize = fontSize;
        iconSet = null;
        width = getWidth();
        this.height = getHeight() + height;
        
        // A negative size selects the TextMetrics path, with 8 px rows and characters measured and
        // drawn as 8 px boxes; any other value goes to Font.getFont as the size.
        if (this.fontSize < 0)
        {
            metrics = new TextMetrics();
            rowHeight = metrics.height;
        } 
        else
        {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, this.fontSize);
            rowHeight = font.getHeight();
        }
        
        buffer = Image.createImage(width, this.height);
        bufferGraphics = buffer.getGraphics();
        if (tabs.size() > 0)
        {
            drawTabs();
            drawSelectedContent();
        }
    }

    public final void show(Display display, int fontSize, int height, SpriteSheet iconSet)
    {
        initialize(display, fontSize, height);
        this.iconSet = iconSet;
        
        // Taller icons enlarge the strip: with 16 px frames and a 12 px row, bottomInset becomes
        // 16 - 12 + 1 = 5.
        if (iconSet != null && iconSet.frameHeight > rowHeight)
        {
            bottomInset = iconSet.frameHeight - rowHeight + 1;
        }
    }

    public final void addTab(String title, List list, int iconIndex, SpriteSheet icons)
    {
        // The page view fills the buffer below the strip: with a 200 px buffer, 12 px rows and an
        // inset of 5 it is 200 - 12 - 5 - 2 = 181 px high. Every new tab starts unselected (state
        // 0).
        FolderPage tab;        
        (tab = new FolderPage(this, title, iconIndex, list, width, (height - rowHeight) - bottomInset - 2, 1, 999, fontSize)).state = 0;
        tab.view.icons = icons;
        
        // The first tab added becomes the selected one, matching selectedIndex 0.
        if (tabs.size() == 0)
        {
            tab.state = 1;
        }
        
        tabs.addElement(tab);
        // Both draws use bufferGraphics, so addTab needs show to have run first.
        drawSelectedContent();
        drawTabs();
    }
    
    public final FolderPage getTab(int index)
    {
        return (FolderPage)tabs.elementAt(index);
    }
    
    /**
     * Does nothing when only one tab is left, so a selected page remains once there is one.
     * Example: with four tabs and tab 3 selected, removing 3 leaves size 3, so selectedIndex moves
     * to 2; removing 1 instead also moves it to 2, where tab 3 now sits.
     */
    public final void removeTab(int index)
    {
        if (tabs.size() > 1)
        {
            tabs.removeElementAt(index);
    
            // A tab removed before the selected one moves the selection back with its tab. If the
            // removed tab was the selected last one, the selection moves to the new last tab. The
            // strip scrolls back when that tab was the first visible.
            if (index < selectedIndex)
            {
                selectedIndex--;
            }
            else if (selectedIndex >= index && selectedIndex == tabs.size())
            {
                if (selectedIndex == firstVisibleTab)
                {
                    firstVisibleTab--;
                }
                
                selectedIndex = tabs.size() - 1;
            }
            
            // Removing the selected tab from the middle leaves selectedIndex on the tab that slid
            // into its place, so that tab is marked selected here.
            getTab(selectedIndex).state = 1;
            drawTabs();
            drawSelectedContent();
        }
    }

    /**
     * Retitles the three folder tabs, "Name: N", with the number of entries on each page, after
     * rows were removed, and redraws the canvas.
     */
    public final void refreshCounts()
    {
        // Keeps the text before any colon and appends the page's current item count: "Inbox: 5"
        // with four items left becomes "Inbox: 4", and a plain "Sent" with no items becomes "Sent:
        // 0". Tabs past the third keep their titles.
        for (int i = 0; i < 3 && i < tabs.size(); i++)
        {
            String title = getTab(i).title;
            int pos = title.indexOf(':');
            getTab(i).title = (pos == -1 ? title : title.substring(0, pos)) + ": " + getTab(i).view.items.size();
        }
        drawTabs();
        drawSelectedContent();
    }

    /**
     * Resets the scroll state without redrawing, so the buffer shows the old tabs until the next
     * addTab draws.
     */
    public final void clearTabs()
    {
        tabs.removeAllElements();
        selectedIndex = 0;
        firstVisibleTab = 0;
    }
    
    /**
     * Wraps from the last tab to the first; with no tabs, selectTab(0) fails its range check and
     * nothing changes.
     */
    public final void selectNext()
    {
        if (selectedIndex < getTabCount() - 1)
        {
            selectTab(selectedIndex + 1);
        } 
        else
        {
            selectTab(0);
        }
    }

    /**
     * Indexes outside 0..count-1 are ignored. Moving left past firstVisibleTab scrolls the strip
     * here; moving right past the edge is handled by drawTabs.
     */
    public final void selectTab(int index)
    {
        if (index > -1 && index < getTabCount())
        {
            if (index < firstVisibleTab)
            {
                firstVisibleTab = index;
            }
            getTab(selectedIndex).state = 0;
            selectedIndex = index;
            getTab(selectedIndex).state = 1;
            drawSelectedContent();
            drawTabs();
        }
    }
    
    /**
     * Wraps from the first tab to the last.
     */
    public final void selectPrevious()
    {
        if (selectedIndex > 0)
        {
            selectTab(selectedIndex - 1);
        } 
        else
        {
            selectTab(getTabCount() - 1);
        }
    }

    public final int getTabCount()
    {
        return tabs.size();
    }

    /**
     * Clears the strip, then lays out tabs left to right from firstVisibleTab. Needs at least one
     * tab, because the last tab drawn is examined after the loop.
     */
    public final void drawTabs()
    {
        int x = 0;
        int index = 0;
        int width = 0;
        int tabHeight = 0;
        boolean selectedDrawn = false;
        FolderPage tab = null;
        
        Object spareObject = null;
    
        bufferGraphics.setFont(font);
        
        bufferGraphics.setColor(0xdf, 0xdf, 0xdf);
        // The selected tab's inner fills reach over the black bottom line drawn next, so it joins
        // the page below, while ordinary tabs keep a black lower edge.
        bufferGraphics.fillRect(0, 0, this.width, rowHeight + 3 + bottomInset);
        
        bufferGraphics.setColor(0, 0, 0);
        bufferGraphics.drawLine(0, rowHeight + 3 + bottomInset, this.width + 3, rowHeight + 3 + bottomInset);

        // Keeps drawing past the right edge until the selected tab has been drawn, so the check
        // after the loop can see whether it overflowed.
        while ((x < this.width || !selectedDrawn) && firstVisibleTab + index < tabs.size())
        {
            tab = getTab(firstVisibleTab + index);
            // Icons take frameWidth + 1 px only when a sheet is set and the tab's index is a valid
            // frame; otherwise the title starts right after the border.
            int iconOffset = iconSet != null && tab.iconIndex > -1 && tab.iconIndex < iconSet.frameCount ? iconSet.frameWidth + 1 : 0;
            String title = tab.title;
            
            if (fontSize < 0)
            {
                // Titles wider than the canvas minus 10 px minus the icon keep only their first
                // wrapped line plus "...". Example with 8 px characters, a 176 px canvas and no
                // icon: a 25-character title measures 202 > 166, so it is wrapped at 166 - 24 =
                // 142 px.
                if ((width = TextMetrics.measureWidth(title) + iconOffset + 2) > (this.width - 10) - iconOffset)
                {
                    title = StringUtils.wrapFixedWidth(title, metrics, (this.width - 10 - iconOffset) - TextMetrics.measureWidth("..."))[0];
                    title = (new StringBuffer(String.valueOf(
                                                  title))).append("...").toString();
                }

                width = TextMetrics.measureWidth(title) + iconOffset + 2;
            } 
            else
            {
                // The same truncation, measured with the Font.
                if ((width = font.stringWidth(title) + iconOffset + 2) > (this.width - 10) - iconOffset)
                  {
                    title = StringUtils.wrapText(title, font, (this.width - 10 - iconOffset) - font.stringWidth("..."))[0];
                    title = (new StringBuffer(String.valueOf(
                                                  title))).append("...").toString();
                }

                width = font.stringWidth(title) + iconOffset + 2;
            }

            tabHeight = rowHeight + bottomInset;

            // The selected tab starts at y 0 and is 2 px taller than the others, which start at y
            // 2, so it stands above them. Three nested fills give its border, frame and white
            // face, and black is left set for the title.
            if (tab.state == 1)
            {
                selectedDrawn = true;

                bufferGraphics.setColor(0, 0, 0);
                bufferGraphics.fillRect(x + 1, 0, width + 5, tabHeight + 4);

                bufferGraphics.setColor(0x96, 0x96, 0);
                bufferGraphics.fillRect(x + 2, 1, width + 3, tabHeight + 3);

                bufferGraphics.setColor(0xff, 0xff, 0xff);
                bufferGraphics.fillRect(x + 3, 2, width + 1, tabHeight + 2);

                bufferGraphics.setColor(0, 0, 0);
            } 
            else if (tab.state == 0)
            {
                bufferGraphics.setColor(0, 0, 0);
                bufferGraphics.fillRect(x + 1, 2, width + 5, tabHeight + 2);

                bufferGraphics.setColor(0xaa, 0xaa, 0xaa);
                bufferGraphics.fillRect(x + 2, 3, width + 3, tabHeight);

                bufferGraphics.setColor(0xe1, 0xe1, 0xe1);
                bufferGraphics.fillRect(x + 3, 4, width + 1, tabHeight - 1);

                bufferGraphics.setColor(0, 0, 0);
            }
            else if (tab.state == 5)
            {
                // States 5, 3, 2 and 4 use the ordinary tab's shape with their own frame colour
                // and title colour; 3 and 4 draw identically.
                bufferGraphics.setColor(0, 0, 0);
                bufferGraphics.fillRect(x + 1, 2, width + 5, tabHeight + 2);

                bufferGraphics.setColor(0xaa, 0, 0);
                bufferGraphics.fillRect(x + 2, 3, width + 3, tabHeight);

                bufferGraphics.setColor(0xe1, 0xe1, 0xe1);
                bufferGraphics.fillRect(x + 3, 4, width + 1, tabHeight - 1);

                bufferGraphics.setColor(0xfa, 0x50, 0x50);
            }         
            else if (tab.state == 3)
            {
            		bufferGraphics.setColor(0, 0, 0);
                bufferGraphics.fillRect(x + 1, 2, width + 5, tabHeight + 2);

                bufferGraphics.setColor(0, 0, 0xaa);
                bufferGraphics.fillRect(x + 2, 3, width + 3, tabHeight);

                bufferGraphics.setColor(0xE1, 0xE1, 0xE1);
                bufferGraphics.fillRect(x + 3, 4, width + 1, tabHeight - 1);
              
              	bufferGraphics.setColor(0, 0, 0xaa);
            }
            
            else if (tab.state == 2)
            {
                bufferGraphics.setColor(0, 0, 0);
                bufferGraphics.fillRect(x + 1, 2, width + 5, tabHeight + 2);

                bufferGraphics.setColor(0xaa, 0, 0xaa);
                bufferGraphics.fillRect(x + 2, 3, width + 3, tabHeight);

                bufferGraphics.setColor(0xE1, 0xE1, 0xE1);
                bufferGraphics.fillRect(x + 3, 4, width + 1, tabHeight - 1);
              
              	bufferGraphics.setColor(0xaa, 0, 0xaa);
            }            
            else if (tab.state == 4)
            {
                bufferGraphics.setColor(0, 0, 0);
                bufferGraphics.fillRect(x + 1, 2, width + 5, tabHeight + 2);

                bufferGraphics.setColor(0, 0, 0xaa);
                bufferGraphics.fillRect(x + 2, 3, width + 3, tabHeight);

                bufferGraphics.setColor(0xE1, 0xE1, 0xE1);
                bufferGraphics.fillRect(x + 3, 4, width + 1, tabHeight - 1);
              
              	bufferGraphics.setColor(0, 0, 0xaa);
            }

            // Titles start 3 px after the icon space and move down by bottomInset;
            // drawPlaceholders spans 4 px above and below its y, while drawString anchors at
            // TOP|LEFT (0x14).
            if (fontSize < 0)
            {
                TextMetrics.drawPlaceholders(bufferGraphics, title, x + iconOffset + 3, 1 + bottomInset);
            } 
            else
            {
                bufferGraphics.drawString(title, x + iconOffset + 3, 3 + bottomInset, 0x14);
            }

            if (iconSet != null && tab.iconIndex > -1 && tab.iconIndex < iconSet.frameCount)
            {
                // Icons sit at x + 4 and a fixed y of 4, inside the tab's border; bottomInset is
                // what gives taller frames room in the strip.
                iconSet.drawFrame(bufferGraphics, tab.iconIndex, x + 4, 4);
            }
            
            // The outer border spans x + 1 to x + width + 5, leaving a 1 px gap before the next
            // tab's border.
            x += width + 6;
            index++;
        }
        
        // selected tab ran off the right edge: scroll one tab and redraw
        if (tab.state == 1 && x >= this.width)
        {
            // tab is the last one drawn; if it is the selected one and ends past the edge, the
            // strip shifts one tab and is laid out again, repeating until it fits.
            firstVisibleTab++;
            drawTabs();
        }
        
        // tabHeight + 6 covers the strip, its bottom line and the selected tab's extra height.
        repaint(0, 0, this.width, tabHeight + 6);
    }

    /**
     * The view paints from just below the strip. A small orange triangle, with rows 6, 4 and 2 px
     * wide, is then drawn 5 to 7 px above the bottom-right corner.
     */
    public final void drawSelectedContent()
    {
        getTab(selectedIndex).view.paint(bufferGraphics, 0, rowHeight + bottomInset + 3);

        bufferGraphics.setColor(235, 100, 0);
        bufferGraphics.drawLine(width - 14, height - 7, width - 9, height - 7);
        bufferGraphics.drawLine(width - 13, height - 6, width - 10, height - 6);
        bufferGraphics.drawLine(width - 12, height - 5, width - 11, height - 5);
        
        // Repaints only the content area, leaving the strip as it is on screen.
        repaint(0, rowHeight + bottomInset + 4, width, (height - rowHeight - bottomInset) - 4);
    }

    private void showDisplayable(Displayable d)
    {
            display.setCurrent(d);
    }

    /**
     * All drawing happens in the buffer; paint only copies it with its top-left corner at 0,0.
     */
    public final void paint(Graphics graphics)
    {
        graphics.drawImage(buffer, 0, 0, 0);
    }

    /**
     * The nested tests map keys: up, 2 or -13 set repeat action 2 (scroll up); down, 8 or -14 set
     * 3; left or 4 set 0 (previous tab); right or 6 set 1. Other keys act once: 1 and 7 jump to
     * the top or bottom, 3 and 9 page, 35 (KEY_POUND), -7 or -4 show the tab's List, and FIRE
     * (game action 8) goes to owner.
     */
    public final void keyPressed(int keyCode)
    {
        if (getGameAction(keyCode) != UP && keyCode != KEY_NUM2 && keyCode != -13)
        {
            if (getGameAction(keyCode) != DOWN && keyCode != KEY_NUM8 && keyCode != -14)
            {
                if (getGameAction(keyCode) != LEFT && keyCode != KEY_NUM4)
                {
                    if (getGameAction(keyCode) != RIGHT && keyCode != KEY_NUM6)
                    {
                        if (keyCode == KEY_NUM1)
                        {
                            getTab(selectedIndex).view.scrollToTop();
                            drawSelectedContent();
                            return;
                        }
                        
                        if (keyCode == KEY_NUM7)
                        {
                            getTab(selectedIndex).view.scrollToBottom();
                            drawSelectedContent();
                            return;
                        }
                    
                        if (keyCode == KEY_NUM3)
                        {
                            getTab(selectedIndex).view.pageUp();
                            drawSelectedContent();
                            return;
                        }
                    
                        if (keyCode == KEY_NUM9)
                        {
                            getTab(selectedIndex).view.pageDown();
                            drawSelectedContent();
                            return;
                        }
            
                        if (keyCode == 35 || keyCode == -7 || keyCode == -4)
                        {
                            showDisplayable(getTab(selectedIndex).list);
                            return;
                        }
            
                        if (getGameAction(keyCode) == 8 && owner != null)
                        {
                            owner.onFolderAction(this);
                            return;
                        }
                    } 
                    else
                    {
                        // The repeater thread performs the first step as well as the repeats, so
                        // the move happens on that thread, not within keyPressed.
                        keyRepeater.action = 1;
                        keyRepeater.repeating = true;
                        if (owner != null)
                        {
                            return;
                        }
                    }
                } 
                else
                {
                    keyRepeater.action = 0;
                    keyRepeater.repeating = true;
                    if (owner != null)
                    {
                        return;
                    }
                }
            } 
            else
            {
                keyRepeater.action = 3;
                keyRepeater.repeating = true;
                if (owner != null)
                {
                    return;
                }
            }
        } 
        else
        {
            keyRepeater.action = 2;
            keyRepeater.repeating = true;
            if (owner != null)
            {
                return;
            }
        }
    }
    
    public final void keyReleased(int keyCode)
    {
        // Any key release stops repeating, whichever key started it.
        keyRepeater.repeating = false;
    }
    
    // repeats the last navigation action while a key is held
    private final class KeyRepeater extends Thread
    {
        /**
         * 0 previous tab, 1 next tab, 2 scroll up, 3 scroll down; keyPressed sets it before
         * turning repeating on.
         */
        public int action;
        /**
         * Written on the event thread and read by run, hence volatile.
         */
        public volatile boolean repeating;
        public final FolderCanvas screen;
     
        KeyRepeater()
        {
            screen = FolderCanvas.this;
            action = 1;
            repeating = false;
        }

        /**
         * Loops for the life of the thread. While repeating, it performs the action and then waits
         * 70 ms, about fourteen steps a second while a key is held.
         */
        public final void run()
        {
            do
            {
                if (repeating)
                {
                    if (action == 1)
                    {
                        screen.selectNext();
                    } 
                    else if (action == 0)
                    {
                        screen.selectPrevious();
                    } 
                    else if (action == 2)
                    {
                        screen.getTab(screen.selectedIndex).view.scrollUp();
                        screen.drawSelectedContent();
                    } 
                    else if (action == 3)
                    {
                        screen.getTab(screen.selectedIndex).view.scrollDown();
                        screen.drawSelectedContent();
                    }

                    try
                    {
                        Thread.sleep(70L);
                    } 
                    catch (InterruptedException interruptedexception) { }
                }
            } while (true);
        }
    }
}
