/*
 * Robolectric tests of the wallet tab and the send-coin screen against the test server. A peer
 * sends coin to this phone or receives coin from it. The tests check the balance text, the paged
 * transaction history, the address copy and QR code, and what each peer's server record shows.
 * Rows are read by binding every adapter position into a fresh holder. wallet registers a phone
 * and waits for its starting balance of 100 COIN before a test goes on.
 */
package kr.belritia.wisesns;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.belritia.wisesns.util.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void closeWindows() {
        Drive.closeWindows();
    }

    @Before
    public void device() {
        Drive.device(app, "wallet-" + System.nanoTime());
    }

    @Test
    public void walletTabPagesThroughHistoryOnceAndSharesTheAddress() throws Exception {
        MainActivity main = wallet("Mina");
        TextView address = main.findViewById(R.id.wallet_address);
        Drive.Peer peer = new Drive.Peer("Jun");
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= 25; i++) {
            // The amount is i*1000+1 at scale 4, so i = 1 sends 0.1001 and i = 25 sends 2.5001;
            // each expected row goes first because the history lists the newest first.
            peer.call("sendcoin", "address", address.getText().toString(), "amount", BigDecimal.valueOf(i * 1000 + 1, 4).toPlainString());
            // The row shows the amount as i / 10.0, e.g. 0.1 for 0.1001, without the last
            // fractional digits.
            expected.add(0, "Jun " + i / 10.0 + " Recieve");
        }
        // The wallet tab is left and reopened before the balance is awaited.
        main.findViewById(R.id.tabbtn03).performClick();
        main.findViewById(R.id.tabbtn02).performClick();
        // 100 plus 0.1 through 2.5 makes 132.5; the 25 extra units of 0.0001 add 0.0025, which the
        // shown balance leaves out.
        assertTrue(Drive.until(() -> balance(main).equals("132.5 COIN")));
        RecyclerView list = main.findViewById(R.id.listView_transaction);
        // The first page holds 10 of the 25 transfers.
        assertEquals(10, list.getAdapter().getItemCount());
        // The refresh listener is read from the layout's mListener field so a bottom pull can be
        // fired directly.
        SwipyRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(main.findViewById(R.id.transaction_recyclerview_swiperefreshlayout), "mListener");
        // Each bottom pull adds a page: 10 becomes 20, then the last 5 make 25.
        for (int count : new int[]{20, 25}) {
            pull.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
            assertTrue(Drive.until(() -> list.getAdapter().getItemCount() == count));
        }
        // A pull past the last page adds nothing and shows the last-page toast.
        pull.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        assertTrue(Drive.until(() -> "마지막 페이지입니다.".equals(ShadowToast.getTextOfLatestToast())));
        List<View> rows = rows(list);
        assertEquals(expected, texts(rows));
        TextView type = rows.get(0).findViewById(R.id.transaction_type_text);
        // Received rows use the receive color and the wallet_recieve icon.
        assertEquals(ContextCompat.getColor(app, R.color.transaction_receive), type.getCurrentTextColor());
        assertEquals(R.mipmap.wallet_recieve, icon(rows.get(0)));

        // A long press on the address copies it to the clipboard and confirms with a toast.
        address.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(address.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard.", ShadowToast.getTextOfLatestToast());

        address.performClick();
        // main is paused by hand as the QR screen opens, so the resume after that screen closes
        // completes a pause and resume of main.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        QRCodeViewActivity qr = (QRCodeViewActivity) Drive.next();
        ImageView image = qr.findViewById(R.id.qrcode_imageview);
        assertTrue(Drive.until(() -> image.getDrawable() instanceof BitmapDrawable));
        // The QR bitmap must encode the address text, as read back by Drive.qrText.
        assertEquals(address.getText().toString(), Drive.qrText(((BitmapDrawable) image.getDrawable()).getBitmap()));

        qr.finish();
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        // After the resume the history is back to its first 10 rows, and a single pull gives 20
        // again.
        assertTrue(Drive.until(() -> list.getAdapter().getItemCount() == 10));
        pull.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        assertTrue(Drive.until(() -> list.getAdapter().getItemCount() == 20));
    }

    @Test
    public void sendsCoinToATypedAndAScannedAddress() throws Exception {
        MainActivity main = wallet("Mina");
        Drive.Peer typed = new Drive.Peer("Hana");
        Drive.Peer scanned = new Drive.Peer("Dool");

        SendCoinActivity send = sendScreen(main);
        ((EditText) send.findViewById(R.id.enter_address)).setText(address(typed));
        ((EditText) send.findViewById(R.id.sendcoin_amount)).setText(".");
        // An amount of "." alone gives no total, so the total field stays empty.
        assertEquals("", ((EditText) send.findViewById(R.id.sendcoin_total)).getText().toString());
        ((EditText) send.findViewById(R.id.sendcoin_amount)).setText("10");
        send.findViewById(R.id.sendcoin_send_btn).performClick();
        // A valid send closes the screen and shows the success toast.
        assertTrue(Drive.until(send::isFinishing));
        assertEquals("보내기 성공.", ShadowToast.getTextOfLatestToast());

        SendCoinActivity scan = sendScreen(main);
        scan.findViewById(R.id.qrcode_reader).performClick();
        Intent scanner = shadowOf(scan).getNextStartedActivityForResult().intent;
        // The scanner's result carries the address in the SCAN_RESULT extra.
        shadowOf(scan).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", address(scanned)));
        ((EditText) scan.findViewById(R.id.sendcoin_amount)).setText("5");
        scan.findViewById(R.id.sendcoin_send_btn).performClick();
        assertTrue(Drive.until(scan::isFinishing));

        // The send to W0123 is refused: the failure toast appears and the screen stays open.
        SendCoinActivity wrong = sendScreen(main);
        ((EditText) wrong.findViewById(R.id.enter_address)).setText("W0123");
        ((EditText) wrong.findViewById(R.id.sendcoin_amount)).setText("1");
        wrong.findViewById(R.id.sendcoin_send_btn).performClick();
        assertTrue(Drive.until(() -> "보내기 실패.".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(wrong.isFinishing());

        main.findViewById(R.id.tabbtn03).performClick();
        main.findViewById(R.id.tabbtn02).performClick();
        // 100 minus 10 and 5 leaves 85 COIN; the failed send took nothing.
        assertTrue(Drive.until(() -> balance(main).equals("85 COIN")));
        List<View> rows = rows(main.findViewById(R.id.listView_transaction));
        // Newest first: the scanned send, then the typed one.
        assertEquals(Arrays.asList("Dool 5.0 Send", "Hana 10.0 Send"), texts(rows));
        TextView type = rows.get(0).findViewById(R.id.transaction_type_text);
        assertEquals(ContextCompat.getColor(app, R.color.transaction_send), type.getCurrentTextColor());
        assertEquals(R.mipmap.wallet_send, icon(rows.get(0)));
        String mobile = Util.Device.getDeviceNumber(app);
        for (Drive.Peer peer : new Drive.Peer[]{typed, scanned}) {
            JSONObject info = peer.call("getinfo").getJSONObject("message");
            JSONObject received = info.getJSONArray("history").getJSONObject(0);
            // The exact balances the server reports for each peer after it received 10 or 5.
            assertEquals(peer == typed ? "109.9999" : "104.9999", info.getString("balance"));
            // Each peer's newest history entry is a deposit from this phone's number.
            assertEquals(mobile + " deposit", received.getString("mobile") + " " + received.getString("type"));
        }
    }

    private MainActivity wallet(String name) {
        MainActivity main = Drive.registered(name);
        main.findViewById(R.id.tabbtn02).performClick();
        // A newly registered phone shows 100 COIN here, and every test's arithmetic starts from
        // that balance.
        assertTrue(Drive.until(() -> balance(main).equals("100 COIN")));
        return main;
    }

    private static SendCoinActivity sendScreen(MainActivity main) {
        // Tapping the balance area opens SendCoinActivity.
        main.findViewById(R.id.mywallet_balance_relativelayout).performClick();
        return (SendCoinActivity) Drive.next();
    }

    private static String balance(MainActivity main) {
        return ((TextView) main.findViewById(R.id.textview_balance)).getText().toString();
    }

    private static String address(Drive.Peer peer) throws Exception {
        return peer.call("getinfo").getJSONObject("message").getString("address");
    }

    private static List<View> rows(RecyclerView list) {
        TransactionAdapter adapter = (TransactionAdapter) list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position is bound into a new holder, so every item is rendered whether or not
            // the RecyclerView laid it out.
            TransactionAdapter.ViewHodler row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            rows.add(row.itemView);
        }
        return rows;
    }

    private static List<String> texts(List<View> rows) {
        List<String> texts = new ArrayList<>();
        for (View row : rows) {
            texts.add(((TextView) row.findViewById(R.id.transaction_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.transaction_amount)).getText() + " "
                    + ((TextView) row.findViewById(R.id.transaction_type_text)).getText());
        }
        return texts;
    }

    private static int icon(View row) {
        // The shadow reports the resource id the drawable was loaded from, which the tests compare
        // to the expected mipmap.
        return shadowOf(((ImageView) row.findViewById(R.id.transaction_type_image)).getDrawable()).getCreatedFromResId();
    }
}
