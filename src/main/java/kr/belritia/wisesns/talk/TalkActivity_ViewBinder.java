/*
 * Gives ButterKnife a way to bind TalkActivity. bind builds a TalkActivity_ViewBinding over
 * source, and the returned Unbinder later releases those views and listeners.
 */
package kr.belritia.wisesns.talk;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class TalkActivity_ViewBinder implements ViewBinder<kr.belritia.wisesns.talk.TalkActivity> {
  @Override
  public Unbinder bind(Finder finder, kr.belritia.wisesns.talk.TalkActivity target, Object source) {
    return new TalkActivity_ViewBinding<>(target, finder, source);
  }
}
