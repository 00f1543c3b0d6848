/*
 * Finds DownloadImageActivity's views in the given source, writes them into the activity's fields
 * and routes the exit and download clicks to its handler methods. Required lookups mean a missing
 * view id fails at bind time, not later. unbind reverses all of it once.
 */
package kr.belritia.wisesns;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

public class DownloadImageActivity_ViewBinding<T extends DownloadImageActivity> implements Unbinder {
  protected T target;

  private View exitBtnView;

  private View downloadView;

  public DownloadImageActivity_ViewBinding(final T target, Finder finder, Object source) {
    this.target = target;

    target.mImageView = finder.findRequiredViewAsType(source, R.id.testestest, "field 'mImageView'", ImageView.class);
    View view;
    view = finder.findRequiredView(source, R.id.exit_btn, "field 'mExitBtn' and method 'onClickExitBtn'");
    target.mExitBtn = finder.castView(view, R.id.exit_btn, "field 'mExitBtn'", ImageView.class);
    exitBtnView = view;
    // The debouncing wrapper stops quick repeated taps from firing the handler more than once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickExitBtn(p0);
      }
    });
    target.mActionbar = finder.findRequiredViewAsType(source, R.id.actionbar, "field 'mActionbar'", RelativeLayout.class);
    // The download view is only wired to a click, so it has no field in the activity.
    view = finder.findRequiredView(source, R.id.download, "method 'onClickDownload'");
    downloadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickDownload(p0);
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind is an error, because target is nulled at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mImageView = null;
    target.mExitBtn = null;
    target.mActionbar = null;

    // Removing listeners lets the views stop holding the activity through their click handlers.
    exitBtnView.setOnClickListener(null);
    exitBtnView = null;
    downloadView.setOnClickListener(null);
    downloadView = null;

    this.target = null;
  }
}
