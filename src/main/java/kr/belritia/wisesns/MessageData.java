/*
 * Plain holder for one message, filled through the constructor in parameter order and read through
 * public fields; idx and timestamp are stored as doubles.
 */
package kr.belritia.wisesns;

public class MessageData {
    public double idx;
    public String group;
    public String mobile;
    public String message;
    public int type;
    public int readcount;
    public double timestamp;
    public String name;

    public MessageData(double idx, String group, String mobile, String message, int type, int readcount, double timestamp, String name) {
        this.idx = idx;
        this.group = group;
        this.mobile = mobile;
        this.message = message;
        this.type = type;
        this.readcount = readcount;
        this.timestamp = timestamp;
        this.name = name;
    }
}
