/*
 * Feeds a ListView of chat rooms from m_List, filtered by searchStr into m_SearchList, and opens
 * TalkActivity for a tapped room. Rooms whose last message is empty are pruned from m_List when
 * getCount runs with no search and whenever getItem runs. Each getView binds the title, last
 * message, date and unread count, then starts network requests whose replies set the row image
 * through Glide. ViewHolder.group lets late replies skip rows that were rebound in the meantime.
 * deleteChatRoom removes a room through DbOpenHelper and reloads the list from the database.
 */
package kr.belritia.wisesns;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.wasabeef.glide.transformations.GrayscaleTransformation;

import kr.belritia.wisesns.talk.TalkActivity;
import kr.belritia.wisesns.talk.TalkPresenter;
import kr.belritia.wisesns.util.ApiNetworkUtil;
import kr.belritia.wisesns.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Positions index m_List when searchStr is empty and m_SearchList otherwise. m_SearchList is
 * rebuilt only in getCount, so getView, getItem and onItemClick rely on getCount having run for the
 * current searchStr.
 */
public class ChatRoomAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    /**
     * Every room, in the order given by addChatListDatas or by the database reload in
     * deleteChatRoom.
     */
    public ArrayList<ChatListData> m_List;
    public ArrayList<ChatListData> m_SearchList;
    static class ViewHolder {
        ImageView chatroomImage;
        TextView chatroomTitle;
        TextView chatroomTalktext;
        TextView chatroomTime;
        TextView chatroomUnreadCount;
        /**
         * Group of the room this row was last bound to; getView writes it on each bind, and the
         * network callbacks compare it with their own room before touching the image.
         */
        String group;
    }

    /**
     * Matching uses String.contains, so it is case-sensitive, and an empty string turns filtering
     * off.
     */
    public String searchStr;

    public ChatRoomAdapter() {
        m_List = new ArrayList<>();
        m_SearchList = new ArrayList<>();
        searchStr = "";
    }

    /**
     * The tapped position is looked up in the same list getCount used; the title from
     * parseTitleString and the room's group go to TalkActivity.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final ChatListData currentdata;
        if (searchStr.length() == 0)
            currentdata = m_List.get(position);
        else
            currentdata = m_SearchList.get(position);
        Intent myIntent = new Intent(parent.getContext(), TalkActivity.class);
        myIntent.putExtra("name", currentdata.parseTitleString(parent.getContext()));
        myIntent.putExtra("group", currentdata.group);
        parent.getContext().startActivity(myIntent);
    }

    /**
     * Deletes the room's list row, its messages and its member rows, then reloads all rooms and
     * attaches each room's members from the database. m_List is replaced by the loaded list, and
     * empty rooms are pruned the next time getCount runs. The helper is opened before all queries
     * and closed after them.
     */
    public void deleteChatRoom(Context context, int group) {
        DbOpenHelper mDbOpenHelper = new DbOpenHelper(context);
        mDbOpenHelper.open();
        mDbOpenHelper.deleteTalkList(Integer.toString(group));
        mDbOpenHelper.deleteTalk(Integer.toString(group));
        mDbOpenHelper.deleteTalkUserWithTalkList(Integer.toString(group));
        m_List = mDbOpenHelper.selectTalkListAll();
        for(int i = 0; i < m_List.size(); i++) {
            m_List.get(i).addChatUsers(mDbOpenHelper.selectTalkUsers(m_List.get(i).group));
        }
        notifyDataSetChanged();
        mDbOpenHelper.close();
    }

    /**
     * Copies into the existing m_List so its reference stays the same, then drops rooms with no
     * last message.
     */
    public void addChatListDatas(ArrayList<ChatListData> chatListDatas) {
        m_List.clear();
        for(int i = 0; i < chatListDatas.size(); i++) {
            ChatListData listData = chatListDatas.get(i);
            m_List.add(listData);
        }
        removeEmptyChat();
    }

    /**
     * After a removal, i steps back so the element that shifted into slot i is checked too: for
     * [empty, empty, x] both empty rooms go and x stays.
     */
    public void removeEmptyChat(){
        for(int i = 0; i< m_List.size(); i++){
            if(TextUtils.isEmpty(m_List.get(i).message)){
                m_List.remove(i);
                i--;
            }
        }
    }

    /**
     * With no search, prunes empty rooms and returns m_List's size. Otherwise it rebuilds
     * m_SearchList. A room matches if its custom title contains searchStr (or its title, when the
     * custom one is empty), or else if any member's name or mobile does. For example, "1012"
     * matches a member whose mobile is "+821012345678".
     */
    @Override
    public int getCount() {
        int result;
        if(searchStr.equals("")){
            removeEmptyChat();
            result = m_List.size();

        }else{
            m_SearchList.clear();
            for(int i = 0; i < m_List.size(); i++) {
                ChatListData chat = m_List.get(i);
                boolean isFounded = false;

                if(chat.mytitle.length() > 0) {
                    if (chat.mytitle.contains(searchStr)) {
                        isFounded = true;
                    }
                }else{
                    if (chat.title.contains(searchStr)) {
                        isFounded = true;
                    }
                }

                if(!isFounded) {
                    for (int j = 0; j < chat.chatUserList.size(); j++) {
                        ChatUserData user = chat.chatUserList.get(j);
                        if (user.name.contains(searchStr) || user.mobile.contains(searchStr)) {
                            isFounded = true;
                            break;
                        }
                    }
                }
                if(isFounded) m_SearchList.add(chat);
            }
            result = m_SearchList.size();
        }
        return result;
    }

    @Override
    public Object getItem(int position) {
        // Pruning here keeps positions in step with the count getCount returned when no search is
        // active.
        removeEmptyChat();
        if (searchStr.length() == 0)
            return m_List.get(position);
        return m_SearchList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parrent) {
        ViewHolder holder;
        final Context context = parrent.getContext();
        // Rows are recycled: a row is inflated and its views are cached in a ViewHolder once, and
        // later binds reuse the holder from the tag.
        if(view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.listview_chatroom, parrent, false);

            holder = new ViewHolder();
            holder.chatroomImage = (ImageView) view.findViewById(R.id.chatroom_user_image);
            holder.chatroomTitle = (TextView) view.findViewById(R.id.chatroom_title);
            holder.chatroomTalktext = (TextView) view.findViewById(R.id.chatroom_talktext);
            holder.chatroomTime = (TextView) view.findViewById(R.id.chatroom_time);
            holder.chatroomUnreadCount = (TextView) view.findViewById(R.id.chatroom_unreadcount);

            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }
        final ChatListData currentdata;
        if(searchStr.length() == 0)
            currentdata = m_List.get(position);
        else
            currentdata = m_SearchList.get(position);

        final String url = "https://api.chatservice.example/getgroupinfo";
        String myMobile = Util.Device.getDeviceNumber(context);

        // A room with more than one member shows the group icon at once. Commas in the parsed
        // title become spaces. With no members, the endchatroom text is shown and the image is
        // left as it was until the reply arrives.
        if(currentdata.chatUserList.size() > 1){
            holder.chatroomImage.setImageResource(R.mipmap.group_user);
            String title =  currentdata.parseTitleString(context);
            title = title.replaceAll(",", " ");
            holder.chatroomTitle.setText(title);
        }else if(currentdata.chatUserList.size() == 0){
            holder.chatroomTitle.setText(context.getString(R.string.endchatroom));
        }else{
            String title =  currentdata.parseTitleString(context);
            title = title.replaceAll(",", " ");
            holder.chatroomTitle.setText(title);
        }
        Map<String ,String> map = new HashMap<>();
        map.put("uuid", Util.Device.getDeviceUUID(context).replaceAll("-", "_"));
        map.put("mobile",Util.Device.getDeviceNumber(context));
        map.put("group", currentdata.group);
        // Marks the row with this room before the request starts, so replies can detect a later
        // rebind.
        holder.group = currentdata.group;
        final ViewHolder finalHolder = holder;
        // Each bind asks getgroupinfo for the member list and sets the image when the reply
        // arrives, unless the row has since been rebound to another room.
        new ApiNetworkUtil.Builder(context).url(url).param(map).listener(
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject rsp) {
                    // The row may have been reused for another room by the time this reply
                    // arrives; currentdata is the room of this bind, and finalHolder.group is the
                    // row's latest room.
                    if (!currentdata.group.equals(finalHolder.group)) return;
                    try {
                        if (rsp.getBoolean("success")) {
                            JSONArray jsonArray = rsp.getJSONObject("message").getJSONArray("users");
                            if (jsonArray.length() == 2) {
                                // One-to-one chat: show the other member's profile image
                                String myMobileNum = Util.Device.getDeviceNumber(context);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    final String mobile = jsonArray.getJSONObject(i).getString("mobile");
                                    // The first member whose mobile differs from the device number
                                    // is used, and the loop breaks after starting its request, so
                                    // each reply starts at most one sync request.
                                    if (!mobile.equals(myMobileNum)) {
                                        final String url = "https://api.chatservice.example/sync";

                                        Map<String, String> map = new HashMap<>();
                                        map.put("uuid", Util.Device.getDeviceUUID(context).replaceAll("-", "_"));
                                        map.put("mobile", Util.Device.getDeviceNumber(context));
                                        map.put("target_mobile", mobile);
                                        new ApiNetworkUtil.Builder(context)
                                                .url(url).param(map)
                                                .listener(new Response.Listener<JSONObject>() {
                                                    @Override
                                                    public void onResponse(JSONObject response) {
                                                        // Checked again because this second reply can arrive
                                                        // after yet another rebind.
                                                        if (!currentdata.group.equals(finalHolder.group)) return;
                                                        try {
                                                            if (response.getBoolean("success")) {
                                                                JSONObject jsonObject = response.getJSONObject("message");
                                                                // The profile value becomes Glide's cache signature,
                                                                // so a new value reloads the image even though the
                                                                // URL stays the same, while an unchanged value
                                                                // reuses the disk cache.
                                                                String profile = jsonObject.getString("profile");

                                                                final String url = "https://api.chatservice.example/getprofile";
                                                                // The query string is built by hand, with each "+"
                                                                // in the mobiles written as %2B so it is not read as
                                                                // a space.
                                                                final String body = "uuid=" + Util.Device.getDeviceUUID(context).replaceAll("-", "_")
                                                                        + "&mobile=" + Util.Device.getDeviceNumber(context).replaceAll("\\+","%2B")
                                                                        + "&target_mobile=" + mobile.replaceAll("\\+","%2B");
                                                                Glide.with(context)
                                                                        .load(url + "?" + body)
                                                                        .asBitmap()
                                                                        .fitCenter()
                                                                        .thumbnail(0.1f)
                                                                        .signature(new StringSignature(profile))
                                                                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                                                        .placeholder(R.mipmap.user)
                                                                        .into(finalHolder.chatroomImage);
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }, new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        Util.Thread.Error.errorToast(context, error);
                                                    }
                                                })
                                                .build()
                                                .start();
                                        break;
                                    }
                                }
                            } else if (jsonArray.length() <= 1) {
                                // A room with one member or none shows the default user icon in
                                // grayscale, cached under a signature made from the device number.
                                Glide.with(context)
                                        .load(R.mipmap.user)
                                        .bitmapTransform(new GrayscaleTransformation(Glide.get(context).getBitmapPool()))
                                        .dontAnimate()
                                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                        .signature(new StringSignature(myMobile))
                                        .into(finalHolder.chatroomImage);
                            } else {
                                // Three or more members get the group icon, and an image still loading for
                                // the room this row showed before is cancelled.
                                Glide.clear(finalHolder.chatroomImage);
                                finalHolder.chatroomImage.setImageResource(R.mipmap.group_user);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Util.Thread.Error.errorToast(context, error);
                }
            }).build().start();

        String message;
        // For a coin message, the text before the first "/" is followed by the coin name:
        // "100/abc" shows as "100" plus a space and the coin_name string.
        if(currentdata.lasttype == TalkPresenter.SEND_MESSAGE_TYPE_COIN){
            message = currentdata.message.split("/")[0] + " " + context.getString(R.string.coin_name);
        }else if(currentdata.lasttype == TalkPresenter.SEND_MESSAGE_TYPE_IMAGE) {
            message = context.getString(R.string.image);
        }else{
            message = currentdata.message;
        }
        holder.chatroomTalktext.setText(message);

        // The cast applies to timestamp before the multiplication, so fractional seconds are
        // dropped: 1500000000.7 becomes 1500000000000 ms.
        long time = (long)currentdata.timestamp * 1000;
        Date date = new Date(time);
        // The date is shown as year / month / day in the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy / MM / dd");

        holder.chatroomTime.setText(format.format(date));

        // A zero count hides the badge but keeps its space; any other count is shown as text.
        if(currentdata.unreadcount == 0){
            holder.chatroomUnreadCount.setVisibility(View.INVISIBLE);
        }else{
            holder.chatroomUnreadCount.setVisibility(View.VISIBLE);
            holder.chatroomUnreadCount.setText("" + currentdata.unreadcount);
        }

        return view;
    }
}
