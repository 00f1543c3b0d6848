/*
 * Compound view for one bottom-menu entry: an icon and a label, built by inflating
 * talk_bottom_menu_item into this LinearLayout. The constructors that receive XML attributes read
 * the icon, text colour and text from the MenuItem styleable. The setters let code replace the
 * icon or text afterwards.
 */
package kr.belritia.wisesns.talk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.belritia.wisesns.R;

public class TalkBottomMenuItemView extends LinearLayout {

    private ImageView mImage;
    private TextView mText;


    public TalkBottomMenuItemView(Context context) {
        super(context);
        initView();
    }

    public TalkBottomMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        getAttrs(attrs);
    }

    public TalkBottomMenuItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
        getAttrs(attrs, defStyleAttr);
    }


    /**
     * The layout is inflated with attachToRoot false and then added, so that findViewById on this
     * view reaches the child ids; mImage and mText must be set here before setTypeArray uses them.
     */
    private void initView() {
        LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.talk_bottom_menu_item, this, false);
        addView(v);
        mImage = (ImageView) findViewById(R.id.bottom_menu_item_image);
        mText = (TextView) findViewById(R.id.bottom_menu_item_text);
    }

    private void getAttrs(AttributeSet attrs) {
        // The two-argument constructor resolves attributes with no default style; the
        // three-argument one passes defStyleAttr through.
        TypedArray a = getContext().obtainStyledAttributes(attrs, kr.belritia.wisesns.R.styleable.MenuItem);
        setTypeArray(a);
    }
    private void getAttrs(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, kr.belritia.wisesns.R.styleable.MenuItem, defStyle, 0);
        setTypeArray(a);
    }

    private void setTypeArray(TypedArray a) {
        // Attributes are read by index into the styleable. A missing icon falls back to
        // ic_launcher, a missing colour to 0 (fully transparent), and a missing string leaves the
        // text null.
        int symbol_resID = a.getResourceId(16, R.mipmap.ic_launcher);
        mImage.setImageResource(symbol_resID);

        int txt_color = a.getColor(19, 0);
        mText.setTextColor(txt_color);

        String txt_string = a.getString(18);
        mText.setText(txt_string);

        // Recycled last; the array must not be read after this.
        a.recycle();
    }


    public void setImage(Bitmap bmp) {mImage.setImageBitmap(bmp);}
    public void setImage(int res) {mImage.setImageResource(res);}
    public void setText(String text) {mText.setText(text);}
}
