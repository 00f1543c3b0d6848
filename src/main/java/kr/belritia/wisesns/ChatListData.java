/*
 * Holds one chat room as stored locally: room fields set once in the constructor, plus a member
 * list. parseTitleString turns these into the title shown for the room.
 */
package kr.belritia.wisesns;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import kr.belritia.wisesns.util.Util;

public class ChatListData {
    public String group;
    public String count;
    public String title;
    public String mytitle;
    public double timestamp;
    public int unreadcount;
    public String message;
    public String name;
    public String mobile;
    public int lasttype;
    public double lastidx;

    public ArrayList<ChatUserData> chatUserList;

    public ChatListData(String _group, String _count, String _title, String _mytitle, double _timestamp, int _unreadcount, String _message, String _name, String _mobile, int _lasttype, double _lastidx) {
        group = _group;
        count = _count;
        title = _title;
        mytitle = _mytitle;
        timestamp = _timestamp;
        unreadcount = _unreadcount;
        message = _message;
        name = _name;
        mobile = _mobile;
        lasttype = _lasttype;
        lastidx = _lastidx;
        chatUserList = new ArrayList<>();
    }

    public void addChatUser(ChatUserData chatUserData) {
        chatUserList.add(chatUserData);
    }

    /**
     * Clears the current member list and then keeps the caller's list object itself. Later changes
     * to that list show up here, and anyone still holding the old list sees it emptied.
     */
    public void addChatUsers(ArrayList<ChatUserData> chatUserDatas) {
        chatUserList.clear();
        chatUserList = chatUserDatas;
    }

    /**
     * When mytitle is empty, title is split on single spaces and every word equal to the device
     * name is dropped, with each kept word followed by a space; with device name "B", "A B C"
     * gives "A C ". A non-empty mytitle is used as is. A null member list or an empty result gives
     * the endchatroom string.
     */
    public String parseTitleString(Context mContext) {
        String myname = Util.Device.getDeviceName(mContext);
        StringBuffer result = new StringBuffer();
        if(chatUserList != null) {
            if (TextUtils.isEmpty(mytitle)) {
                String[] names = title.split(" ");
                for (String nm : names) {
                    if (!nm.equals(myname))
                        result.append(nm).append(" ");
                }
            }else{
                result.append(mytitle);
            }
        }
        if(TextUtils.isEmpty(result.toString())){
            result.setLength(0);
            result.append(mContext.getString(R.string.endchatroom));
        }
        return result.toString();
    }
}
