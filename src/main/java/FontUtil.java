/*
 * Creates and draws with three font slots: 0 for a menu item, 1 for the selected menu item, 2 for
 * other text. Each slot's style, size and color sit at the same index in the three parallel
 * tables. loadFonts must fill the fonts array before getHeight, stringWidth or drawString use it,
 * and drawString also needs graphics set first.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 字体：0 菜单项，1 选中的菜单项，2 其他文字
public final class FontUtil {
    public static Graphics graphics;
    public static String resourcePrefix = "";
    public static Font[] fonts = new Font[3];
    public static final int[] fontStyles = { Font.STYLE_BOLD, Font.STYLE_BOLD, Font.STYLE_PLAIN };
    public static final int[] fontSizes = { Font.SIZE_MEDIUM, Font.SIZE_MEDIUM, Font.SIZE_SMALL };
    public static final int[] fontColors = { 0xC8C8C8, 0xFFD232, 0xFFFFFF };

    public static final void loadFonts(Class owner) {
        for (int i = 0; i < fonts.length; i++) {
            loadFont(i);
        }
    }

    public static final void loadFont(int font) {
        fonts[font] = Font.getFont(Font.FACE_PROPORTIONAL, fontStyles[font], fontSizes[font]);
    }

    public static final int getHeight(int font) {
        return fonts[font].getHeight();
    }

    public static final int stringWidth(int font, String text) {
        return fonts[font].stringWidth(text);
    }

    public static final void drawString(int font, String text, int x, int y, int anchor) {
        graphics.setFont(fonts[font]);
        graphics.setColor(fontColors[font]);
        // Adding Graphics.TOP makes y always the top edge of the text, so the caller's anchor only
        // chooses the horizontal alignment.
        graphics.drawString(text, x, y, anchor | Graphics.TOP);
    }
}
