/*
 * Drives a ListView of contacts with three fixed rows on top: a header at position 0, the device
 * owner's row at 1 and a second header at 2, then one contact per position minus 3.
 * notifyDataSetChangedOnDb fills m_List from the local database, turns picture loading on and asks
 * the server for a profile value per mobile number. getView uses that value as the Glide cache
 * signature for each picture. A non-empty searchStr switches every lookup to m_SearchList, which
 * getCount rebuilds on each call, so getCount must run after searchStr changes and before getItem,
 * getView or onItemClick read it.
 */
package kr.belritia.wisesns;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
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

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import kr.belritia.wisesns.util.ApiNetworkUtil;
import kr.belritia.wisesns.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
{

    /**
     * Values from getItemViewType; with getViewTypeCount at 3 the ListView recycles headers, the
     * owner row and contact rows separately, so each tag cast in getView meets its own holder
     * type.
     */
    final private int TYPE_HEADER = 0;
    final private int TYPE_ME = 1;
    final private int TYPE_NORMAL = 2;
    public ArrayList<UserData> m_List;
    public ArrayList<UserData> m_SearchList;
    /**
     * The empty string means no filter; any other value makes getCount, getItem, getView and
     * onItemClick use m_SearchList.
     */
    public String searchStr;
    private Context mCtx;
    /**
     * Stays false until notifyDataSetChangedOnDb runs; while it is false, getView requests no
     * pictures.
     */
    private boolean IMAGE_LOAD = false;
    /**
     * Maps a mobile number to the profile value the server returned for it; entries are only
     * added, by a successful syncall reply.
     */
    private Map<String, String> mProfileMap = null;


    public UserAdapter(Context ctx)
    {
        mCtx = ctx;
        m_List = new ArrayList<UserData>();

        ArrayList<UserData> alSet = new ArrayList<>();

        // m_List is still empty here, so the round trip through a HashSet yields another empty
        // list.
        HashSet hs = new HashSet(m_List);

        Iterator it = hs.iterator();
        while(it.hasNext())
        {
            alSet.add((UserData) it.next());
        }

        m_List = alSet;

        m_SearchList = new ArrayList<UserData>();

        searchStr = "";

        mProfileMap = new HashMap<String, String>();
    }

    /**
     * Reloads all contacts sorted by name ascending, then requests profile values for their
     * numbers. The list redraws twice: first at once with the database rows, and again after a
     * successful reply has filled mProfileMap.
     */
    public void notifyDataSetChangedOnDb(final Context ctx)
    {
        m_List.clear();

        DbOpenHelper mDbOpenHelper = new DbOpenHelper(ctx);
        mDbOpenHelper.open();
        // The returned list replaces m_List, so a caller still holding the old reference sees it
        // emptied by the clear above.
        m_List = mDbOpenHelper.selectUserAllNameOrderBy("ASC");
        mDbOpenHelper.close();

        IMAGE_LOAD = true;

        // 모든 mobile number를 얻어오는 작업
        StringBuilder builder = new StringBuilder();

        for(UserData u : m_List)
        {
            // Every number gets a trailing comma, so contacts 0101 and 0102 give "0101,0102,"; an
            // appended device number closes the string without one.
            builder.append(u.mobile).append(",");
        }

        // Matched with its commas, so the device number is skipped only when it is itself listed.
        if(!("," + builder.toString()).contains("," + Util.Device.getDeviceNumber(mCtx) + ","))
            builder.append(Util.Device.getDeviceNumber(mCtx));

        Map<String, String> map = new HashMap<String, String>();
        // Hyphens in the device UUID become underscores, the same form getView sends in picture
        // URLs.
        map.put("uuid", Util.Device.getDeviceUUID(ctx).replaceAll("-", "_"));
        map.put("mobile", Util.Device.getDeviceNumber(ctx));
        map.put("target_mobiles", builder.toString());

        ApiNetworkUtil.Builder ntBuilder = new ApiNetworkUtil.Builder(mCtx);
        ApiNetworkUtil syncall = ntBuilder.url("https://api.walletapp.example/syncall")
                .param(map)
                .listener(new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        try
                        {
                            if (response.getBoolean("success"))
                            {
                                JSONArray jarr = response.getJSONArray("message");

                                for (int i = 0; i < jarr.length(); i++)
                                {
                                    JSONObject jobj = jarr.getJSONObject(i);
                                    // A later entry for the same mobile overwrites the earlier
                                    // one. A JSONException stops the loop and skips the redraw,
                                    // but entries stored so far remain.
                                    mProfileMap.put(jobj.getString("mobile"), jobj.getString("profile"));
                                }

                                notifyDataSetChanged();
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // A network failure only shows a toast; mProfileMap keeps its previous
                        // entries.
                        Util.Thread.Error.errorToast(ctx, error);
                    }
                })
                .build();
        syncall.start();

        // Runs before the reply arrives, so rows appear straight from the database.
        notifyDataSetChanged();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View v, final int pos, long id)
    {
        // Position 5, for example, is index 2 in whichever list is active.
        final int positionWithoutHeader = pos - 3;

        switch (pos)
        {
            case 0:
            case 2:
                break;
            case 1:
                Intent myIntent = new Intent(parent.getContext(), ProfileActivity.class);
                // calltype "0" opens the owner's own profile with no further extras; contact rows
                // send "1" plus name, message and mobile.
                myIntent.putExtra("calltype", "0");
                parent.getContext().startActivity(myIntent);
                break;
            default:
                UserData currentdata;
                if (searchStr.length() == 0)
                {
                    currentdata = this.m_List.get(positionWithoutHeader);
                } else
                {
                    currentdata = this.m_SearchList.get(positionWithoutHeader);
                }

                myIntent = new Intent(parent.getContext(), ProfileActivity.class);
                myIntent.putExtra("calltype", "1");
                myIntent.putExtra("name", currentdata.name);
                myIntent.putExtra("message", currentdata.message);
                myIntent.putExtra("mobile", currentdata.mobile);
                parent.getContext().startActivity(myIntent);
        }
    }

    @Override
    public int getViewTypeCount()
    {
        return 3;
    }

    @Override
    public int getItemViewType(int position)
    {
        switch (position)
        {
            case 0:
            case 2:
                return TYPE_HEADER;
            case 1:
                return TYPE_ME;
            default:
                return TYPE_NORMAL;
        }
    }

    /**
     * Copies the entries into the existing m_List, replacing its contents; the parameter shadows
     * the field, so this.m_List is the adapter's list. No redraw is requested.
     */
    public void addUsers(ArrayList<UserData> m_List)
    {
        this.m_List.clear();
        for (int i = 0; i < m_List.size(); i++)
        {
            UserData d = m_List.get(i);
            this.m_List.add(d);
        }
    }

    @Override
    public int getCount()
    {
        // The 3 counts the two headers and the owner row, so an empty contact list still gives 3
        // rows.
        if (searchStr.equals(""))
        {
            return m_List.size() + 3;
        } else
        {
            // Rebuilt on every call by a case-sensitive substring match on mobile or name:
            // searchStr "01" keeps every contact whose number or name contains 01.
            m_SearchList.clear();
            for (int i = 0; i < m_List.size(); i++)
            {
                UserData d = m_List.get(i);
                if (d.mobile.contains(searchStr) || d.name.contains(searchStr))
                {
                    m_SearchList.add(d);
                }
            }
            return m_SearchList.size() + 3;
        }
    }

    @Override
    public Object getItem(int position)
    {
        switch (position)
        {
            case 0:
            case 1:
            case 2:
                return null;
            default:
                if (searchStr.equals(""))
                {
                    return m_List.get(position - 3);
                } else
                {
                    return m_SearchList.get(position - 3);
                }
        }
    }

    @Override
    public long getItemId(int position)
    {
        // Headers get ids -3, -2 and -1, and contacts get their list index.
        return position - 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final int positionWithoutHeader = position - 3;
        final int pos = position;
        final Context context = parent.getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final String domainURL = "https://api.walletapp.example/getprofile";

        // Query prefix shared by every picture URL, with the target number appended per row. A '+'
        // is written as %2B because a bare '+' in a query string decodes to a space.
        StringBuilder str = new StringBuilder()
            .append("uuid=")
            .append(Util.Device.getDeviceUUID(mCtx).replaceAll("-", "_"))
            .append("&mobile=")
            .append(Util.Device.getDeviceNumber(mCtx).replaceAll("\\+", "%2B"))
            .append("&target_mobile=");

        final String arg = str.toString();


        switch (getItemViewType(position))
        {
            case TYPE_HEADER:

                HeaderViewHolder header_holeder;

                if (convertView == null)
                {
                    convertView = inflater.inflate(R.layout.listview_header, parent, false);
                    header_holeder = new HeaderViewHolder();
                    header_holeder.mTitleTextView = (TextView) convertView.findViewById(R.id.header_title);
                    convertView.setTag(header_holeder);

                } else
                {
                    header_holeder = (HeaderViewHolder) convertView.getTag();
                }

                // One header layout serves both header positions, and only the title string
                // differs.
                if (pos == 0)
                {
                    header_holeder.mTitleTextView.setText(context.getString(R.string.main_friendstab_myprofile));
                } else if (pos == 2)
                {
                    header_holeder.mTitleTextView.setText(context.getString(R.string.main_friendstab_friends));
                }

                break;
            case TYPE_ME:

                NormalViewHolder mylist_holeder;

                if (convertView == null)
                {
                    convertView = inflater.inflate(R.layout.listview_user, parent, false);
                    mylist_holeder = new NormalViewHolder();
                    mylist_holeder.mUserImage = (ImageView) convertView.findViewById(R.id.friendlist_user_image);
                    mylist_holeder.mUserName = (TextView) convertView.findViewById(R.id.friendlist_user_name);
                    mylist_holeder.mUserMessage = (TextView) convertView.findViewById(R.id.friendlist_user_message);
                    convertView.setTag(mylist_holeder);

                } else
                {
                    mylist_holeder = (NormalViewHolder) convertView.getTag();
                }


                {
                    StringSignature sig;
                    // The saved local copy is decoded straight into the view so the owner's
                    // picture shows at once. A missing or unreadable file only logs the exception,
                    // and the finally block still starts the Glide request.
                    if (IMAGE_LOAD)
                    {
                        File file = new File(mCtx.getFilesDir(), "user_profile.jpg");
                        try
                        {
                            InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
                            mylist_holeder.mUserImage.setImageBitmap(BitmapFactory.decodeStream(inputStream));
                            inputStream.close();
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        } finally
                        {
                            // The signature is part of Glide's cache key. An empty map gives a
                            // fixed empty key. A map without the device number gives a new random
                            // key on each bind, so the cached picture is never reused. A known
                            // profile value reuses the cache until the server reports a different
                            // one.
                            if (mProfileMap.size() == 0)
                            {
                                sig = new StringSignature("");
                            } else if (mProfileMap.get(Util.Device.getDeviceNumber(mCtx)) == null)
                            {
                                sig = new StringSignature(UUID.randomUUID().toString());
                            } else
                            {
                                sig = new StringSignature(mProfileMap.get(Util.Device.getDeviceNumber(mCtx)));
                            }

                            // An existing local file is the placeholder while the server picture
                            // loads; otherwise the default user icon is shown, which is also the
                            // error image.
                            if (file.exists())
                            {
                                Glide.with(mCtx)
                                    .load(domainURL + "?" + arg + Util.Device.getDeviceNumber(mCtx).replaceAll("\\+", "%2B"))
                                    .asBitmap()
                                    .signature(sig)
                                    .fitCenter()
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                    .thumbnail(0.1f)
                                    .error(R.mipmap.user)
                                    .placeholder(Drawable.createFromPath(file.getAbsolutePath()))
                                    .into(mylist_holeder.mUserImage);
                            } else
                            {
                                Glide.with(mCtx)
                                    .load(domainURL + "?" + arg + Util.Device.getDeviceNumber(mCtx).replaceAll("\\+", "%2B"))
                                    .asBitmap()
                                    .signature(sig)
                                    .fitCenter()
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                    .thumbnail(0.1f)
                                    .error(R.mipmap.user)
                                    .placeholder(R.mipmap.user)
                                    .into(mylist_holeder.mUserImage);
                            }
                        }

                    }
                }

                // The owner row takes its name and message from the device, not from m_List.
                mylist_holeder.mUserName.setText(Util.Device.getDeviceName(context));
                mylist_holeder.mUserMessage.setText(Util.Device.getDeviceMessage(context));

                // INVISIBLE rather than GONE keeps the row the same height with or without a
                // message.
                if (mylist_holeder.mUserMessage.getText().toString().length() == 0)
                    mylist_holeder.mUserMessage.setVisibility(View.INVISIBLE);
                else
                    mylist_holeder.mUserMessage.setVisibility(View.VISIBLE);

                break;
            default:

                NormalViewHolder userlist_holeder;

                if (convertView == null)
                {
                    convertView = inflater.inflate(R.layout.listview_user, parent, false);
                    userlist_holeder = new NormalViewHolder();
                    userlist_holeder.mUserImage = (ImageView) convertView.findViewById(R.id.friendlist_user_image);
                    userlist_holeder.mUserName = (TextView) convertView.findViewById(R.id.friendlist_user_name);
                    userlist_holeder.mUserMessage = (TextView) convertView.findViewById(R.id.friendlist_user_message);
                    convertView.setTag(userlist_holeder);

                } else
                {
                    userlist_holeder = (NormalViewHolder) convertView.getTag();
                }

                // Position minus 3 indexes the active list, which getCount sized from the same
                // searchStr.
                UserData data;

                if (searchStr.length() == 0)
                {
                    data = m_List.get(positionWithoutHeader);
                } else
                {
                    data = m_SearchList.get(positionWithoutHeader);
                }

                {
                    StringSignature sig;
                    // Same signature rules as the owner row, keyed by this contact's mobile, but
                    // no local file is tried and asBitmap is not used.
                    if (IMAGE_LOAD)
                    {
                        if(mProfileMap.size() == 0)
                        {
                            sig = new StringSignature("");
                        } else if(mProfileMap.get(data.mobile) == null)
                        {
                            sig = new StringSignature(UUID.randomUUID().toString());
                        }else
                        {
                            sig = new StringSignature(mProfileMap.get(data.mobile));
                        }

                        Glide.with(mCtx)
                            .load(domainURL + "?" + arg + data.mobile.replaceAll("\\+", "%2B"))
                            .fitCenter()
                            .thumbnail(0.1f)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .signature(sig)
                            .error(R.mipmap.user)
                            .placeholder(R.mipmap.user)
                            .into(userlist_holeder.mUserImage);
                    }
                }

                userlist_holeder.mUserName.setText(data.name);
                userlist_holeder.mUserMessage.setText(data.message);

                if (userlist_holeder.mUserMessage.getText().toString().length() == 0)
                    userlist_holeder.mUserMessage.setVisibility(View.INVISIBLE);
                else
                    userlist_holeder.mUserMessage.setVisibility(View.VISIBLE);

                break;


        }

        return convertView;
    }

    /**
     * Shared by the owner row and contact rows, which both inflate listview_user.
     */
    class NormalViewHolder
    {
        ImageView mUserImage;
        TextView mUserName;
        TextView mUserMessage;
    }

    class HeaderViewHolder
    {
        TextView mTitleTextView;
    }

}
