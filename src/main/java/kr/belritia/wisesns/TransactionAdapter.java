/*
 * Fills a RecyclerView with wallet transaction rows parsed from JSON. newTransactionAdapter
 * replaces the backing list and moreAdapter appends to it, and both turn each JSON object into a
 * TransactionListData. onBindViewHolder reads that list by position and pushes name, amount,
 * direction and formatted time into a ViewHodler through its setters. Neither loader calls
 * notifyDataSetChanged, so the list redraws only when the caller asks for it.
 */
package kr.belritia.wisesns;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.ViewHodler>
{
    private ArrayList<TransactionListData> mList;

    public TransactionAdapter()
    {
        mList = new ArrayList<TransactionListData>();
    }

    public void newTransactionAdapter(JSONArray array)
    {
        // Clearing first makes this a full replace; moreAdapter keeps the existing rows and
        // appends.
        mList.clear();
        try
        {
            for(int i=0; i<array.length(); i++)
            {
                JSONObject jobj = array.getJSONObject(i);
                // A type containing "deposit" maps to false (receive), and any other string maps
                // to true (send); state is true only for the integer 1. A missing or mistyped key
                // throws JSONException and ends the loop, so entries parsed before it stay and the
                // rest are dropped.
                mList.add(new TransactionListData(jobj.getDouble("amount"), jobj.getString("txid"), jobj.getString("time"), !jobj.getString("type").contains("deposit"), jobj.getInt("state") == 1, jobj.getString("name"), jobj.getString("mobile")));
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void moreAdapter(JSONArray array)
    {
        try
        {
            for(int i=0; i<array.length(); i++)
            {
                JSONObject jobj = array.getJSONObject(i);
                mList.add(new TransactionListData(jobj.getDouble("amount"), jobj.getString("txid"), jobj.getString("time"), !jobj.getString("type").contains("deposit"), jobj.getInt("state") == 1, jobj.getString("name"), jobj.getString("mobile")));
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public ViewHodler onCreateViewHolder(ViewGroup parent, int viewtype)
    {
        int layout = R.layout.listview_transaction;
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        ViewHodler vh = new ViewHodler(parent.getContext(), v);
        return vh;

    }

    @Override
    public void onBindViewHolder(ViewHodler holder, int position)
    {
        TransactionListData curData = mList.get(position);
        holder.setUsername(curData.name);
        // Double.toString gives 1.0 for a whole amount and 0.25 for a quarter, and it switches to
        // exponent form such as 1.0E7 for large values.
        holder.setAmount(Double.toString(curData.amount));
        if(curData.type)
        {
            initSend(holder);
        } else
            initReceive(holder);

        // time holds Unix seconds as a decimal string, and multiplying by 1000 gives the
        // milliseconds Date expects: "1500000000" becomes 1500000000000. A non-numeric string
        // makes parseLong throw NumberFormatException.
        long unixTime = Long.parseLong(curData.time);
        unixTime *= 1000;
        Date date = new Date(unixTime);
        // Both formatters use the default locale and time zone; the second gives a 12-hour clock
        // with the AM/PM marker first.
        SimpleDateFormat sdf00 = new SimpleDateFormat("yyyy / MM / dd");
        SimpleDateFormat sdf01 = new SimpleDateFormat("a hh:mm");

        holder.setTime00(sdf00.format(date));
        holder.setTime01(sdf01.format(date));

    }

    @Override
    public int getItemCount()
    {
        return mList.size();
    }

    /**
     * Sets the label, colour and icon for an outgoing row. initReceive is its counterpart, and
     * each bind calls exactly one of them, so a recycled holder never keeps the other direction's
     * look.
     */
    private void initSend(ViewHodler v)
    {
        v.setTypeText("Send");
        v.setTypeTextColor(ContextCompat.getColor(v.getContext(), R.color.transaction_send));
        v.setTypeImage(R.mipmap.wallet_send);
    }

    private void initReceive(ViewHodler v)
    {
        v.setTypeText("Recieve");
        v.setTypeTextColor(ContextCompat.getColor(v.getContext(), R.color.transaction_receive));
        v.setTypeImage(R.mipmap.wallet_recieve);
    }

    /**
     * Looks up its child views once, so binding only calls setters; the parent's Context lets
     * initSend and initReceive resolve colours.
     */
    public class ViewHodler extends RecyclerView.ViewHolder
    {
        private Context mCtx;
        private ImageView mUserImage;
        private TextView mUserName;
        private TextView mAmount;
        private TextView mTypeText;
        private ImageView mTypeImage;
        private TextView mTime00;
        private TextView mTime01;

        public ViewHodler(Context ctx, View v)
        {
            super(v);
            mCtx = ctx;
            mUserImage = (ImageView) v.findViewById(R.id.transaction_user_image);
            mUserName = (TextView) v.findViewById(R.id.transaction_name);
            mAmount = (TextView) v.findViewById(R.id.transaction_amount);
            mTypeText = (TextView) v.findViewById(R.id.transaction_type_text);
            mTypeImage = (ImageView) v.findViewById(R.id.transaction_type_image);
            mTime00 = (TextView) v.findViewById(R.id.transaction_time00);
            mTime01 = (TextView) v.findViewById(R.id.transaction_time01);
        }

        public Context getContext()
        {
            return mCtx;
        }

        public void setUsername(String str) { mUserName.setText(str); }

        public void setAmount(String str) { mAmount.setText(str); }

        public void setTypeText(String str) { mTypeText.setText(str); }

        public void setTypeTextColor(int color) { mTypeText.setTextColor(color); }

        public void setTypeImage(int resource) { mTypeImage.setImageResource(resource); }

        public void setTime00(String str) { mTime00.setText(str); }

        public void setTime01(String str) { mTime01.setText(str); }
    }

    public class TransactionListData
    {
        public double amount;
        public String txid;
        public String time;
        public boolean type; // true : send, false : receive
        public boolean state;
        public String name;
        public String mobile;

        public TransactionListData(double amount, String txid, String time, boolean type, boolean state, String name, String mobile)
        {
            this.amount = amount;
            this.txid = txid;
            this.time = time;
            this.type = type;
            this.state = state;
            this.name = name;
            this.mobile = mobile;
        }
    }
}
