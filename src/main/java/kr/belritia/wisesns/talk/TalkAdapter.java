/*
 * Feeds a RecyclerView chat screen from a list of MessageData entries. The constructor first
 * inserts date-separator entries between entries from different calendar days. It then asks the
 * server for each listed user's profile value and keeps it in mProfileMap, where it later serves
 * as an avatar cache signature. Rows show in reverse list order, and getItemViewType and
 * onBindViewHolder classify each entry the same way: empty mobile (date row), sender equal to this
 * device's number (sent) or not (received), then message type (text, image, or anything else as
 * coin), giving seven layouts. checkReadCount derives the unread counter from each participant's
 * starttalk/lasttalk range, and the nested ViewHolder fills only its own layout's views, adding
 * copy-on-long-press, image opening and an add-friend dialog that writes to the local user
 * database.
 */
package kr.belritia.wisesns.talk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kr.belritia.wisesns.ChatUserData;
import kr.belritia.wisesns.DbOpenHelper;
import kr.belritia.wisesns.DownloadImageActivity;
import kr.belritia.wisesns.MainActivity;
import kr.belritia.wisesns.MessageData;
import kr.belritia.wisesns.R;
import kr.belritia.wisesns.UserData;
import kr.belritia.wisesns.util.ApiNetworkUtil;
import kr.belritia.wisesns.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Three pieces of state are shared across all rows: the message list, which is stored as passed
 * and changed in place; the participant list used for read counts; and the profile map, which is
 * filled asynchronously after construction.
 */
public class TalkAdapter extends RecyclerView.Adapter<TalkAdapter.ViewHolder> {

    /**
     * View type ids that getItemViewType returns and that onCreateViewHolder and the ViewHolder
     * constructor switch on. Each id picks one layout and one set of holder views, so these three
     * places must stay in step when a type is added or renumbered.
     */
    private static final int VIEW_TYPE_TALKTEXT = 0;
    private static final int VIEW_TYPE_SEND_MESSAGE = 1;
    private static final int VIEW_TYPE_SEND_COIN = 2;
    private static final int VIEW_TYPE_SEND_IMAGE = 3;
    private static final int VIEW_TYPE_RECEIVE_MESSAGE = 4;
    private static final int VIEW_TYPE_RECEIVE_COIN = 5;
    private static final int VIEW_TYPE_RECEIVE_IMAGE = 6;

    /**
     * Entries in storage order, including the date-separator entries this adapter inserts. Screen
     * position p reads index size - p - 1, so the last entry is shown at position 0.
     */
    private ArrayList<MessageData> mTalkArr;
    private Context mCtx;
    /**
     * Participants whose starttalk/lasttalk ranges decide each row's unread counter. It is
     * replaced by setmUserInfoArr.
     */
    private ArrayList<ChatUserData> mUserInfoArr;

    /**
     * Maps a mobile number, written as the server returned it, to that user's profile value, which
     * is used as the Glide signature for the user's avatar. It stays empty until the sync request
     * in the constructor succeeds.
     */
    private Map<String, String> mProfileMap;

