/*
 * Draws one line of page text in one of three styles: focused link, unfocused link or plain.
 * setFont measures the text with the chosen system font, and those width and height values place
 * the link underline. They stay 0 until setFont is called.
 */
package app.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLabel extends PageItem {

    private String text;
    private int color;
    private int fontStyle;
    private int fontSize;
    
    public TextLabel(String text, int row, int index, boolean linked, int linkId){
        super((byte) 0, row, index, linked, linkId);
        this.text = text;
    }
    
    public final void setFont(int color, int fontStyle, int fontSize){
        this.color = color;
        this.fontStyle = fontStyle;
        this.fontSize = fontSize;
        // Width and height come from this style and size, so they match what applyColorAndFont
        // selects when drawing.
        Font font = Font.getFont(Font.FACE_SYSTEM, this.fontStyle, this.fontSize);
        width = font.stringWidth(text);
        height = font.getHeight();
    }
    
    private void applyColorAndFont(Graphics g){
        // The color is applied only when it differs from this sentinel, leaving the style color
        // already set by render. The font is swapped only when it differs from small plain.
        if (color != -16777216) {
            g.setColor(color);
        }
        if (fontSize != Font.SIZE_SMALL || fontStyle != Font.STYLE_PLAIN) {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, fontStyle, fontSize));
        }
    }
    
    public final void render(Graphics g){
        // Nothing is drawn for null or empty text. The vertical position is shifted by
        // PageItem.originY, and anchor 20 is TOP | LEFT.
        if (text == null || text.length() == 0) {
            return;
        }
        drawX = x;
        drawY = y + PageItem.originY;
        
        if (hasLink) {
            // Focused link: the underline, then two copies of the text offset one pixel up-left
            // and down-right in a second color, then the text itself on top.
            if (linkId == BrowserCanvas.focusIndex) {
                g.setColor(PageItem.colorHighlight);
                g.drawLine(drawX, drawY + height, drawX + width, drawY + height);
                g.setColor(6177536);
                g.drawString(text, drawX - 1, drawY - 1, 20);
				g.drawString(text, drawX + 1, drawY + 1, 20);
                g.setColor(PageItem.colorHighlight);
                applyColorAndFont(g);
                g.drawString(text, drawX, drawY, 20);
                return;
            }
            /* unfocused link style */
            g.setColor(PageItem.colorSubtle);
            g.drawLine(drawX, drawY + height, drawX + width, drawY + height);
            g.setColor(PageItem.colorSubtle);
            applyColorAndFont(g);
            g.drawString(text, drawX, drawY, 20);
            return;
        }
        /* plain text style */
        g.setColor(PageItem.colorDefault);
        applyColorAndFont(g);
        g.drawString(text, drawX, drawY, 20);
    }
}
