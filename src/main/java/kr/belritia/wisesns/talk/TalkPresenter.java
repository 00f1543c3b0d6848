/*
 * Mediates between the talk activity and its two fragments. The constructor hands itself to the
 * menu and send-coin views. Every Present call is forwarded unchanged to the View, so the
 * fragments reach the activity through the Present interface.
 */
package kr.belritia.wisesns.talk;

import java.util.ArrayList;

import kr.belritia.wisesns.ChatUserData;

public class TalkPresenter implements TalkContract.Present {
    private TalkContract.View mView;
    private TalkContract.SendCoinView mSendCoinVies;
    private TalkContract.MenuView mMenuView;


    /**
     * Type codes passed to sendMessage to tell a plain message, a coin amount and an image apart;
     * TalkSendCoinFragment sends with COIN.
     */
    public static final int SEND_MESSAGE_TYPE_MESSAGE = 0;
    public static final int SEND_MESSAGE_TYPE_COIN = 1;
    public static final int SEND_MESSAGE_TYPE_IMAGE = 2;

    public TalkPresenter(TalkContract.View mView, TalkContract.MenuView mMenuView, TalkContract.SendCoinView mSendCoinVies) {
        this.mView = mView;
        this.mMenuView = mMenuView;
        this.mSendCoinVies = mSendCoinVies;


        // Both arguments must be non-null, since setPresenter is called on each right away.
        this.mMenuView.setPresenter(this);
        this.mSendCoinVies.setPresenter(this);
    }

    // talk Activity contract의 Bottom Menu 버튼을 눌렀을 때 View의 함수를 실행합니다.
    // 동작: 메뉴를 펼칩니다.
    @Override
    public void replaceFragment() {
        mView.openBottomMenu();
    }

    @Override
    public ArrayList<ChatUserData> getUserInfoArr() {
        return mView.getUserInfoArr();
    }

    @Override
    public void sendMessage(String inputMsg, int type) {
        mView.sendMessage(inputMsg, type);
    }

    @Override
    public String getGroup() {
        return mView.getGroup();
    }
}
