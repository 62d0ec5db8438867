/*
 * Public-field data holder for a user's profile, a key/value pair, a URL, a score and a type.
 */
package app.ui.event;

public class Record {
    public int sex;
    public int age;
    public int time;
    public String uid;
    public String dataKey;
    public String dataValue;
    public String nickName;
    public String url;
    public int score;
    public int type;
}
