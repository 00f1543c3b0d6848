/*
 * Binds TalkBottomMenuFragment's layout. The image and coin items are cast to
 * TalkBottomMenuItemView and stored on the fragment. All three items (image, coin, camera) get
 * debounced click listeners that forward to the fragment's handlers. unbind nulls the two fields,
 * removes the three listeners and clears target, and it throws if called twice.
 */
package kr.belritia.wisesns.talk;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import kr.belritia.wisesns.R;

public class TalkBottomMenuFragment_ViewBinding<T extends TalkBottomMenuFragment> implements Unbinder {
  protected T target;

  private View sendImageView;

  private View sendCoinView;

  private View sendCameraView;

  public TalkBottomMenuFragment_ViewBinding(final T target, Finder finder, Object source) {
    this.target = target;

    View view;
    // Looked up once and cast separately, so one view serves both as the mImageBtn field and as
    // the click source.
    view = finder.findRequiredView(source, R.id.fragment_send_image, "field 'mImageBtn' and method 'onClickSendImage'");
    target.mImageBtn = finder.castView(view, R.id.fragment_send_image, "field 'mImageBtn'", TalkBottomMenuItemView.class);
    sendImageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSendImage();
      }
    });
    view = finder.findRequiredView(source, R.id.fragment_send_coin, "field 'mCoinBtn' and method 'onClickSendCoin'");
    target.mCoinBtn = finder.castView(view, R.id.fragment_send_coin, "field 'mCoinBtn'", TalkBottomMenuItemView.class);
    sendCoinView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSendCoin();
      }
    });
    // The camera item gets only a listener; it is kept in sendCameraView solely so unbind can
    // detach it.
    view = finder.findRequiredView(source, R.id.fragment_send_camera, "method 'onClickSendCamera'");
    sendCameraView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSendCamera();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mImageBtn = null;
    target.mCoinBtn = null;

    // Each stored view's listener is cleared before its reference is dropped, breaking the link
    // from the view back to target.
    sendImageView.setOnClickListener(null);
    sendImageView = null;
    sendCoinView.setOnClickListener(null);
    sendCoinView = null;
    sendCameraView.setOnClickListener(null);
    sendCameraView = null;

    this.target = null;
  }
}
