/*
 * Holds one tab's data for FolderCanvas: its title, List, draw state, icon frame index and a
 * ListView built from the given width, height, font size and mode.
 */
import javax.microedition.lcdui.List;

public final class FolderPage
{
    public String title;
    public List list;
    public int state;
    public int iconIndex;
    public ListView view;
    
    public FolderPage(FolderCanvas folder, String title, int iconIndex, List list, int width, int height, int mode, int maxLines, int fontSize)
    {
        this.title = title;
        this.list = list;
        this.iconIndex = iconIndex;
        view = new ListView(width, height, fontSize, mode, null);
    }    
}
