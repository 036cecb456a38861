import javax.microedition.lcdui.Font;

/**
 * Font metrics are measured once, at class load.
 */
public final class GameFonts {

    public static final Font smallFont;

    public static final byte fontHeight;

    public static final byte cjkCharWidth;

    public static final byte halfFontHeight;

    static {
        Font.getDefaultFont();
        // System face, plain style, small size (Font constants 0, 0, 8).
        smallFont = Font.getFont(0, 0, 8);
        Font.getFont(0, 0, 0);
        Font.getFont(0, 0, 16);
        // Stored as byte, so a height above 127 px would wrap negative.
        fontHeight = (byte) smallFont.getHeight();
        char c = '我';
        // Width of one CJK glyph; layoutText assumes every character has this width.
        cjkCharWidth = (byte) smallFont.charWidth(c);
        halfFontHeight = (byte) (fontHeight >> 1);
    }
}
