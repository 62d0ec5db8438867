package app.ui.event;

public class Settings {
    public int rows;
    public int columns;
    public int fontSize;
    public int fontStyle;
    public int colorValue;
    public int colorIndex;
    public String footer;

    public int spacing;
    public int padding;

    public String name;
    public String title;
    public String subtitle;
}
