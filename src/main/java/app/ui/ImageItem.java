/*
 * Page element that draws one image from the shared image list, aligned across the screen and
 * within its row, with a link marker when it has a link.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends PageItem {

    private int imageIndex;
    private int alignX;
    private int alignY;

    public ImageItem(int row, int index, boolean hasLink, int linkId) {
        super((byte) 5, row, index, hasLink, linkId);
    }

    public final void setLayout(int imageIndex, int alignX, int alignY) {
        this.imageIndex = imageIndex;
        this.alignX = alignX;
        this.alignY = alignY;
    }

    public final void render(Graphics g) {
        Image img;
        // Indices are 1-based: 0, negatives or values above the list size use the error image,
        // e.g. index 3 with two images loaded.
        if (imageIndex <= 0 || imageIndex > BaseCanvas.images.size()) {
            img = BrowserCanvas.errorImage;
        } else {
            img = (Image) BaseCanvas.images.elementAt(imageIndex - 1);
        }

        this.drawX = this.x;
        this.drawY = this.y;

        switch (alignX) {
            case 2: // centered
                // Since >> binds looser than -, this is (screenWidth - width) / 2, e.g. (240 -
                // 100) >> 1 = 70.
                this.drawX = BaseCanvas.screenWidth - width >> 1;
                break;
            case 3: // right-aligned
                this.drawX = BaseCanvas.screenWidth - width - 5;
                break;
        }

        int h = this.height;
        // Line height is the gap to the next row's top. The last row uses the item's own height,
        // so vertical alignment has no effect there.
        if (row < BrowserCanvas.rowTops.getSize() - 1) {
            h = BrowserCanvas.rowTops.get(row + 1) - BrowserCanvas.rowTops.get(row);
        }

        switch (alignY) {
            case 2: // middle of the line
                this.drawY += h - this.height >> 1;
                break;
            case 3: // bottom of the line
                this.drawY += h - this.height;
                break;
        }

        this.drawY += PageItem.originY;

        if (hasLink) {
            g.setColor(PageItem.colorBlue);
            if (linkId == BrowserCanvas.focusIndex) {
                // A focused link gets a filled box one pixel larger on every side, drawn before
                // the image. Other links get an underline one pixel below it.
                g.fillRect(drawX - 1, drawY - 1, width + 2, height + 2);
            } else {
                g.drawLine(drawX, drawY + height + 1, drawX + width, drawY + height + 1);
            }
        }

        if (img != null) {
            // Anchor 0x14 is TOP | LEFT.
            g.drawImage(img, drawX, drawY, 0x14);
        } else {
            g.drawRect(drawX, drawY, width, height);
        }
    }
}
