/*
 * Base for items placed on a page. Each item stores its kind byte, row, link flag and id, its
 * layout box and its drawn position, and subclasses implement render. The colours and originY are
 * static and shared by every item; TextLine adds originY to y when drawing, so changing it moves
 * every such item at once.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public abstract class PageItem {
    public static final String[] tagNames = {"a", "input", "button", "cache", "br", "img", "tab", "return", "partline", "blank", "redirect", "struct"};
    public boolean hasLink;
    public int linkId;
    public int row;
    public byte kind;
    public int width, height;
    public int x, y;
    public static int pageTop;
    public static int originY;
    public int drawX, drawY;
    public static int colorDefault;
    public static int colorHighlight;
    public static int colorSubtle;
    public static int colorLinkBlue;
    public static int colorBackground;
    public static int colorBorder;
    public static int colorHover;
    public static int colorPanel;
    public static int colorPanelAlt;
    public static int colorAccent;
    public static int colorWhite;
    public static int colorBlue;

    static {
        // Colours are 0xRRGGBB ints passed to Graphics.setColor.
        colorDefault = 12574712;
        colorHighlight = 16631433;
        colorSubtle = 8829414;
        colorLinkBlue = 865624;
        colorBackground = 16213002;
        colorBorder = 11719149;
        colorHover = 7918079;

        colorPanelAlt = 1397123;
        colorPanel = 1397123;
        colorAccent = 9295103;
        colorWhite = 16777215;  // ffffff
        colorBlue = 0xff;       // 0000ff
    }

    /**
     * Without a link, linkId is forced to -1 and the given id is ignored.
     */
    public PageItem(byte kind, int row, int index, boolean hasLink, int linkId) {
        this.kind = kind;
        this.row = row;
        this.hasLink = hasLink;
        if (this.hasLink) {
            this.linkId = linkId;
        } else {
            this.linkId = -1;
        }

    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Moves the item without changing its size.
     */
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public abstract void render(Graphics graphics);

}
