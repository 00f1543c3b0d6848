/*
 * Feeds the settings screen's list from a fixed array of ten labels, where an empty string marks a
 * section header row. getItemViewType sorts each position into header or item from that array, and
 * getView uses the result to inflate or reuse the matching row layout. Item rows get their label,
 * the app version name on row 0 only, and a right arrow unless their position is in mNonArrowList.
 * getItem returns null and the item id is the position, so callers have to work from positions
 * alone.
 */
package kr.belritia.wisesns.setting;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import kr.belritia.wisesns.R;

public class SettingAdapter extends BaseAdapter {
    /**
     * Returned by getItemViewType and switched on in getView; these are the only two row kinds.
     */
    private final int HEADER_VIEWTYPE = 0;
    private final int LISTITEM_VIEWTYPE = 1;
    /**
     * Positions are fixed: 0 version, 1 header, 2 to 4 profile, passcode and contact sync, 5
     * header, 6 and 7 wallet backup and delete data, 8 header, 9 destroy wallet. Inserting or
     * removing an entry shifts these indexes and breaks the i == 0 check and mNonArrowList.
     */
    private String[] mList;
    private Context mCtx;
    /**
     * Positions whose rows show no arrow: 4 (contact sync), 7 (delete data) and 9 (destroy
     * wallet).
     */
    private List<Integer> mNonArrowList;

    public SettingAdapter(Context ctx) {
        mCtx = ctx;
        mList = new String[]{mCtx.getString(R.string.main_settingtab_version),
                "",//HEADER
                mCtx.getString(R.string.main_settingtab_editprofile),
                mCtx.getString(R.string.main_settingtab_passcodelock),
                mCtx.getString(R.string.main_settingtab_synccontact),
                "",//HEADER
                mCtx.getString(R.string.main_settingtab_walletbackup),
                mCtx.getString(R.string.main_settingtab_deletedata),
                "",//HEADER
                mCtx.getString(R.string.main_settingtab_destroywallet),
        };

        // The list holds boxed Integers, so contains(i) in getView autoboxes the int position and
        // compares by equals.
        mNonArrowList = Arrays.asList(4, 7, 9);
    }

    @Override
    public int getCount() {
        // Ten rows, counting the three header rows.
        return mList.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    private class ListItemViewHolder {
        public TextView mTextView;
        public TextView mRightArrowTextView;
        public TextView mVersionTextView;
    }

    private class HeaderViewHolder {
        public TextView mTextView;
    }

    @Override
    public int getItemViewType(int position) {
        // Any entry equal to the empty string becomes a header, including a label resource that
        // resolves to an empty string.
        if (mList[position].equals("")) {
            return HEADER_VIEWTYPE;
        } else {
            return LISTITEM_VIEWTYPE;
        }
    }

    @Override
    public View getView(int i, View view, final ViewGroup viewGroup) {
        final Context context = viewGroup.getContext();
        int viewType = getItemViewType(i);
        ListItemViewHolder lvh;
        HeaderViewHolder hvh;

        switch (viewType) {
            case LISTITEM_VIEWTYPE:
                // A recycled view is reused only if its tag holds a ListItemViewHolder. A view
                // that came from a header row is dropped and a fresh item row is inflated, so a
                // header layout is never filled as an item.
                boolean recycle = view != null;
                lvh = recycle && view.getTag() instanceof ListItemViewHolder ? (ListItemViewHolder) view.getTag() : null;
                if (!recycle || !(lvh instanceof ListItemViewHolder)) {
                    view = null;
                    lvh = null;
                }

                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.listview_setting, viewGroup, false);
                    lvh = new ListItemViewHolder();
                    lvh.mTextView = (TextView) view.findViewById(R.id.settinglist_text);
                    lvh.mRightArrowTextView = (TextView) view.findViewById(R.id.textView14);
                    lvh.mVersionTextView = (TextView) view.findViewById(R.id.version_code_textview);
                    // The holder is stored as the tag so the next pass can reuse the looked-up
                    // TextViews without calling findViewById again.
                    view.setTag(lvh);
                }
                lvh.mTextView.setText(mList[i]);

                // Only row 0 shows the version. Every other row clears the text, because a
                // recycled view may still hold the version from row 0.
                if (i == 0) {
                    try {
                        // Flags 0 ask for basic package info only. If the package is not found,
                        // the error is logged and the version text is left as it was.
                        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

                        if (lvh.mVersionTextView != null) {
                            lvh.mVersionTextView.setText(pInfo.versionName);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    lvh.mVersionTextView.setText("");
                }
                if (lvh.mRightArrowTextView != null) {

                    // For example, i = 7 clears the arrow and i = 6 shows "›". The explicit clear
                    // matters because a recycled row may still show an arrow. Row 0 is not in the
                    // list, so it gets an arrow too.
                    if(mNonArrowList.contains(i)){
                        lvh.mRightArrowTextView.setText("");
                    }else {
                        if (lvh.mRightArrowTextView != null) {
                            lvh.mRightArrowTextView.setText("›");
                        }
                    }

                }

                break;
            case HEADER_VIEWTYPE:
                recycle = view != null;
                // The same tag check as for item rows, here so that only header views are reused.
                // The header text is never set, so the row keeps whatever its layout defines.
                hvh = recycle && view.getTag() instanceof HeaderViewHolder ? (HeaderViewHolder) view.getTag() : null;
                if (!recycle || !(hvh instanceof HeaderViewHolder)) {
                    view = null;
                    hvh = null;
                }

                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.listview_setting_header, viewGroup, false);
                    hvh = new HeaderViewHolder();
                    hvh.mTextView = (TextView) view.findViewById(R.id.settinglist_text);
                    view.setTag(hvh);
                }
                break;
        }
        // Both cases assign view, so the result is non-null for the two view types getItemViewType
        // can return.
        return view;

    }
}
