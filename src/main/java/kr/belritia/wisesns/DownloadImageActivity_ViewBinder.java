/*
 * Hands ButterKnife the DownloadImageActivity_ViewBinding that binds this activity's views and
 * returns its Unbinder.
 */
package kr.belritia.wisesns;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class DownloadImageActivity_ViewBinder implements ViewBinder<DownloadImageActivity> {
  @Override public Unbinder bind(Finder finder, DownloadImageActivity target, Object source) {
    return new DownloadImageActivity_ViewBinding<>(target, finder, source);
  }
}
