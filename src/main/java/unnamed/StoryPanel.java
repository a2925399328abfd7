/*
 * Lays out long text in two modes that share one font. In paged mode, paginate cuts the text into
 * fixed boxes, paintPage draws the current page, and advancePage steps through the pages. In roll
 * mode, setText wraps the text, and each paint call slides it up one pixel and fades lines near
 * the edges, until isTextComplete reports that every line has passed. Both modes size cells from
 * the width of one wide CJK glyph, so each character gets the same column and a row is that width
 * plus two pixels. One shared instance is created when the class loads.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class StoryPanel
{

    /**
     * Page now shown, from 0 to lastPage.
     */
    public int index;
    public int lastPage;
    private Vector pages;
    private Font font;
    private int charWidth;
    /**
     * Forces a line break in the text and is itself never drawn.
     */
    private char delimiter;
    private int linesPerPage;
    private int charsPerLine;
    private int lineStart;
    private int pageStart;
    private int lineEnd;
    private String text;
    private String currentPage;
    public static StoryPanel instance = new StoryPanel();
    private String wrappedLines[];
    /**
     * Index of the wrapped line in the top row of the roll.
     */
    private int firstLine;
    /**
     * Pixel shift within one row, between 0 and -(charWidth + 2).
     */
    private int lineOffset;
    /**
     * Remaining pixels of the initial slide-in from below the box.
     */
    private int delayFrames;
    /**
     * Grey level of each wrapped line, between 0 and 250.
     */
    private int lineAlpha[];
    private boolean finished;
    private int x;
    private int y;
    private int width;
    private int height;

    public StoryPanel()
    {
        pages = new Vector();
        delimiter = '&';
        lineStart = 0;
        pageStart = 0;
        lineEnd = 0;
        firstLine = 0;
        lineOffset = 0;
        delayFrames = 0;
        finished = false;
        // System face, plain style, small size; paginate and setText replace it.
        font = Font.getFont(0, 0, 8);
        charWidth = font.charWidth('\u56fd');
    }

    /**
     * Keeps charWidth in step with the font, since every row and column count divides by it.
     */
    private void setFont(Font f)
    {
        font = f;
        charWidth = font.charWidth('\u56fd');
    }

    // splits the text into pages of linesPerPage lines, a line ending at the delimiter or when full
    public final void paginate(Font f, String s, int i, int j, int k, int h)
    {
        int boxW = 204;
        int boxH = 124;
        setFont(f);
        pages.removeAllElements();
        index = 0;
        lastPage = 0;
        text = s;
        lineStart = 0;
        pageStart = 0;
        lineEnd = 0;
        // With a glyph width of 12, the 204 by 124 box gives 17 characters per line and 124 / 14 =
        // 8 lines per page.
        charsPerLine = boxW / charWidth;
        linesPerPage = boxH / (charWidth + 2);
        do
        {
            pageStart = lineStart;
            for (int lineIndex = 0; lineIndex < linesPerPage; lineIndex++)
            {
                for (int charIndex = 0; charIndex < charsPerLine; charIndex++)
                {
                    if (lineStart >= text.length())
                    {
                        // Step back so lineEnd = lineStart + 1 reaches text.length() and the test
                        // below takes the rest of the text as the last page.
                        lineStart--;
                        break;
                    }
                    if (text.charAt(lineStart) != delimiter)
                    {
                        lineStart++;
                        continue;
                    }
                    lineStart++;
                    // A delimiter in the last column leaves lineIndex unchanged after the loop's
                    // increment, so that line does not count toward linesPerPage.
                    if (charIndex == charsPerLine - 1)
                        lineIndex--;
                    break;
                }

            }

            lineEnd = lineStart + 1;
            // Once the page reaches the text's end, all remaining text becomes the last page.
            // Otherwise the page ends at lineStart, where the next one begins.
            if (lineEnd >= text.length())
            {
                pages.addElement(new String(text.substring(pageStart)));
                break;
            }
            pages.addElement(new String(text.substring(pageStart, lineStart)));
            System.out.println("添加依据-----------");
            if (lineStart == text.length() - 1)
                break;
            // lastPage ends as the index of the last page, so advancePage keeps index within
            // 0..lastPage.
            lastPage++;
        } while (true);
        // Every pass adds a page before it can stop, so page 0 always exists; empty text becomes
        // one empty page.
        currentPage = (String)pages.elementAt(0);
        System.out.println(new StringBuffer("原str长度=").append(s.length()).toString());
        System.out.println(currentPage.length());
        System.out.println(new StringBuffer(String.valueOf(index)).append("    ").append(lastPage).toString());
    }

    public final void setText(Font f, String s, int i, int j, int k, int h)
    {
        setFont(f);
        finished = false;
        // Only y and the height come from the arguments; the column is fixed at x 32 and 176
        // pixels wide.
        x = 32;
        y = j;
        width = 176;
        height = h;
        wrappedLines = Geometry.splitText(f, s, '&', width);
        // Allows one row more than fits, so a line partly scrolled in is still drawn. A glyph
        // width of 12 and a height of 100 give 7 + 1 = 8 rows.
        linesPerPage = h / (charWidth + 2) + 1;
        firstLine = 0;
        lineOffset = 0;
        // Starts the roll one full box height lower, below the bottom edge; paint slides it up one
        // pixel per call as this counts down.
        delayFrames = h;
        lineAlpha = new int[wrappedLines.length];
        for (int l = 0; l < lineAlpha.length; l++)
            lineAlpha[l] = 150;

    }

    public final void paint(Graphics g)
    {
        if (wrappedLines == null)
            return;
        g.setFont(font);
        g.setClip(x, y, width, height);
        for (int startLine = 0; startLine < linesPerPage; startLine++)
        {
            if (startLine + firstLine >= wrappedLines.length)
                continue;
            // Equal red, green and blue values give a grey of that level.
            g.setColor(lineAlpha[startLine + firstLine], lineAlpha[startLine + firstLine], lineAlpha[startLine + firstLine]);
            g.drawString(wrappedLines[startLine + firstLine], x, y + (2 + charWidth) * startLine + lineOffset + delayFrames, 20);
            // lines near the top fade out, lines entering from below brighten
            if (y + (2 + charWidth) * startLine + lineOffset + delayFrames < y + (2 + charWidth) * 3)
            {
                lineAlpha[startLine + firstLine] -= 5;
                if (lineAlpha[startLine + firstLine] < 0)
                    lineAlpha[startLine + firstLine] = 0;
                continue;
            }
            // + binds tighter than <<, so this is two row heights; lines in the bottom two rows
            // keep their level until they rise above it.
            if (y + (2 + charWidth) * startLine + lineOffset + delayFrames < (y + height) - (2 + charWidth << 1))
            {
                lineAlpha[startLine + firstLine] += 25;
                if (lineAlpha[startLine + firstLine] > 250)
                    lineAlpha[startLine + firstLine] = 250;
            }
        }

        // After the slide-in, the roll moves up one pixel per call. Each full row moved advances
        // firstLine and resets lineOffset, so the drawn rows stay within linesPerPage. finished
        // turns true once firstLine passes the last line.
        if (delayFrames > 0)
        {
            delayFrames--;
        } else
        {
            lineOffset--;
            if (firstLine < wrappedLines.length)
            {
                if (lineOffset <= -(2 + charWidth))
                {
                    lineOffset += 2 + charWidth;
                    firstLine++;
                }
            } else
            {
                finished = true;
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the current page from x,y; a line ends at the delimiter or after charsPerLine glyphs.
     */
    public final void paintPage(Graphics g, int x, int y)
    {
        g.setFont(font);
        int col = 0;
        int row = 0;
        for (int i = 0; i < currentPage.length(); i++)
        {
            char c = currentPage.charAt(i);
            if (c == delimiter)
            {
                col = 0;
                row++;
                continue;
            }
            g.drawChar(c, x + col * charWidth, y + row * (charWidth + 2), 20);
            // Wraps at the same charsPerLine count that paginate used to cut the page.
            if (++col >= charsPerLine)
            {
                col = 0;
                row++;
            }
        }
    }

    /**
     * At the last page, index and currentPage stay as they are.
     */
    public final void advancePage()
    {
        if (index < lastPage)
        {
            index++;
            currentPage = (String)pages.elementAt(index);
        }
    }

    /**
     * Only paint sets this in roll mode; setText clears it.
     */
    public final boolean isTextComplete()
    {
        return finished;
    }
}
