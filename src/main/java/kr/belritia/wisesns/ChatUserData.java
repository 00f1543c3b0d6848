/*
 * Plain holder for one member of a chat group: group id, mobile number, name, and start and last
 * talk times as doubles, the same fields as the talkuser table.
 */
package kr.belritia.wisesns;

public class ChatUserData {
    public String group;
    public String mobile;
    public String name;
    public double starttalk;
    public double lasttalk;
    public ChatUserData(String group, String mobile,String name,double startTime,double lastTime) {
        this.group = group;
        this.mobile=mobile;
        this.name=name;
        this.starttalk=startTime;
        this.lasttalk=lastTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
