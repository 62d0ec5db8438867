/*
 * Public-field holder for a user's profile, level, score and key/value data.
 */
package app.ui.event;

public class Style {
    public int level;
    public int age;
    public int score;
    public String dataKey;
    public String uid;
    public String nickName;
    public int sex;
    public String dataValue;
}
