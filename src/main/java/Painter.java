/*
 * Static drawing helpers for a fixed 240 by 320 screen: colored text and soft-key labels, numbers
 * cut from digit strip images, images drawn with a transform or clipped to a source rectangle, and
 * text wrapped to a width. Rotation codes go through mapRotation to Sprite transforms.
 * drawWrappedText also advances a scroll state machine kept in the static state, subState,
 * stateLimit and charSpacing fields together with PurchaseState.scrollLimit and scrollOffset, so
 * its effect depends on how often it has been called. Several helpers leave the Graphics color or
 * font changed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Painter {
    /**
     * One row per strip in GameData.digitImages: {glyph width in the strip, glyph height, step
     * between drawn digits}; row 0 has 11-wide, 14-high glyphs placed 10 apart.
     */
    private static byte[][] digitSizes = new byte[][]{{11, 14, 10}, {7, 8, 7}, {6, 7, 5}, {12, 16, 12}};
    /**
     * Scroll state for drawWrappedText; state and subState persist between calls, and charSpacing
     * is set to 0, 1 or 2 as the phases change.
     */
    public static byte state;
    public static short stateLimit;
    public static byte subState;
    public static byte charSpacing;

    public static void drawYesNoButtons(Graphics g, int leftLift, int rightLift) {
        // Each label is lifted by its own offset, leftLift on the left and rightLift on the right,
        // above the bottom font line. 65280 is 0x00FF00 green.
        Painter.drawText(g, "\u662f", 2, 320 - leftLift - GameFonts.fontHeight, Graphics.TOP | Graphics.LEFT, 65280);
        Painter.drawText(g, "\u5426", 238, 320 - rightLift - GameFonts.fontHeight, Graphics.TOP | Graphics.RIGHT, 65280);
    }

    public static void drawPlayReturnButtons(Graphics g, int n, int n2, int n3) {
        // Labels sit 2 pixels above the bottom font row, at x 2 on the left and right-aligned at x
        // 238.
        Painter.drawText(g, "\u70b9\u64ad", 2, 320 - GameFonts.fontHeight - 2, Graphics.TOP | Graphics.LEFT, 65280);
        Painter.drawText(g, "\u8fd4\u56de", 238, 320 - GameFonts.fontHeight - 2, Graphics.TOP | Graphics.RIGHT, 65280);
    }

    public static void fillScreenBlack(Graphics g, int n, int n2, int minY, int maxX, int maxY) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * rot 0 takes the plain drawImage path; other codes draw the whole image through drawRegion
     * with the mapped transform.
     */
    public static void drawRotatedImage(Graphics g, Image img, int rot, int x, int y, int ax) {
        if (rot == 0) {
            g.drawImage(img, x, y, ax);
            return;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Painter.mapRotation(rot), x, y, ax);
    }

    /**
     * Draws a non-negative number from a horizontal strip of ten glyphs. The first pass moves x to
     * the right edge, then digits are drawn right to left. An anchor not listed, such as TOP |
     * RIGHT, leaves x as the right edge.
     */
    public static void drawDigits(Graphics g, int value, int x, int y, int digitRegion, int anchor) {
        // Region 0, value 305, TOP|LEFT: three digits move x by 30, and the loop below draws 5, 0
        // and 3 at x+20, x+10 and the original x.
        switch (anchor) {
            case 0: 
            case Graphics.TOP | Graphics.LEFT: {
                int rest = value;
                do {
                    x += Painter.digitSizes[digitRegion][2];
                } while ((rest /= 10) != 0);
                break;
            }
            // Centered anchors move x by half the step per digit, rounded down each time, and
            // shift y up by half the glyph height.
            case Graphics.VCENTER | Graphics.HCENTER: {
                int rest = value;
                do {
                    x += Painter.digitSizes[digitRegion][2] >> 1;
                } while ((rest /= 10) != 0);
                y -= Painter.digitSizes[digitRegion][1] >> 1;
                break;
            }
            case Graphics.VCENTER | Graphics.LEFT: {
                int rest = value;
                do {
                    x += Painter.digitSizes[digitRegion][2];
                } while ((rest /= 10) != 0);
                y -= Painter.digitSizes[digitRegion][1] >> 1;
                break;
            }
            // Right anchors leave x as the right edge and only adjust y.
            case Graphics.VCENTER | Graphics.RIGHT: {
                y -= Painter.digitSizes[digitRegion][1] >> 1;
                break;
            }
            case Graphics.TOP | Graphics.HCENTER: {
                int rest = value;
                do {
                    x += Painter.digitSizes[digitRegion][2] >> 1;
                } while ((rest /= 10) != 0);
                break;
            }
            case Graphics.BOTTOM | Graphics.HCENTER: {
                int rest = value;
                do {
                    x += Painter.digitSizes[digitRegion][2] >> 1;
                } while ((rest /= 10) != 0);
                y -= Painter.digitSizes[digitRegion][1];
                break;
            }
            case Graphics.BOTTOM | Graphics.LEFT: {
                int rest = value;
                do {
                    x += Painter.digitSizes[digitRegion][2];
                } while ((rest /= 10) != 0);
                y -= Painter.digitSizes[digitRegion][1];
                break;
            }
            case Graphics.BOTTOM | Graphics.RIGHT: {
                y -= Painter.digitSizes[digitRegion][1];
            }
        }
        // Each digit is clipped to one glyph cell and the strip is shifted left by digit times
        // glyph width, so digit 7 in region 0 shows strip pixels 77 to 87. The do-while draws a
        // single 0 for value 0.
        do {
            x -= Painter.digitSizes[digitRegion][2];
            g.setClip(x, y, Painter.digitSizes[digitRegion][0], Painter.digitSizes[digitRegion][1]);
            g.drawImage(GameData.digitImages[digitRegion], x - value % 10 * Painter.digitSizes[digitRegion][0], y, Graphics.TOP | Graphics.LEFT);
        } while ((value /= 10) != 0);
        // Resets to a full-screen clip, so any clip the caller had set is lost.
        g.setClip(0, 0, 240, 320);
    }

    public static void fillRect(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static void drawOutlinedText(Graphics g, String str, int n, int n2, int n3, int color, int shadowColor) {
        // The main copy is centered at x 120 on baseline 315; the font and color stay set on g
        // afterwards.
        g.setFont(GameFonts.smallFont);
        g.setColor(shadowColor);
        // The three copies offset down, right and diagonally form a drop shadow in shadowColor.
        // They must be drawn before the main text in color so the main text ends on top.
        g.drawString(str, 120, 316, Graphics.BASELINE | Graphics.HCENTER);
        g.drawString(str, 121, 315, Graphics.BASELINE | Graphics.HCENTER);
        g.drawString(str, 121, 316, Graphics.BASELINE | Graphics.HCENTER);
        g.setColor(color);
        g.drawString(str, 120, 315, Graphics.BASELINE | Graphics.HCENTER);
    }

    /**
     * Returns the text position after what was drawn, so the caller can resume from it. Each line
     * grows charCount one character at a time until charsWidth reaches maxWidth, then draws one
     * character fewer and moves on; a line holding the text end draws the rest and returns at
     * once.
     */
    public static int drawWrappedText(Graphics g, int x, int y, char[] chars, int textPos, int maxLines, int maxWidth, int color, int anchor) {
        g.setColor(color);
        g.setFont(GameFonts.smallFont);
        int len = chars.length;
        lines: for (int line = 0; line < maxLines; ++line) {
            int charCount = 1;
            while (textPos < len) {
                int textWidth;
                // If one character alone reaches maxWidth, nothing is drawn and textPos stays put,
                // so later lines repeat the same attempt.
                if ((textWidth = GameFonts.smallFont.charsWidth(chars, textPos, charCount)) >= maxWidth) {
                    g.drawChars(chars, textPos, charCount - 1, x, y + line * GameFonts.fontHeight, anchor);
                    textPos += charCount - 1;
                    continue lines;
                }
                if (textPos + charCount < len) {
                    ++charCount;
                    continue;
                }
                // This switch runs only on calls that reach the end of the text, so the counters
                // below count such calls.
                switch (state) {
                    case 0: {
                        // Tests whether the last line's bottom reaches into the bottom font row of
                        // the screen.
                        if (y + (line + 1) * GameFonts.fontHeight > 320 - GameFonts.fontHeight) {
                            switch (subState) {
                                case 0: {
                                    // Counting from 0, the 26th such call passes 25, sets
                                    // charSpacing 1 and moves to state 1.
                                    if (++PurchaseState.scrollLimit <= 25) break;
                                    charSpacing = 1;
                                    state = 1;
                                    PurchaseState.scrollLimit = 0;
                                    break;
                                }
                                case 1: {
                                    // Waits until the count equals -stateLimit; with stateLimit
                                    // -40 that is the 40th call.
                                    if (++PurchaseState.scrollLimit != -stateLimit) break;
                                    PurchaseState.scrollLimit = 0;
                                    subState = 2;
                                    break;
                                }
                                case 2: {
                                    Painter.charSpacing = 0;
                                    if (++PurchaseState.scrollLimit <= 25) break;
                                    subState = 0;
                                }
                            }
                        }
                        break;
                    }
                    case 1: {
                        // State 1 holds while the last line still reaches the bottom row; once it
                        // fits, stateLimit records PurchaseState.scrollOffset at that moment.
                        if (y + (line + 1) * GameFonts.fontHeight > 320 - GameFonts.fontHeight) break;
                        Painter.charSpacing = 0;
                        PurchaseState.scrollLimit = 0;
                        state = 2;
                        stateLimit = PurchaseState.scrollOffset;
                        break;
                    }
                    case 2: {
                        // After another 26 calls charSpacing becomes 2 and state 0 resumes in
                        // subState 1, which waits on the recorded stateLimit.
                        if (++PurchaseState.scrollLimit <= 25) break;
                        PurchaseState.scrollLimit = 0;
                        Painter.charSpacing = 2;
                        state = 0;
                        subState = 1;
                    }
                }
                g.drawChars(chars, textPos, charCount, x, y + line * GameFonts.fontHeight, anchor);
                textPos += charCount;
                return textPos;
            }
            // Reached when no text remains at the start of a line.
            return textPos;
        }
        // Reached when all maxLines were filled before the text end.
        return textPos;
    }

    /**
     * Codes 1 to 7 map onto MIDP Sprite transforms; 0 and any other value give TRANS_NONE.
     */
    private static final int mapRotation(int n) {
        switch (n) {
            case 1: {
                return Sprite.TRANS_MIRROR;
            }
            case 2: {
                return Sprite.TRANS_MIRROR_ROT180;
            }
            case 3: {
                return Sprite.TRANS_ROT180;
            }
            case 4: {
                return Sprite.TRANS_ROT90;
            }
            case 5: {
                return Sprite.TRANS_MIRROR_ROT90;
            }
            case 6: {
                return Sprite.TRANS_MIRROR_ROT270;
            }
            case 7: {
                return Sprite.TRANS_ROT270;
            }
        }
        return Sprite.TRANS_NONE;
    }

    public static void drawClippedImage(Graphics g, Image img, int sx, int sy, int sw, int sh, int rot, int dx, int dy) {
        // A zero or negative source width or height draws nothing.
        if (sw <= 0 || sh <= 0) {
            return;
        }
        if (rot == 0) {
            // The clip cuts the source rectangle out of the whole image: sx 16, sy 8 drawn at
            // (100, 50) puts the image at (84, 42) with the clip at (100, 50, sw, sh). The clip is
            // then widened to 1000 by 1000, past the screen.
            g.setClip(dx, dy, sw, sh);
            g.drawImage(img, dx - sx, dy - sy, 0);
            g.setClip(0, 0, 1000, 1000);
            return;
        }
        // drawRegion copies just the source rectangle and leaves the clip untouched; an anchor of
        // 0 counts as TOP|LEFT in MIDP.
        g.drawRegion(img, sx, sy, sw, sh, Painter.mapRotation(rot), dx, dy, 0);
    }
}
