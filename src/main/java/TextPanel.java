/*
 * Splits text into lines and pages that fit a box of the set width and height in the set font,
 * then draws either one page or every line. Each setter re-runs layout, which cuts the text at
 * "/n" and "/p" markers and wraps each piece by measured pixel width. Layout also records in pages
 * the index of each page's first line, and draw reads those indexes as a half-open range. Layout
 * produces no lines until a font is set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Word-wrapped text in a box. A literal "/n" in the text breaks the line and "/p" starts a new
 * page; a page also ends when its lines fill the box height.
 */
public class TextPanel {
    private int width;
    private int height;
    private Font font;
    private String text = "";
    private Vector lines = new Vector();
    // index of the first line of each page
    private Vector pages = new Vector();

    public void setBounds(int w, int h) {
        width = w;
        height = h;
        layout();
    }

    public void setSize(int w, int h) {
        setBounds(w, h);
    }

    public void setFont(Font f) {
        font = f;
        layout();
    }

    public void setText(String s) {
        text = s;
        layout();
    }

    /**
     * Height of all lines.
     */
    public int textHeight() {
        return lines.size() * font.getHeight();
    }

    /**
     * Number of pages.
     */
    public int getLength() {
        return pages.size();
    }

    public void draw(Graphics g, int x, int y, int color) {
        draw(g, x, y, color, -1);
    }

    /**
     * Draws one page, or every line when page is -1.
     */
    public void draw(Graphics g, int x, int y, int color, int page) {
        int first = 0;
        int end = lines.size();
        if (page > -1) {
            // A page index past the last page draws nothing.
            if (page >= pages.size()) {
                return;
            }
            // A page runs from its own start index up to the next page's start, or to the last
            // line for the final page.
            first = ((Integer) pages.elementAt(page)).intValue();
            if (page + 1 < pages.size()) {
                end = ((Integer) pages.elementAt(page + 1)).intValue();
            }
        }
        g.setFont(font);
        g.setColor(color);
        for (int i = first; i < end; i++) {
            // Anchor 20 is TOP|LEFT, so each line's y is its top edge.
            g.drawString((String) lines.elementAt(i), x, y + (i - first) * font.getHeight(), 20);
        }
    }

    private void layout() {
        lines.removeAllElements();
        pages.removeAllElements();
        if (font == null || text == null) {
            return;
        }
        // perPage is at least 1, so a box shorter than one font line still holds one line per
        // page; for example, height 50 with a 12-pixel font gives 4.
        int perPage = Math.max(1, height / font.getHeight());
        pages.addElement(new Integer(0));
        int pos = 0;
        // Using <= means empty text still yields one empty line.
        while (pos <= text.length()) {
            int lineBreak = indexOrEnd(text.indexOf("/n", pos));
            int pageBreak = indexOrEnd(text.indexOf("/p", pos));
            int end = Math.min(lineBreak, pageBreak);
            wrap(text.substring(pos, end), perPage);
            if (end == text.length()) {
                break;
            }
            // A "/p" opens a page only if the current page already holds a line, so repeated or
            // leading markers make no empty page.
            if (end == pageBreak && lines.size() > ((Integer) pages.lastElement()).intValue()) {
                pages.addElement(new Integer(lines.size()));
            }
            // Skips the two-character marker.
            pos = end + 2;
        }
    }

    private int indexOrEnd(int index) {
        return index < 0 ? text.length() : index;
    }

    /**
     * Breaks one paragraph into lines that fit the width, at spaces where it can.
     */
    private void wrap(String paragraph, int perPage) {
        int start = 0;
        do {
            int end = start;
            int lastSpace = -1;
            while (end < paragraph.length() && font.substringWidth(paragraph, start, end - start + 1) <= width) {
                if (paragraph.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            // A cut inside a word moves back to the last space after start. A lone character wider
            // than the box is still taken, so the loop always advances.
            if (end < paragraph.length() && paragraph.charAt(end) != ' ') {
                if (lastSpace > start) {
                    end = lastSpace;
                } else if (end == start) {
                    end++;
                }
            }
            addLine(paragraph.substring(start, end), perPage);
            start = end;
            // Spaces after a break are dropped, but leading spaces at the start of a paragraph are
            // kept.
            while (start < paragraph.length() && start > 0 && paragraph.charAt(start) == ' ') {
                start++;
            }
        } while (start < paragraph.length());
    }

    private void addLine(String line, int perPage) {
        int pageStart = ((Integer) pages.lastElement()).intValue();
        // A new page starts once the current page already holds perPage lines.
        if (lines.size() - pageStart >= perPage) {
            pages.addElement(new Integer(lines.size()));
        }
        lines.addElement(line);
    }
}
