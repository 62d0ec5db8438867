package app.ui.event;

public class Action {
    int code;
    private int value;
    private String label;

    public Action(int code, int value, String label) {
        this.code = code;
        this.value = value;
        this.label = label;
    }

    // 获取动作代码
    public int getCode() {
        return this.code;
    }

    public int getValue() {
        return this.value;
    }

    public String getLabel() {
        return this.label;
    }
}
