/*
 * Carries an action code, a sub-code and a message to an ActionHandler's handleEvent.
 */
package app.ui.event;

public class Action {
    int code;
    private int subCode;
    private String message;

    public Action(int code, int subCode, String message) {
        this.code = code;
        this.subCode = subCode;
        this.message = message;
    }

    // 获取动作代码
    public int getCode() {
        return this.code;
    }

    public int getSubCode() {
        return this.subCode;
    }

    public String getMessage() {
        return this.message;
    }
}
