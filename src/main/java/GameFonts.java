/*
 * Measures the small system font once at class load and exposes its height, half its height and
 * the width of one CJK glyph, for use in text layout.
 */
import javax.microedition.lcdui.Font;

public final class GameFonts {

    public static final Font smallFont;

    public static final byte fontHeight;

    public static final byte cjkCharWidth;

    public static final byte halfFontHeight;

    static {
        // Only smallFont is kept; the results of the other font lookups are discarded.
        Font.getDefaultFont();
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        fontHeight = (byte) smallFont.getHeight();
        cjkCharWidth = (byte) smallFont.charWidth('我');
        halfFontHeight = (byte) (fontHeight >> 1);
    }
}
