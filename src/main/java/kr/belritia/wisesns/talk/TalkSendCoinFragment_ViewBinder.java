/*
 * Gives ButterKnife a way to bind TalkSendCoinFragment. bind builds a
 * TalkSendCoinFragment_ViewBinding, whose Unbinder later releases the keypad's fields and
 * listeners.
 */
package kr.belritia.wisesns.talk;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class TalkSendCoinFragment_ViewBinder implements ViewBinder<kr.belritia.wisesns.talk.TalkSendCoinFragment> {
  @Override
  public Unbinder bind(Finder finder, kr.belritia.wisesns.talk.TalkSendCoinFragment target, Object source) {
    return new TalkSendCoinFragment_ViewBinding<>(target, finder, source);
  }
}
