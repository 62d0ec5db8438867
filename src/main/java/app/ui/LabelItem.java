package app.ui;

import javax.microedition.lcdui.Graphics;

public final class LabelItem extends Element2 {

    private String label;

    public LabelItem(int value, int value2, int value3) {
        super((byte) 2, value, value2, true, value3);
    }

    public final void setLabel(String labelText, String widthText, int size) {
        this.label = widthText;
    }

    public final void render(Graphics g) {
        this.drawX = this.x;
        this.drawY = this.y + Element2.lineHeight;
        if (this.linkId == BrowserCanvas.focusIndex) {
            g.setColor(0x013B61);
            g.drawRoundRect(this.drawX, this.drawY, width, height, 3, 3);
            g.setColor(Element2.colorWhite);
        } else {
            g.setColor(0x013B61);
            g.drawRoundRect(this.drawX, this.drawY, width, height, 3, 3);
            g.setColor(Element2.colorAccent);
        }
        if (label != null) {
            g.drawString(label, this.drawX + (width >> 1), this.drawY + 1, 17);
        }
    }
}
