import javax.microedition.lcdui.Graphics;

/**
 * Bitmap font read from a .vfn resource: one byte line height, one byte first character, one byte
 * glyph count, an advance byte for each glyph, then for each glyph one byte for each row, bit 7
 * the leftmost pixel. Characters outside the font advance by the first glyph's width.
 */
public class TextRenderer {
    private final int lineHeight;
    private final int firstChar;
    private final int glyphCount;
    private final byte[] data;
    private final int clipWidth;
    private final int clipHeight;

    public TextRenderer(byte[] vfnData, int width, int height) {
        data = vfnData;
        lineHeight = vfnData[0] & 0xFF;
        firstChar = vfnData[1] & 0xFF;
        glyphCount = vfnData[2] & 0xFF;
        clipWidth = width;
        clipHeight = height;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    private int glyphIndex(char c) {
        int index = c - firstChar;
        return index >= 0 && index < glyphCount ? index : -1;
    }

    private int advance(char c) {
        int index = glyphIndex(c);
        return data[3 + (index < 0 ? 0 : index)] & 0xFF;
    }

    public int textWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += advance(text.charAt(i));
        }
        return width;
    }

    /** anchor takes the MIDP bits: HCENTER 1, RIGHT 8, BOTTOM 32 and BASELINE 64; others mean left, top. */
    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth(text) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth(text);
        }
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= lineHeight;
        }
        if (y >= clipHeight || y + lineHeight <= 0) {
            return;
        }
        int glyphs = 3 + glyphCount;
        for (int i = 0; i < text.length() && x < clipWidth; i++) {
            char c = text.charAt(i);
            int index = glyphIndex(c);
            if (index >= 0) {
                int rowStart = glyphs + index * lineHeight;
                for (int row = 0; row < lineHeight; row++) {
                    int bits = data[rowStart + row] & 0xFF;
                    int col = 0;
                    while (bits != 0) {
                        if ((bits & 0x80) != 0) {
                            int run = 0;
                            while ((bits & 0x80) != 0) {
                                run++;
                                bits = (bits << 1) & 0xFF;
                            }
                            g.fillRect(x + col, y + row, run, 1);
                            col += run;
                        } else {
                            bits = (bits << 1) & 0xFF;
                            col++;
                        }
                    }
                }
            }
            x += advance(c);
        }
    }
}