    /**
     * The order of steps matters. Separators are inserted before any row is bound, and the profile
     * request is sent last so that its callback can rebind rows with the real signatures. Until it
     * answers, every avatar loads with the empty signature.
     */
    public TalkAdapter(Context ctx, ArrayList<MessageData> talkArr, ArrayList<ChatUserData> userinfoArr, ArrayList<String> targetMobileList) {
        mCtx = ctx;
        mTalkArr = talkArr;
        mUserInfoArr = userinfoArr;
        mProfileMap = new HashMap<>();

        talkArrTimeParserAll();

        StringBuilder builder = new StringBuilder();

        // Puts a comma after every number, so A and B become "A,B," and an empty list sends an
        // empty string.
        for(String targetmobile : targetMobileList){
            builder.append(targetmobile).append(",");
        }

        String url = "https://api.messenger.example/syncall";

        Map<String, String> params = new HashMap<>();
        // Dashes in the device UUID are sent as underscores; every request and image URL in this
        // adapter applies the same change.
        params.put("uuid", Util.Device.getDeviceUUID(mCtx).replaceAll("-", "_"));
        params.put("mobile", Util.Device.getDeviceNumber(mCtx));
        params.put("target_mobiles", builder.toString());

        new ApiNetworkUtil.Builder(mCtx)
                .url(url)
                .param(params)
                .listener(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A reply whose success flag is false is ignored without notice. A
                            // missing key throws JSONException, which is only logged, and any
                            // profiles already put in the map before the throw stay there.
                            if(response.getBoolean("success")){
                                JSONArray jarr = response.getJSONArray("message");
                                for(int i = 0; i < jarr.length(); i++){
                                    // Each array element must carry string fields mobile and
                                    // profile. When a mobile repeats, the last value wins.
                                    mProfileMap.put(jarr.getJSONObject(i).getString("mobile"), jarr.getJSONObject(i).getString("profile"));
                                }

                                // Rebinds every row so that received avatars reload with the new
                                // signatures.
                                notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure only shows a toast. mProfileMap stays empty and
                        // avatars keep the empty signature.
                        Util.Thread.Error.errorToast(mCtx, error);

                    }
                }).build().start();

    }

    /**
     * Walks adjacent pairs and inserts a separator when two message entries fall on different
     * calendar days in the default time zone. The list grows during the loop and the bound is read
     * again each pass, so the pass after an insertion starts at the new entry. Because the check
     * needs a non-empty mobile on both sides, no further separator is added at that gap.
     */
    public void talkArrTimeParserAll() {
        Calendar c = Calendar.getInstance();

        // 날짜가 바뀌는 지점에 날짜 구분용 항목 추가
        for (int i = 0; i < mTalkArr.size(); i++) {

            if ((i + 1) < mTalkArr.size()) {
                double beforeTime = mTalkArr.get(i).timestamp;
                // The cast binds to beforeTime before the multiplication. The seconds value is cut
                // to whole seconds and then turned into milliseconds, so 1500000000.7 becomes
                // 1500000000000.
                c.setTimeInMillis((long) beforeTime * 1000);

                int beforeYear = c.get(Calendar.YEAR);
                int beforeMonth = c.get(Calendar.MONTH);
                int beforeDay = c.get(Calendar.DAY_OF_MONTH);

                double currentTime = mTalkArr.get(i + 1).timestamp;
                c.setTimeInMillis((long) currentTime * 1000);

                int currentYear = c.get(Calendar.YEAR);
                int currentMonth = c.get(Calendar.MONTH);
                int currentDay = c.get(Calendar.DAY_OF_MONTH);



                // Both neighbours must have a mobile, so existing date rows never trigger another
                // insertion. Comparing year, month and day together catches a change of month or
                // year even when the day number repeats.
                if (!TextUtils.isEmpty(mTalkArr.get(i).mobile)
                        && !TextUtils.isEmpty(mTalkArr.get(i + 1).mobile)
                        && (beforeDay != currentDay || beforeMonth != currentMonth || beforeYear != currentYear)) {

                    // The separator is built from empty strings, zeros and the earlier entry's
                    // timestamp, so the date row shows the day of the entry at index i. It goes at
                    // i + 1, between the two entries it divides.
                    MessageData data = new MessageData(0, "", "", "", 0, 0, beforeTime, "");
                    mTalkArr.add(i + 1, data);


                }
            }
        }
    }

    /**
     * Appends to the end of the list without inserting date separators and without notifying the
     * RecyclerView, so the caller must call a notify method afterwards. Because of the reversed
     * mapping, appended entries take the lowest positions, and the last one shows at position 0.
     */
    public void addTalkArr(ArrayList<MessageData> arr) {
        for (MessageData data : arr) {
            mTalkArr.add(data);
        }
    }

    /**
     * Replaces the participant list that checkReadCount reads. Rows already on screen keep their
     * old counters until they are bound again.
     */
    public void setmUserInfoArr(ArrayList<ChatUserData> mUserInfoArr) {
        this.mUserInfoArr = mUserInfoArr;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType only ever returns the seven ids handled below, so every call reaches a
        // real layout id.
        int layout = -1;
        switch (viewType) {
            case VIEW_TYPE_TALKTEXT:
                layout = R.layout.listview_talktext;
                break;
            case VIEW_TYPE_SEND_MESSAGE:
                layout = R.layout.listview_send_message;
                break;
            case VIEW_TYPE_SEND_COIN:
                layout = R.layout.listview_send_coin;
                break;
            case VIEW_TYPE_SEND_IMAGE:
                layout = R.layout.listview_send_image;
                break;
            case VIEW_TYPE_RECEIVE_MESSAGE:
                layout = R.layout.listview_receive_message;
                break;
            case VIEW_TYPE_RECEIVE_COIN:
                layout = R.layout.listview_receive_coin;
                break;
            case VIEW_TYPE_RECEIVE_IMAGE:
                layout = R.layout.listview_receive_image;
                break;
        }

        View v = LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false);

        // The holder receives the type so that it looks up only the views of that layout.
        return new ViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Reverses the order: with 10 entries, position 0 binds index 9 and position 9 binds index
        // 0. The same mapping must be used in getItemViewType.
        final MessageData curDic = mTalkArr.get(mTalkArr.size() - position - 1);

        // The branches here mirror getItemViewType exactly. Choosing differently here would call a
        // setter on a holder whose views were never looked up.
        if (curDic.mobile != null && !curDic.mobile.equals("")) {
            // mobile에 값이 있는 상황. 이말은 message가 오갔다는 의미 (date input은 제외)

            if (curDic.mobile.replaceAll("\\+", "%2B").equals(Util.Device.getDeviceNumber(mCtx).replaceAll("\\+", "%2B"))) {
                // 내가 보낸 type
                if (curDic.type == TalkPresenter.SEND_MESSAGE_TYPE_MESSAGE) {
                    // message type

                    final int readcount = checkReadCount(curDic.idx);

                    // Timestamps are in seconds, and multiplying before the cast keeps any
                    // fraction as milliseconds. The pattern gives the AM/PM marker followed by
                    // 12-hour time, for example PM 03:07 for 15:07 in an English locale, using the
                    // default locale and time zone.
                    long time = (long) (curDic.timestamp * 1000);
                    Date date = new Date(time);
                    SimpleDateFormat format = new SimpleDateFormat("a hh:mm");

                    // readcount is the number of participants whose range does not cover this
                    // entry's idx. A value of 0 hides the counter.
                    holder.setSendMessageType(curDic.message, readcount, format.format(date));

                } else if (curDic.type == TalkPresenter.SEND_MESSAGE_TYPE_IMAGE) {
                    // image type

                    final int readcount = checkReadCount(curDic.idx);

                    long time = (long) (curDic.timestamp * 1000);
                    Date date = new Date(time);
                    SimpleDateFormat format = new SimpleDateFormat("a hh:mm");

                    // The picture is fetched with a GET request whose parameters go in the query
                    // string. The + in the device number becomes %2B so it is not read as a space,
                    // and the message field is appended unchanged as the image parameter.
                    final String url = "https://api.messenger.example/getimage";
                    final String body = "uuid=" + Util.Device.getDeviceUUID(mCtx).replaceAll("-", "_") + "&mobile=" + Util.Device.getDeviceNumber(mCtx).replaceAll("\\+", "%2B") + "&image=" + curDic.message;
                    // The picture is scaled to fit a third of the stored display width and a sixth
                    // of its height. With 1080 by 1920 that gives 360 by 320 pixels.
                    int width = (MainActivity.DISPLAY_WIDTH / 3);
                    int height = (MainActivity.DISPLAY_HEIGHT / 6);




                    // SOURCE disk caching keeps the downloaded original, so later binds can reuse
                    // it. thumbnail(0.3f) shows a version at 30 percent of the size first, and
                    // item_image stands in while loading and after a failure.
                    Glide.with(mCtx)
                            .load(url+"?"+body)
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .override(width, height)
                            .thumbnail(0.3f)
                            .placeholder(R.mipmap.item_image)
                            .error(R.mipmap.item_image)
                            .into(holder.mSendImageImageView);


                    // Only the counter and the time are set here; the Glide call above fills the
                    // picture.
                    holder.setSendImageType(readcount, format.format(date));
                    // The listener is set on every bind, which replaces the one left by the row
                    // this reused holder showed before.
                    holder.mSendImageImageView.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mCtx, DownloadImageActivity.class);
                            // The activity receives only the image identifier from the message
                            // field, not the URL built above.
                            intent.putExtra("image", curDic.message);
                            mCtx.startActivity(intent);


                        }
                    });


                } else {
                    // coin type

                    final int readcount = checkReadCount(curDic.idx);

                    long time = (long) (curDic.timestamp * 1000);
                    Date date = new Date(time);
                    SimpleDateFormat format = new SimpleDateFormat("a hh:mm");

                    // Only the text before the first slash is shown, so 100/x displays 100. A
                    // message without a slash is shown whole.
                    holder.setSendCoinType(curDic.message.split("/")[0], readcount, format.format(date));
                }
            } else {
                // 상대방이 보낸 타입
                if (curDic.type == TalkPresenter.SEND_MESSAGE_TYPE_MESSAGE) {
                    // message type

                    final int readcount = checkReadCount(curDic.idx);

                    long time = (long) (curDic.timestamp * 1000);
                    Date date = new Date(time);
                    SimpleDateFormat format = new SimpleDateFormat("a hh:mm");


                    final String profileUrl = "https://api.messenger.example/getprofile";
                    // Names the sender as target_mobile, with + encoded the same way as in the
                    // device number. For one sender the avatar URL is identical on every bind.
                    final String profileBody = "uuid=" + Util.Device.getDeviceUUID(mCtx).replaceAll("-", "_") + "&mobile=" + Util.Device.getDeviceNumber(mCtx).replaceAll("\\+", "%2B") + "&target_mobile=" + curDic.mobile.replaceAll("\\+", "%2B");

                    // The signature becomes part of Glide's cache key. While the URL stays the
                    // same, a changed profile value gives a new key and forces a fresh download
                    // instead of the cached picture. The lookup uses the raw mobile, so it only
                    // matches numbers written exactly as the sync reply gave them. Before that
                    // reply, or for a sender missing from it, the empty signature is used.
                    StringSignature sig;
                    if(mProfileMap.size() == 0 || TextUtils.isEmpty(mProfileMap.get(curDic.mobile))){
                        sig = new StringSignature("");
                    }else{
                        sig = new StringSignature(mProfileMap.get(curDic.mobile));
                    }

                    // asBitmap decodes the avatar as a still image. thumbnail(0.1f) shows a
                    // tenth-size version first, and the user icon stands in while loading or after
                    // a failure.
                    Glide.with(mCtx)
                            .load(profileUrl + "?" + profileBody)
                            .asBitmap()
                            .fitCenter()
                            .thumbnail(0.1f)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .signature(sig)
                            .placeholder(R.mipmap.user)
                            .error(R.mipmap.user)
                            .into(holder.mRecMessageUserImageView);


                    // Name and mobile go to the holder so that a tap on the avatar can offer to
                    // add this sender as a friend.
                    holder.setReceiveMessageType(curDic.name, curDic.mobile, curDic.message, readcount, format.format(date));


                } else if (curDic.type == TalkPresenter.SEND_MESSAGE_TYPE_IMAGE) {
                    // image type

                    final int readcount = checkReadCount(curDic.idx);

                    long time = (long) (curDic.timestamp * 1000);
                    Date date = new Date(time);
                    SimpleDateFormat format = new SimpleDateFormat("a hh:mm");

                    final String profileUrl = "https://api.messenger.example/getprofile";
                    final String profileBody = "uuid=" + Util.Device.getDeviceUUID(mCtx).replaceAll("-", "_") + "&mobile=" + Util.Device.getDeviceNumber(mCtx).replaceAll("\\+", "%2B") + "&target_mobile=" + curDic.mobile.replaceAll("\\+", "%2B");

                    StringSignature sig;
                    // Same signature rule as for received text rows.
                    if(mProfileMap.size() == 0 || TextUtils.isEmpty(mProfileMap.get(curDic.mobile))){
                        sig = new StringSignature("");
                    }else{
                        sig = new StringSignature(mProfileMap.get(curDic.mobile));
                    }

                    Glide.with(mCtx)
                            .load(profileUrl + "?" + profileBody)
                            .asBitmap()
                            .fitCenter()
                            .thumbnail(0.1f)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .signature(sig)
                            .placeholder(R.mipmap.user)
                            .error(R.mipmap.user)
                            .into(holder.mRecImageUserImageView);

                    // The received picture uses the same URL form and sizing as a sent picture,
                    // but without a thumbnail pass.
                    final String url = "https://api.messenger.example/getimage";
                    final String body = "uuid=" + Util.Device.getDeviceUUID(mCtx).replaceAll("-", "_") + "&mobile=" + Util.Device.getDeviceNumber(mCtx).replaceAll("\\+", "%2B") + "&image=" + curDic.message;
                    int width = MainActivity.DISPLAY_WIDTH / 3;
                    int height = MainActivity.DISPLAY_HEIGHT / 6;


                    if(width < 0){
                        width = 500;
                    }else if(height < 0){
                        height = 500;
                    }else if(width < 0 && height < 0){
                        width = 500;
                        height = 500;
                    }

                    Glide.with(mCtx)
                            .load(url+"?"+body)
                            .override(width, height)
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .placeholder(R.mipmap.item_image)
                            .error(R.mipmap.item_image)
                            .into(holder.mRecImageView);

                    // Tapping the picture opens the same download screen that sent pictures use.
                    holder.mRecImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mCtx, DownloadImageActivity.class);
                            intent.putExtra("image", curDic.message);
                            mCtx.startActivity(intent);
                        }
                    });


                    // The holder gets the sender's mobile for the add-friend tap on the avatar.
                    holder.setReceiveImageType(curDic.name, curDic.mobile, readcount, format.format(date));


                } else {
                    // coin type

                    final int readcount = checkReadCount(curDic.idx);

                    long time = (long) (curDic.timestamp * 1000);
                    Date date = new Date(time);
                    SimpleDateFormat format = new SimpleDateFormat("a hh:mm");

                    final String profileUrl = "https://api.messenger.example/getprofile";
                    final String profileBody = "uuid=" + Util.Device.getDeviceUUID(mCtx).replaceAll("-", "_") + "&mobile=" + Util.Device.getDeviceNumber(mCtx).replaceAll("\\+", "%2B") + "&target_mobile=" + curDic.mobile.replaceAll("\\+", "%2B");

                    StringSignature sig;
                    // Same signature rule as for received text rows.
                    if(mProfileMap.size() == 0 || TextUtils.isEmpty(mProfileMap.get(curDic.mobile))){
                        sig = new StringSignature("");
                    }else{
                        sig = new StringSignature(mProfileMap.get(curDic.mobile));
                    }

                    Glide.with(mCtx)
                            .load(profileUrl + "?" + profileBody)
                            .asBitmap()
                            .fitCenter()
                            .thumbnail(0.1f)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .signature(sig)
                            .placeholder(R.mipmap.user)
                            .error(R.mipmap.user)
                            .into(holder.mRecCoinUserImageView);

                    // The amount shown is the part before the first slash, as in sent coin rows.
                    holder.setReceiveCoinType(curDic.name, curDic.mobile, curDic.message.split("/")[0], readcount, format.format(date));

                }
            }

        } else {

            // Date rows show only the day: a four-digit year and two-digit month and day separated
            // by " / ", taken from the timestamp the separator copied from its neighbour.
            long time = (long) (curDic.timestamp * 1000);
            Date date = new Date(time);
            SimpleDateFormat format = new SimpleDateFormat("yyyy / MM / dd");

            holder.setTalkTextType(format.format(date));
        }

    }

    @Override
    public int getItemCount() {
        // The count includes separator rows, since they live in the same list.
        return mTalkArr.size();
    }

    @Override
    public int getItemViewType(int position) {
        int itemViewType = 0;
        // Uses the same reversed index as onBindViewHolder, so the type always belongs to the
        // entry that is bound.
        MessageData curDic = mTalkArr.get(mTalkArr.size() - position - 1);

        // A null or empty mobile marks a date row. Otherwise the sender and the message type pick
        // one of six message layouts, and any type other than text or image counts as coin.
        if (curDic.mobile != null && !curDic.mobile.equals("")) {
            // mobile에 값이 있는 상황. 이말은 message가 오갔다는 의미 (date input은 제외)

            if (curDic.mobile.replaceAll("\\+", "%2B").equals(Util.Device.getDeviceNumber(mCtx).replaceAll("\\+", "%2B"))) {
                // 내가 보낸 type
                if (curDic.type == TalkPresenter.SEND_MESSAGE_TYPE_MESSAGE) {
                    // message type
                    itemViewType = VIEW_TYPE_SEND_MESSAGE;
                } else if (curDic.type == TalkPresenter.SEND_MESSAGE_TYPE_IMAGE) {
                    // image type
                    itemViewType = VIEW_TYPE_SEND_IMAGE;
                } else {
                    // coin type
                    itemViewType = VIEW_TYPE_SEND_COIN;
                }
            } else {
                // 상대방이 보낸 타입
                if (curDic.type == TalkPresenter.SEND_MESSAGE_TYPE_MESSAGE) {
                    // message type
                    itemViewType = VIEW_TYPE_RECEIVE_MESSAGE;
                } else if (curDic.type == TalkPresenter.SEND_MESSAGE_TYPE_IMAGE) {
                    // image type
                    itemViewType = VIEW_TYPE_RECEIVE_IMAGE;
                } else {
                    // coin type
                    itemViewType = VIEW_TYPE_RECEIVE_COIN;
                }
            }

        } else {
            itemViewType = VIEW_TYPE_TALKTEXT;
        }

        return itemViewType;
    }

    /**
     * Starts from the number of participants and subtracts one for each whose starttalk to
     * lasttalk range, both ends included, contains idx. With ranges 1-10, 5-8 and 1-4 and idx 6,
     * two ranges match and the result is 1. An empty participant list gives 0, which hides the
     * counter.
     */
    int checkReadCount(double idx) {
        int retval = mUserInfoArr.size();

        for (int i = 0; i < mUserInfoArr.size(); i++) {
            ChatUserData user = mUserInfoArr.get(i);

            if (user.starttalk <= idx && user.lasttalk >= idx) {
                retval -= 1;
            }
        }

        return retval;
    }

    /**
     * One holder class serves all seven layouts. The constructor looks up only the fields of the
     * type it is given and the rest stay null, so each setter may only be called on a holder of
     * its own type.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mTalkTextView;
        private TextView mSendMessageUnreadCountTextView;
        private TextView mSendMessageTimeTextView;
        private TextView mSendMessageText;
        private TextView mSendCoinUnreadCountTextView;
        private TextView mSendCoinTimeTextView;
        private TextView mSendCoinText;
        private TextView mSendImageUnreadCountTextView;
        private TextView mSendImageTimeTextViewTextView;
        private ImageView mSendImageImageView;
        private ImageView mRecMessageUserImageView;
        private TextView mRecMessageUserNameTextView;
        private TextView mRecMessageUnreadCountTextView;
        private TextView mRecMessageTimeTextViewTextView;
        private TextView mRecMessageTextTextView;
        private ImageView mRecCoinUserImageView;
        private TextView mRecCoinUserNameTextView;
        private TextView mRecCoinUnreadCountTextView;
        private TextView mRecCoinTimeTextViewTextView;
        private TextView mRecCoinTextTextView;
        private ImageView mRecImageUserImageView;
        private TextView mRecImageUserNameTextView;
        private TextView mRecImageUnreadCountTextView;
        private TextView mRecImageTimeTextViewTextView;
        private ImageView mRecImageView;

        public void setTalkTextType(String str) {
            // Holds the formatted day of a separator row.
            mTalkTextView.setText(str);
        }


        /**
         * Uses the ClipData clipboard from API 11 (Honeycomb) onward and the older text clipboard
         * below that. The clip is given no label.
         */
        private void copyToClipboard(String text){
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mCtx.getSystemService(mCtx.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText(null, text);
                clipboard.setPrimaryClip(clip);
            } else {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) mCtx.getSystemService(mCtx.CLIPBOARD_SERVICE);
                clipboard.setText(text);
            }
        }




        /**
         * INVISIBLE, unlike GONE, keeps the counter's space in the layout. Both states are set on
         * every bind because holders are reused for other rows.
         */
        public void setSendImageType(final int readcount, String date) {


            if (readcount == 0) {
                mSendImageUnreadCountTextView.setVisibility(View.INVISIBLE);
            } else {
                mSendImageUnreadCountTextView.setVisibility(View.VISIBLE);
                mSendImageUnreadCountTextView.setText(Integer.toString(readcount));
            }

            mSendImageTimeTextViewTextView.setText(date);
        }

        public void setSendMessageType(final String text, int readcount, String date) {

            try {
                // Encodes the text to UTF-8 and decodes it again. Every Java platform must support
                // UTF-8, so the catch branch is not reached and the text is always set.
                mSendMessageText.setText(new String(text.getBytes("UTF-8"), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // A long press copies the original text and shows the copy toast. Returning false
            // leaves the event unconsumed.
            mSendMessageText.setOnLongClickListener(new View.OnLongClickListener(){

                @Override
                public boolean onLongClick(View v) {
                    copyToClipboard(text);

                    Toast.makeText(mCtx, mCtx.getString(R.string.copy), Toast.LENGTH_SHORT).show();
                    return false;
                }
            });
            // The same counter rule as for sent pictures: hidden at 0, otherwise showing the
            // number.
            if (readcount == 0) {
                mSendMessageUnreadCountTextView.setVisibility(View.INVISIBLE);

            } else {
                mSendMessageUnreadCountTextView.setVisibility(View.VISIBLE);
                mSendMessageUnreadCountTextView.setText(Integer.toString(readcount));
            }

            mSendMessageTimeTextView.setText(date);
        }

        public void setSendCoinType(final String text, int readcount, String date) {
            mSendCoinText.setText(text);

            mSendCoinText.setOnLongClickListener(new View.OnLongClickListener(){

                @Override
                public boolean onLongClick(View v) {

                    // The copied text is the amount, a space and the localized coin name, not just
                    // the bare number shown.
                    copyToClipboard(text + " " + mCtx.getString(R.string.coin_name));
                    Toast.makeText(mCtx, mCtx.getString(R.string.copy), Toast.LENGTH_SHORT).show();
                    return false;
                }
            });

            if (readcount == 0) {
                mSendCoinUnreadCountTextView.setVisibility(View.INVISIBLE);
            } else {
                mSendCoinUnreadCountTextView.setVisibility(View.VISIBLE);
                mSendCoinUnreadCountTextView.setText(Integer.toString(readcount));
            }

            mSendCoinTimeTextView.setText(date);
        }


        /**
         * Looks the number up in the local user table, where a non-null row means the user is a
         * friend. The helper is opened and closed on each call, on the thread that handles the
         * click.
         */
        private boolean isFriend(Context ctx, String mobile){
            DbOpenHelper helper = new DbOpenHelper(ctx);
            helper.open();

            UserData userData = helper.selectUser(mobile);
            helper.close();
            return userData != null;
        }

        /**
         * Asks for confirmation in a dialog that cannot be cancelled with back or outside taps.
         * Only the positive button sends the sync request; the negative button just closes the
         * dialog.
         */
        private void addFriend(final Context ctx, final String targetMobile){
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setCancelable(false)
                    .setTitle(ctx.getString(R.string.talkactivity_dialog_title))
                    .setMessage(ctx.getString(R.string.talkactivity_dialog_message))
                    .setPositiveButton(ctx.getString(R.string.talkactivity_dialog_positive), new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final String uuid = Util.Device.getDeviceUUID(ctx).replaceAll("-", "_");
                            final String mobile = Util.Device.getDeviceNumber(ctx);


                            Map<String, String> map = new HashMap<>();
                            map.put("uuid", uuid);
                            // Both numbers go into the parameter map raw here, unlike the %2B form
                            // that the image URLs use.
                            map.put("mobile", mobile);
                            map.put("target_mobile", targetMobile);

                            final String url = "https://api.messenger.example/sync";

                            // The request is built with the adapter's context, while the dialog
                            // and the database use the context of the tapped view.
                            new ApiNetworkUtil.Builder(mCtx)
                                    .url(url)
                                    .param(map)
                                    .listener(new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            try {
                                                // On success, the reply's message object supplies
                                                // the name and the status text. A reply with success
                                                // false shows a parse-error toast.
                                                if(response.getBoolean("success")){
                                                    JSONObject info = response.getJSONObject("message");
                                                    String mobile = targetMobile;
                                                    String name = info.getString("name");
                                                    String message = info.getString("message");

                                                    DbOpenHelper helper = new DbOpenHelper(ctx);
                                                    helper.open();

                                                    // Checks again before inserting, because the number
                                                    // may have been added while the request was in
                                                    // flight, for example by a second tap and
                                                    // confirmation. An existing row is left unchanged.
                                                    UserData userData = helper.selectUser(mobile);
                                                    if(userData == null){
                                                        helper.insertUser(mobile, name, message, "");
                                                    }

                                                    helper.close();

                                                }else{
                                                    Toast.makeText(mCtx, Util.Thread.Error.error(mCtx, Util.Thread.Error.PARSE_ERROR), Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            Util.Thread.Error.errorToast(ctx, error);
                                        }
                                    }).build().start();
                        }
                    })
                    .setNegativeButton(ctx.getString(R.string.talkactivity_dialog_negative), new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

            // The dialog is created and shown at once on the thread that handles the avatar tap.
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        public void setReceiveImageType(final String name, final String mobile, final int readcount, String date) {

            // Tapping the avatar offers the add-friend dialog only when the sender is not yet in
            // the local user table; for a known sender the tap does nothing.
            mRecImageUserImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!isFriend(v.getContext(), mobile)){
                        addFriend(v.getContext(), mobile);
                    }
                }
            });

            mRecImageUserNameTextView.setText(name);

            // The same counter rule as in the sent rows, set both ways on every bind.
            if (readcount == 0) {
                mRecImageUnreadCountTextView.setVisibility(View.INVISIBLE);
            } else {
                mRecImageUnreadCountTextView.setVisibility(View.VISIBLE);
                mRecImageUnreadCountTextView.setText(Integer.toString(readcount));
            }

            mRecImageTimeTextViewTextView.setText(date);


        }

        public void setReceiveMessageType(final String name, final String mobile, final String text, int readcount, String date) {

            // Same add-friend rule as for received pictures, bound to this row's avatar.
            mRecMessageUserImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!isFriend(v.getContext(), mobile)){
                        addFriend(v.getContext(), mobile);
                    }
                }
            });

            mRecMessageUserNameTextView.setText(name);
            mRecMessageTextTextView.setText(text);
            // A long press copies the received text as it is and shows the copy toast.
            mRecMessageTextTextView.setOnLongClickListener(new View.OnLongClickListener(){

                @Override
                public boolean onLongClick(View v) {

                    copyToClipboard(text);
                    Toast.makeText(mCtx, mCtx.getString(R.string.copy), Toast.LENGTH_SHORT).show();
                    return false;
                }
            });

            if (readcount == 0) {
                mRecMessageUnreadCountTextView.setVisibility(View.INVISIBLE);
            } else {
                mRecMessageUnreadCountTextView.setVisibility(View.VISIBLE);
                mRecMessageUnreadCountTextView.setText(Integer.toString(readcount));
            }

            mRecMessageTimeTextViewTextView.setText(date);


        }

        public void setReceiveCoinType(final String name, final String mobile, final String text, int readcount, String date) {
            // Same add-friend rule as for received pictures, bound to this row's avatar.
            mRecCoinUserImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!isFriend(v.getContext(), mobile)){
                        addFriend(v.getContext(), mobile);
                    }
                }
            });

            mRecCoinUserNameTextView.setText(name);
            mRecCoinTextTextView.setText(text);

            mRecCoinTextTextView.setOnLongClickListener(new View.OnLongClickListener(){

                @Override
                public boolean onLongClick(View v) {

                    // As with sent coins, the amount is copied together with the localized coin
                    // name.
                    copyToClipboard(text + " " + mCtx.getString(R.string.coin_name));
                    Toast.makeText(mCtx, mCtx.getString(R.string.copy), Toast.LENGTH_SHORT).show();
                    return false;
                }
            });

            if (readcount == 0) {
                mRecCoinUnreadCountTextView.setVisibility(View.INVISIBLE);
            } else {
                mRecCoinUnreadCountTextView.setVisibility(View.VISIBLE);
                mRecCoinUnreadCountTextView.setText(Integer.toString(readcount));
            }

            mRecCoinTimeTextViewTextView.setText(date);
        }

        /**
         * findViewById returns null for an id that is missing from the inflated layout, so a
         * layout edit that drops an id leaves the matching field null.
         */
        public ViewHolder(View itemView, int viewType) {
            super(itemView);

            switch (viewType) {
                case VIEW_TYPE_TALKTEXT:

                    mTalkTextView = (TextView) itemView.findViewById(R.id.chat_talktext);

                    break;
                case VIEW_TYPE_SEND_MESSAGE:

                    mSendMessageUnreadCountTextView = (TextView) itemView.findViewById(R.id.sendmessage_unreadcount);
                    mSendMessageTimeTextView = (TextView) itemView.findViewById(R.id.sendmessage_time);
                    mSendMessageText = (TextView) itemView.findViewById(R.id.sendmessage_text);

                    break;
                case VIEW_TYPE_SEND_COIN:

                    mSendCoinUnreadCountTextView = (TextView) itemView.findViewById(R.id.sendcoin_unreadcount);
                    mSendCoinTimeTextView = (TextView) itemView.findViewById(R.id.sendcoin_time);
                    mSendCoinText = (TextView) itemView.findViewById(R.id.sendcoin_amount);

                    break;
                case VIEW_TYPE_SEND_IMAGE:
                    mSendImageUnreadCountTextView = (TextView) itemView.findViewById(R.id.sendimage_unreadcount);
                    mSendImageTimeTextViewTextView = (TextView) itemView.findViewById(R.id.sendimage_time);
                    mSendImageImageView = (ImageView) itemView.findViewById(R.id.sendimage_image);
                    break;
                case VIEW_TYPE_RECEIVE_MESSAGE:

                    mRecMessageUserImageView = (ImageView) itemView.findViewById(R.id.recmessage_userimage);
                    mRecMessageUserNameTextView = (TextView) itemView.findViewById(R.id.recmessage_name);
                    mRecMessageUnreadCountTextView = (TextView) itemView.findViewById(R.id.recmessage_unreadcount);
                    mRecMessageTimeTextViewTextView = (TextView) itemView.findViewById(R.id.recmessage_time);
                    mRecMessageTextTextView = (TextView) itemView.findViewById(R.id.recmessage_text);


                    break;
                case VIEW_TYPE_RECEIVE_COIN:

                    mRecCoinUserImageView = (ImageView) itemView.findViewById(R.id.reccoin_userimage);
                    mRecCoinUserNameTextView = (TextView) itemView.findViewById(R.id.reccoin_username);
                    mRecCoinUnreadCountTextView = (TextView) itemView.findViewById(R.id.reccoin_unreadcount);
                    mRecCoinTimeTextViewTextView = (TextView) itemView.findViewById(R.id.reccoin_time);
                    mRecCoinTextTextView = (TextView) itemView.findViewById(R.id.reccoin_amount);

                    break;
                case VIEW_TYPE_RECEIVE_IMAGE:

                    mRecImageUserImageView = (ImageView) itemView.findViewById(R.id.recimage_userimage);
                    mRecImageUserNameTextView = (TextView) itemView.findViewById(R.id.recimage_name);
                    mRecImageUnreadCountTextView = (TextView) itemView.findViewById(R.id.recimage_unreadcount);
                    mRecImageTimeTextViewTextView = (TextView) itemView.findViewById(R.id.recimage_time);
                    mRecImageView = (ImageView) itemView.findViewById(R.id.recimage_image);

                    break;
            }
        }
    }
}
