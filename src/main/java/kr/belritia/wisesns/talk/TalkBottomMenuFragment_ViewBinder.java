/*
 * Gives ButterKnife a way to bind TalkBottomMenuFragment. bind builds a
 * TalkBottomMenuFragment_ViewBinding, whose Unbinder later undoes the fields and listeners.
 */
package kr.belritia.wisesns.talk;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class TalkBottomMenuFragment_ViewBinder implements ViewBinder<kr.belritia.wisesns.talk.TalkBottomMenuFragment> {
  @Override
  public Unbinder bind(Finder finder, kr.belritia.wisesns.talk.TalkBottomMenuFragment target, Object source) {
    return new TalkBottomMenuFragment_ViewBinding<>(target, finder, source);
  }
}
