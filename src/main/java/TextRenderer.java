import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the game's texts with glyphs cut from one image. The text file is UTF-8 with one text a
 * line, the line number (from 0) being the text id; '|' forces a line break. Besides single
 * texts it keeps one current block, a text wrapped to a width, of which a window of lines is
 * shown from scrollPos.
 */
public final class TextRenderer {
    public int charWidth = 7;
    public int charSpacing = 0;
    public int lineHeight = 13;
    public int scrollPos;
    public int maxScroll;
    public int blockWidth;
    public int lineCount;
    private Image glyphs;
    private int glyphsPerRow;
    private String source;
    private String[] texts = new String[0];
    private Vector lines = new Vector();
    private int visibleLines;

    /**
     * glyphsPerRow is the number of glyphs in one row of the sheet. The sheet holds printable
     * ASCII from the space on, each glyph in a cell of charWidth × lineHeight pixels.
     */
    public TextRenderer(String path, Image glyphs, int glyphsPerRow) throws Exception {
        this.glyphs = glyphs;
        this.glyphsPerRow = glyphsPerRow;
        InputStream is = getClass().getResourceAsStream(path);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int got;
        while ((got = is.read(buffer)) > 0) {
            bytes.write(buffer, 0, got);
        }
        is.close();
        source = new String(bytes.toByteArray(), "UTF-8");
    }

    /**
     * Keeps the texts with ids from first up to, not including, end; others read as empty.
     */
    public final void setRange(int first, int end) {
        texts = new String[end];
        int start = 0;
        for (int id = 0; id < end && start <= source.length(); ++id) {
            int stop = source.indexOf('\n', start);
            if (stop < 0) {
                stop = source.length();
            }
            if (id >= first) {
                texts[id] = source.substring(start, stop);
            }
            start = stop + 1;
        }
    }

    private String getText(int textId) {
        if (textId < 0 || textId >= texts.length || texts[textId] == null) {
            return "";
        }
        return texts[textId];
    }

    public final int getStringWidth(int textId) {
        return getText(textId).length() * (charWidth + charSpacing);
    }

    /**
     * One text on one line; a forced break shows as a space.
     */
    public final void drawString(Graphics g, int textId, int x, int y, int anchor) {
        drawLine(g, getText(textId).replace('|', ' '), x, y, anchor);
    }

    public final void drawNumber(Graphics g, int value, int x, int y, int anchor) {
        drawLine(g, String.valueOf(value), x, y, anchor);
    }

    /**
     * Anchors LEFT, RIGHT and HCENTER place the line horizontally; y is always its top.
     */
    private void drawLine(Graphics g, String line, int x, int y, int anchor) {
        int advance = charWidth + charSpacing;
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= line.length() * advance;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= line.length() * advance / 2;
        }
        for (int i = 0; i < line.length(); ++i) {
            int glyph = line.charAt(i) - 32;
            if (glyph < 0 || glyph > 94) {
                glyph = '?' - 32;
            }
            g.drawRegion(glyphs, (glyph % glyphsPerRow) * charWidth, (glyph / glyphsPerRow) * lineHeight,
                    charWidth, lineHeight, 0, x + i * advance, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Wraps the text at spaces into lines of at most width pixels, breaking a longer word where it
     * must, and makes it the current block from its first line. height is the window: lines
     * beyond it can be scrolled to, and a height below one line shows the whole block unscrolled.
     */
    public final void setText(int textId, int width, int height) {
        String text = getText(textId);
        int maxChars = width / (charWidth + charSpacing);
        lines.removeAllElements();
        int start = 0;
        while (start <= text.length()) {
            int stop = text.indexOf('|', start);
            if (stop < 0) {
                stop = text.length();
            }
            String part = text.substring(start, stop);
            do {
                int cut = part.length();
                if (cut > maxChars) {
                    cut = part.lastIndexOf(' ', maxChars);
                    if (cut <= 0) {
                        cut = maxChars;
                    }
                }
                lines.addElement(part.substring(0, cut));
                part = part.substring(cut).trim();
            } while (part.length() > 0);
            start = stop + 1;
        }
        lineCount = lines.size();
        blockWidth = 0;
        for (int i = 0; i < lineCount; ++i) {
            int w = ((String) lines.elementAt(i)).length() * (charWidth + charSpacing);
            if (w > blockWidth) {
                blockWidth = w;
            }
        }
        visibleLines = height / lineHeight;
        if (visibleLines < 1) {
            visibleLines = lineCount;
        }
        maxScroll = lineCount > visibleLines ? lineCount - visibleLines : 0;
        scrollPos = 0;
    }

    public final void setScroll(int pos) {
        scrollPos = pos < 0 ? 0 : (pos > maxScroll ? maxScroll : pos);
    }

    public final void scrollDown(int n) {
        setScroll(scrollPos + n);
    }

    public final void scrollUp(int n) {
        setScroll(scrollPos - n);
    }

    public final void drawText(Graphics g, int x, int y, int anchor) {
        drawLines(g, x, y, scrollPos, visibleLines, anchor);
    }

    public final void drawLines(Graphics g, int x, int y, int first, int count, int anchor) {
        for (int i = first; i < first + count && i < lineCount; ++i) {
            drawLine(g, (String) lines.elementAt(i), x, y + (i - first) * lineHeight, anchor);
        }
    }

    public final int getTextHeight() {
        return lineCount * lineHeight;
    }
}
