/*
 * Wraps the phone's small plain system font; create sets ascent from the baseline position, and
 * width gives the measure that GameData.wrapText uses.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// the menus' text renderer, drawn with a system font of the phone
public final class TextFont {
  int ascent;
  private Font font;

  static TextFont create() {
    TextFont textFont = new TextFont();
    textFont.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    textFont.ascent = textFont.font.getBaselinePosition();
    return textFont;
  }

  int lineHeight() {
    return font.getHeight();
  }

  int width(String s) {
    return font.stringWidth(s);
  }

  void draw(Graphics g, String s, int x, int y, int anchor) {
    g.setFont(font);
    g.drawString(s, x, y, anchor);
  }

  void drawPart(Graphics g, String s, int offset, int length, int x, int y, int anchor) {
    g.setFont(font);
    // Draws only length characters from offset, using the same font.
    g.drawSubstring(s, offset, length, x, y, anchor);
  }
}
