/*
 * Feeds text into a ListView as plain runs and sprite frames, where any keyword of a group is
 * replaced by the frame numbered like the group. highlight records the first occurrence of each
 * keyword after the scan position. It then emits the text before the earliest occurrence and that
 * keyword's frame, and continues after the keyword until none remain.
 */
import java.util.Vector;

public final class SmileyReplacer
{
    /**
     * Scratch list of {position, length, group} arrays, refilled on every pass.
     */
    private final Vector matches = new Vector();
    private final String[][] keywords;

    public SmileyReplacer(String keywords[][], SpriteSheet sprites)
    {
        this.keywords = keywords;
    }

    private void recordMatch(String source, String keyword, int index, int offset)
    {
        int keyLength = keyword.length();
        int matchPos;
        if ((matchPos = source.indexOf(keyword, offset)) == -1)
        {
            return;
        } 
        else
        {
            int matchData[] = {
                matchPos, keyLength, index
            };
            matches.addElement(matchData);
            
            return;
        }
    }

    private void highlight(ListView skin, String text, int textOffset, int textColor, int bgColor, int lineHeight, int blockIndex)
    {
        int scanPos = 0;
        while (true)
        {
            matches.removeAllElements();

            for (int group = 0; group < keywords.length; group++)
            {
                for (int i = 0; i < keywords[group].length; i++)
                {
                    recordMatch(text, keywords[group][i], group, scanPos);
                }
            }
            
            if (matches.isEmpty())
            {
                int length;
                if ((length = text.length()) != scanPos)
                {
                    skin.appendText(text.substring(scanPos, length), textOffset, textColor, bgColor, lineHeight, blockIndex);
                }

                return;
            }
            
            // pick the earliest match
            int count = matches.size();
            // 100000 is only a starting value above any match position. With the strict "<", a tie
            // goes to the keyword listed first. Example: with ":)" in group 0, "hi :)" emits "hi
            // ", then frame 0, and stops because scanPos 5 is the text length.
            int nextStart = 100000;
            int nextMatch[] = null;

            for (int i = 0; i < count; i++)
            {
                int match[];
                if ((match = (int[])matches.elementAt(i))[0] < nextStart)
                {
                    nextStart = match[0];
                    nextMatch = match;
                }
            }
    
            if (scanPos != nextStart)
            {
                skin.appendText(text.substring(scanPos, nextStart), textOffset, textColor, bgColor, lineHeight, blockIndex);
            }
    
            skin.appendFrame(nextMatch[2], blockIndex);
    
            scanPos = nextStart + nextMatch[1];
        }
    }

    public final void render(ListView skin, String text)
    {
        skin.refresh();
        // Appends to the skin's last item as white text on background 0, after the skin is
        // refreshed.
        highlight(skin, text, 0, 0xffffff, 0, skin.contentHeight, skin.items.size() - 1);
        
    }
}
