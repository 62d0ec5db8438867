package app.ui.event;

public class Style {
    public int borderWidth;
    public int marginX;
    public int marginY;
    public String icon;
    public String caption;
    public String hint;
    public int align;
    public String font;
}
