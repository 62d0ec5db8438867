/*
 * Public-field holder for a user's profile, level, honor, status, score, win/loss counts and
 * key/value data.
 */
package app.ui.event;

public class Settings {
    public int age;
    public int sex;
    public int level;
    public int honor;
    public int status;
    public int score;
    public String dataKey;

    public int lost;
    public int win;

    public String dataValue;
    public String uid;
    public String nickName;
}
