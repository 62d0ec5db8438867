/*
 * Page element that shows a text label, always as a link, inside a rounded outline; focus changes
 * only the text color.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public final class LabelItem extends PageItem {

    private String label;

    public LabelItem(int row, int index, int linkId) {
        super((byte) 2, row, index, true, linkId);
    }

    public final void setLabel(String name, String label, int softKey) {
        this.label = label;
    }

    public final void render(Graphics g) {
        this.drawX = this.x;
        this.drawY = this.y + PageItem.originY;
        if (this.linkId == BrowserCanvas.focusIndex) {
            g.setColor(0x013B61);
            g.drawRoundRect(this.drawX, this.drawY, width, height, 3, 3);
            g.setColor(PageItem.colorWhite);
        } else {
            g.setColor(0x013B61);
            g.drawRoundRect(this.drawX, this.drawY, width, height, 3, 3);
            g.setColor(PageItem.colorAccent);
        }
        if (label != null) {
            // Anchor 17 is HCENTER | TOP, so the text is centered on the box's midpoint, one pixel
            // below its top.
            g.drawString(label, this.drawX + (width >> 1), this.drawY + 1, 17);
        }
    }
}
