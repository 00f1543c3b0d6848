/*
 * Declares the roles in the talk screen's presenter arrangement. View is the activity side,
 * covering menus, keyboard, the message list, sending and fetching messages, and broadcast
 * registration. MenuView and SendCoinView are the fragments that receive a Present, and Present is
 * what those fragments call back into.
 */
package kr.belritia.wisesns.talk;

import android.os.Handler;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

import kr.belritia.wisesns.ChatUserData;

public interface TalkContract {

    interface View {
        void init();
        void openBottomMenu();
        void closeBottomMenu();

        void openKeyBoard();
        void closeKeyBoard();

        void replaceFragment(Fragment fragment);

        void changeBottomMenuBtnImage();
        void notifyDataSetChangedScrollToBottom();

        void scrollMyListViewToBottom();

        ArrayList<ChatUserData> getUserInfoArr();

        void sendMessage(String inputMsg, int type);

        /**
         * Timestamps are doubles; startGetMessageThread also takes the Handler that results are
         * delivered through.
         */
        void getMessage(double timestamp);
        void startGetMessageThread(double timestamp, Handler handler);

        String getGroup();

        void getGroupInfo();

        void registerBroadcastReceiver();
        void unregisterBroadcastReceiver();
    }

    interface MenuView {

        void setPresenter(Present present);
    }

    interface SendCoinView {

        void setPresenter(Present present);
    }

    /**
     * The narrow surface fragments use: opening the menu, the chat user list, sending a typed
     * message and the group id.
     */
    interface Present {

        void replaceFragment();

        ArrayList<ChatUserData> getUserInfoArr();

        void sendMessage(String inputMsg, int type);

        String getGroup();
    }
}
