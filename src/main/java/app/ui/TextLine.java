/*
 * A page item of kind 8 that draws one string repeated across the screen, or a two-pixel separator
 * when given no string, centred vertically in its area. setRepeatedText must run before render,
 * since it sets x, the area height and the colour.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public final class TextLine extends PageItem {
    private String text;
    private int areaHeight;
    private int rowHeight;
    private int textColor;

    public TextLine(int row, int index, boolean hasLink, int linkId) {
        super((byte) 8, row, index, hasLink, linkId);
    }

    public final void setRepeatedText(String value, int x, int height, int color) {
        if (value != null) {
            this.text = "";
            this.rowHeight = BaseCanvas.lineHeight;
            int stringWidth = BaseCanvas.font.stringWidth(value);
            // Repeats as many copies as fit between equal margins of x; on a 240 px screen with x
            // 10 and a 6 px string, that is 220 / 6 = 36 copies.
            int count = (BaseCanvas.screenWidth - (x << 1)) / stringWidth;

            for (int i = 0; i < count; ++i) {
                this.text = (new StringBuffer(String.valueOf(this.text))).append(value).toString();
            }
        } else {
            // text stays null, so render draws the separator, which is 2 px tall.
            this.rowHeight = 2;
        }

        this.x = x;
        this.areaHeight = height;
        this.textColor = color;
    }

    public final void render(Graphics graphics) {
        this.drawX = this.x;
        this.drawY = this.y + originY;
        // Centres the row in its area; areaHeight 20 with rowHeight 16 moves it down 2 px.
        this.drawY += this.areaHeight - this.rowHeight >> 1;
        if (this.text != null) {
            // The value -16777216 picks the shared colorDefault instead.
            if (this.textColor != -16777216) {
                graphics.setColor(this.textColor);
            } else {
                graphics.setColor(colorDefault);
            }

            graphics.drawString(this.text, this.drawX, this.drawY, 20);
        } else {
            // No text: draw a two-tone separator line
            graphics.setColor(0);
            // Ends at screenWidth - drawX, so both margins match.
            graphics.drawLine(this.drawX, this.drawY, BaseCanvas.screenWidth - this.drawX, this.drawY);
            graphics.setColor(3568808);
            graphics.drawLine(this.drawX, this.drawY + 1, BaseCanvas.screenWidth - this.drawX, this.drawY + 1);
        }
    }
}
