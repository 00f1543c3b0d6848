/*
 * Connects TalkActivity to its layout. The constructor looks up each required view in source by
 * resource id and casts it into the activity's field. For four views it also installs debounced
 * click listeners that call the activity's handlers. Those four views are kept in private fields
 * so that unbind can detach their listeners after it nulls the activity's fields. The constructor
 * runs before unbind, and unbind may run only once: a second call throws IllegalStateException
 * because target is already null.
 */
package kr.belritia.wisesns.talk;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import kr.belritia.wisesns.R;

public class TalkActivity_ViewBinding<T extends TalkActivity> implements Unbinder {
  /**
   * The activity being bound; unbind sets it to null, which is how a repeated unbind is detected.
   */
  protected T target;

  /**
   * Clickable views are held here because the left arrow and the menu have no field on the
   * activity, yet their listeners still must be cleared in unbind.
   */
  private View talkBottomMenuBtnView;

  private View talkSendMessageBtnView;

  private View talkLeftArrowView;

  private View talkMenuView;

  public TalkActivity_ViewBinding(final T target, Finder finder, Object source) {
    this.target = target;

    View view;
    target.mRootView = finder.findRequiredViewAsType(source, R.id.activity_talk_rootview, "field 'mRootView'", LinearLayout.class);
    target.mTalkTitleTextView = finder.findRequiredViewAsType(source, R.id.talk_title, "field 'mTalkTitleTextView'", TextView.class);
    target.mTalkListRecyclerView = finder.findRequiredViewAsType(source, R.id.talk_list, "field 'mTalkListRecyclerView'", RecyclerView.class);
    target.mTalkInputBaseLinearLayout = finder.findRequiredViewAsType(source, R.id.talk_inputbase, "field 'mTalkInputBaseLinearLayout'", LinearLayout.class);
    // findRequiredView followed by castView, rather than findRequiredViewAsType, because the same
    // View is needed both as the field and as the click source; the description string is used in
    // the error raised when the id is not found.
    view = finder.findRequiredView(source, R.id.talk_bottom_menu_btn, "field 'mTalkBottomMenuBtn' and method 'onClickBottomMenuBtn'");
    target.mTalkBottomMenuBtn = finder.castView(view, R.id.talk_bottom_menu_btn, "field 'mTalkBottomMenuBtn'", Button.class);
    talkBottomMenuBtnView = view;
    // DebouncingOnClickListener ignores a click that comes before the previous one has been
    // handled, so a quick double tap calls onClickBottomMenuBtn once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBottomMenuBtn();
      }
    });
    target.mTalkInputEditText = finder.findRequiredViewAsType(source, R.id.talk_input_edit_text, "field 'mTalkInputEditText'", EditText.class);
    view = finder.findRequiredView(source, R.id.talk_send_message_btn, "field 'mTalkSendMessageBtn' and method 'onClickSendMessageBtn'");
    target.mTalkSendMessageBtn = finder.castView(view, R.id.talk_send_message_btn, "field 'mTalkSendMessageBtn'", Button.class);
    talkSendMessageBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSendMessageBtn();
      }
    });
    target.mTalkBottomMenuLayout = finder.findRequiredViewAsType(source, R.id.talk_bottom_menu_layout, "field 'mTalkBottomMenuLayout'", LinearLayout.class);
    target.mInnerLayout = finder.findRequiredViewAsType(source, R.id.talk_inputbase_innerlayout, "field 'mInnerLayout'", LinearLayout.class);
    target.mSwipeRefreshLayout = finder.findRequiredViewAsType(source, R.id.talk_list_swipeRefreshLayout, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    // Only a click handler is bound for the left arrow; the activity has no field for this view.
    view = finder.findRequiredView(source, R.id.talk_left_arrow, "method 'onClickTalkLeftArrow'");
    talkLeftArrowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTalkLeftArrow();
      }
    });
    view = finder.findRequiredView(source, R.id.talk_menu, "method 'onClickTopTalkMenu'");
    talkMenuView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTopTalkMenu();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // Stops a second unbind, since target was nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mRootView = null;
    target.mTalkTitleTextView = null;
    target.mTalkListRecyclerView = null;
    target.mTalkInputBaseLinearLayout = null;
    target.mTalkBottomMenuBtn = null;
    target.mTalkInputEditText = null;
    target.mTalkSendMessageBtn = null;
    target.mTalkBottomMenuLayout = null;
    target.mInnerLayout = null;
    target.mSwipeRefreshLayout = null;

    // Each listener is removed before its view reference is dropped, so the views no longer hold
    // anonymous listeners that point back at target.
    talkBottomMenuBtnView.setOnClickListener(null);
    talkBottomMenuBtnView = null;
    talkSendMessageBtnView.setOnClickListener(null);
    talkSendMessageBtnView = null;
    talkLeftArrowView.setOnClickListener(null);
    talkLeftArrowView = null;
    talkMenuView.setOnClickListener(null);
    talkMenuView = null;

    // Cleared last; from here on a further unbind throws.
    this.target = null;
  }
}
