package app.ui.event;

public class Record {
    public int count;
    public int offset;
    public int flags;
    public String label;
    public String message;
    public String key;
    public String caption;
    public String url;
    public int index;
    public int level;
}
