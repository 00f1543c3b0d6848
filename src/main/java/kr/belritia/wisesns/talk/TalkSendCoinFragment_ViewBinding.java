/*
 * Wires TalkSendCoinFragment to its keypad layout. The constructor stores the amount display and
 * the send button in the fragment's fields. It then attaches debounced click listeners: the send
 * button calls onClickSendCoin, and the ten digit keys, button9 and backspace all call
 * onClickCoinButton with the clicked view. Backspace also gets a long-click listener. Each
 * clickable view is kept in its own field so unbind can remove every listener it added; unbind
 * runs once, and a second call throws.
 */
package kr.belritia.wisesns.talk;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import kr.belritia.wisesns.R;

public class TalkSendCoinFragment_ViewBinding<T extends TalkSendCoinFragment> implements Unbinder {
  /**
   * The fragment being bound; unbind sets it to null so that a second call can be detected.
   */
  protected T target;

  /**
   * Held only so that unbind can clear the send button's listener.
   */
  private View sendCoinView;

  /**
   * Each keypad view is kept just to remove its listener in unbind; the fragment has no field for
   * these.
   */
  private View digit0View;

  private View digit1View;

  private View digit2View;

  private View digit3View;

  private View digit4View;

  private View digit5View;

  private View digit6View;

  private View digit7View;

  private View digit8View;

  private View digit9View;

  private View button9View;

  private View backspaceView;

  public TalkSendCoinFragment_ViewBinding(final T target, Finder finder, Object source) {
    this.target = target;

    View view;
    // A required lookup: if talk_coin_input is missing from source, the finder fails here instead
    // of leaving a null field for the keypad handlers to hit.
    target.mTalkCoinInputTextView = finder.findRequiredViewAsType(source, R.id.talk_coin_input, "field 'mTalkCoinInputTextView'", TextView.class);
    // Looked up once and cast separately, so the same view serves as the field and as the
    // listener's source.
    view = finder.findRequiredView(source, R.id.talk_send_coin, "field 'mTalkSendCoinBtn' and method 'onClickSendCoin'");
    target.mTalkSendCoinBtn = finder.castView(view, R.id.talk_send_coin, "field 'mTalkSendCoinBtn'", Button.class);
    sendCoinView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSendCoin();
      }
    });
    // All twelve keypad views share onClickCoinButton and pass the clicked view p0, which the
    // handler switches on by id.
    view = finder.findRequiredView(source, R.id.sendcoin_0, "method 'onClickCoinButton'");
    digit0View = view;
    // DebouncingOnClickListener ignores a click that comes before the previous one has been
    // handled, so two taps in quick succession add one digit, not two.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCoinButton(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.sendcoin_1, "method 'onClickCoinButton'");
    digit1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCoinButton(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.sendcoin_2, "method 'onClickCoinButton'");
    digit2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCoinButton(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.sendcoin_3, "method 'onClickCoinButton'");
    digit3View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCoinButton(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.sendcoin_4, "method 'onClickCoinButton'");
    digit4View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCoinButton(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.sendcoin_5, "method 'onClickCoinButton'");
    digit5View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCoinButton(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.sendcoin_6, "method 'onClickCoinButton'");
    digit6View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCoinButton(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.sendcoin_7, "method 'onClickCoinButton'");
    digit7View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCoinButton(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.sendcoin_8, "method 'onClickCoinButton'");
    digit8View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCoinButton(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.sendcoin_9, "method 'onClickCoinButton'");
    digit9View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCoinButton(p0);
      }
    });
    // Same handler as the digits; there it is the separator key, whose label is appended at most
    // once.
    view = finder.findRequiredView(source, R.id.button9, "method 'onClickCoinButton'");
    button9View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCoinButton(p0);
      }
    });
    // Backspace has both a click and a long-click binding: a tap removes one character, and a long
    // press clears to "0".
    view = finder.findRequiredView(source, R.id.sendcoin_backspace, "method 'onClickCoinButton' and method 'onLongClickBackSpace'");
    backspaceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCoinButton(p0);
      }
    });
    // The long-click listener is plain, not debounced, and returns the fragment's result as the
    // consumed flag.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onLongClickBackSpace(p0);
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // The fragment's bound fields are nulled so it no longer refers to these views after unbind.
    target.mTalkCoinInputTextView = null;
    target.mTalkSendCoinBtn = null;

    // Each listener is removed before the stored view is dropped, so the views stop referencing
    // target.
    sendCoinView.setOnClickListener(null);
    sendCoinView = null;
    digit0View.setOnClickListener(null);
    digit0View = null;
    digit1View.setOnClickListener(null);
    digit1View = null;
    digit2View.setOnClickListener(null);
    digit2View = null;
    digit3View.setOnClickListener(null);
    digit3View = null;
    digit4View.setOnClickListener(null);
    digit4View = null;
    digit5View.setOnClickListener(null);
    digit5View = null;
    digit6View.setOnClickListener(null);
    digit6View = null;
    digit7View.setOnClickListener(null);
    digit7View = null;
    digit8View.setOnClickListener(null);
    digit8View = null;
    digit9View.setOnClickListener(null);
    digit9View = null;
    button9View.setOnClickListener(null);
    button9View = null;
    // Backspace is the only view with two listeners, so both are cleared here.
    backspaceView.setOnClickListener(null);
    backspaceView.setOnLongClickListener(null);
    backspaceView = null;

    // Marks the binding as cleared; from here on a further unbind throws.
    this.target = null;
  }
}
