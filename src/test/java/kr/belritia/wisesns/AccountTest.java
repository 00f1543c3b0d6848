/*
 * Robolectric tests that drive the account flows through the app's screens and its backend:
 * routing on first launch, registration by SMS code, restoring from the backup file and from a
 * backup QR, deleting device data and destroying the wallet. Each test starts on a new device
 * label and closes its windows afterwards, and the Drive helpers open screens, register numbers
 * and wait for conditions. offline makes chosen backend paths fail as if there were no connection,
 * clearData imitates the system's clear-data action, and pdu builds the raw SMS that feeds the
 * code listener.
 */
package kr.belritia.wisesns;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import kr.belritia.wisesns.util.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeWindows() {
        // Runs after every test, whether it passed or failed.
        Drive.closeWindows();
    }

    @Before
    public void device() {
        // The nanoTime suffix gives each test a label that no other test uses.
        Drive.device(app, "account-" + System.nanoTime());
    }

    @Test
    public void startOpensRegisterOnANewDeviceAndTheWalletOnceRegistered() throws Exception {
        // launch goes through the launcher intent, so this checks which screen the app picks at
        // start.
        Activity first = launch();
        assertTrue(first instanceof RegisterActivity);
        first.findViewById(R.id.restore_btn).performClick();
        // A cancelled scan must produce the "Try again" toast.
        shadowOf(first).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("Try again", ShadowToast.getTextOfLatestToast());
        first.findViewById(R.id.restore_btn).performClick();
        // After an OK scan with this result, only the restore button's visibility is checked.
        shadowOf(first).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "W0123"));
        assertEquals(View.VISIBLE, first.findViewById(R.id.restore_btn).getVisibility());
        String phone = Drive.newPhone();
        Drive.register((RegisterActivity) first, phone, "Joon");
        // The second launch, after registration, must route to the main screen.
        Activity main = launch();
        assertTrue(main instanceof MainActivity);
        JSONObject wallet = wallet(phone);
        // The locally stored address and balance must equal the backend's getinfo answer for this
        // device and number.
        assertEquals(wallet.getString("address"), Util.Device.getEnv(app, "address"));
        assertEquals(wallet.getString("balance"), Util.Device.getEnv(app, "balance"));
        assertEquals(wallet.getString("address"), ((TextView) main.findViewById(R.id.wallet_address)).getText().toString());
    }

    @Test
    public void startRestoresTheNumberFromTheBackupFileAfterClearData() {
        String phone = Drive.newPhone();
        // Registration also writes the backup file (see the record checked at the end of
        // aDestroyThatCannotConnectKeepsTheWallet), and clearData leaves external storage alone,
        // so the launch after it must find the number there.
        Drive.register(register(), phone, "Jiho");
        clearData();
        assertTrue(launch() instanceof MainActivity);
        assertEquals(Drive.mobile(phone), Util.Device.getDeviceNumber(app));
        // The number is checked at once, but the name is waited for because it arrives later.
        assertTrue(Drive.until(() -> "Jiho".equals(Util.Device.getDeviceName(app))));
    }

    @Test
    public void startSurvivesABrokenBackupFile() {
        // This record has no "///" separator, and launching must still reach the register screen
        // without crashing.
        new FileManager().writeExternalStorage("broken");
        assertTrue(launch() instanceof RegisterActivity);
    }

    @Test
    public void aWrongCodeDoesNotOpenTheNamePage() {
        RegisterActivity register = register();
        String sent = Drive.sentCode(register, Drive.newPhone());
        EditText code = register.findViewById(R.id.register_code);
        // The code entered always differs from the one sent: "111111" when the sent code is
        // "000000", otherwise "000000".
        code.setText(sent.equals("000000") ? "111111" : "000000");
        register.findViewById(R.id.register_next01).performClick();
        // assertNotEquals accepts both GONE and INVISIBLE for the name page.
        assertNotEquals(View.VISIBLE, register.findViewById(R.id.register_lin02).getVisibility());
        code.setText(sent);
        register.findViewById(R.id.register_next01).performClick();
        assertEquals(View.VISIBLE, register.findViewById(R.id.register_lin02).getVisibility());
    }

    @Test
    public void anIncomingSmsFillsTheCode() {
        RegisterActivity register = register();
        String sent = Drive.sentCode(register, Drive.newPhone());
        // A single PDU is sent, and the "3gpp" format makes the platform parse it as GSM.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu("Wallet - verification code: " + sent)})
                .putExtra("format", "3gpp"));
        // Running the main looper delivers the broadcast to the registered receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sent, ((EditText) register.findViewById(R.id.register_code)).getText().toString());
        assertEquals(View.VISIBLE, register.findViewById(R.id.register_lin02).getVisibility());
    }

    @Test
    public void theSmsListenerStopsAtItsTimeoutAndWhenTheScreenCloses() {
        RegisterActivity waited = register();
        Drive.sentCode(waited, Drive.newPhone());
        // Moves the main looper clock 121 seconds ahead, past the listener's timeout, without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertFalse(smsReceiverRegistered());
        ActivityController<RegisterActivity> closed = Robolectric.buildActivity(RegisterActivity.class).setup();
        Drive.sentCode(closed.get(), Drive.newPhone());
        // Destroying a screen whose listener is still waiting must unregister the listener too.
        closed.pause().stop().destroy();
        assertFalse(smsReceiverRegistered());
    }

    @Test
    public void deletingDeviceDataReturnsToRegisterAndTheNumberLogsBackIn() {
        String phone = Drive.newPhone();
        MainActivity main = (MainActivity) Drive.register(register(), phone, "Sora");
        setting(main, R.string.main_settingtab_deletedata);
        // Confirms the delete dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RegisterActivity register = (RegisterActivity) Drive.next();
        SharedPreferences cache = app.getSharedPreferences("cache", Context.MODE_PRIVATE);
        assertFalse(cache.contains("number"));
        assertFalse(cache.contains("name"));
        // The backup file is removed as well, so reading it gives null.
        assertNull(new FileManager().readExternalStorage());
        Drive.askCode(register, phone);
        // Waits until the screen requests a permission with request code 0, then grants it, after
        // which the number logs back in.
        Drive.until(() -> shadowOf(register).getLastRequestedPermission().requestCode == 0);
        Drive.allow(register);
        assertTrue(Drive.next() instanceof MainActivity);
        assertEquals(Drive.mobile(phone), Util.Device.getDeviceNumber(app));
        // Number and name come back from the backend, because the local copies were deleted.
        assertEquals("Sora", Util.Device.getDeviceName(app));
    }

    @Test
    public void aTakenNumberWhoseLogInCannotConnectSaysSo() {
        String phone = Drive.newPhone();
        Drive.register(register(), phone, "Sora");
        RegisterActivity register = register();
        Drive.askCode(register, phone);
        Drive.until(() -> shadowOf(register).getLastRequestedPermission().requestCode == 0);
        // Only requests whose URL ends in /sync fail. The grant runs inside offline, so the
        // requests it triggers are queued while the failing listener is active.
        offline("/sync", () -> Drive.allow(register));
        // Waits until the loading bar is hidden before reading the toast.
        assertTrue(Drive.until(() -> register.findViewById(R.id.barLoading).getVisibility() != View.VISIBLE));
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void destroyingTheWalletLetsTheNumberRegisterAgain() throws Exception {
        String phone = Drive.newPhone();
        MainActivity main = (MainActivity) Drive.register(register(), phone, "Hana");
        String address = wallet(phone).getString("address");
        setting(main, R.string.main_settingtab_destroywallet);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity register = Drive.next();
        assertTrue(register instanceof RegisterActivity);
        assertTrue(Drive.register((RegisterActivity) register, phone, "Hana") instanceof MainActivity);
        // Registering the same number again must create a wallet with a different address.
        assertNotEquals(address, wallet(phone).getString("address"));
    }

    @Test
    public void aDestroyThatCannotConnectKeepsTheWallet() {
        String phone = Drive.newPhone();
        MainActivity main = (MainActivity) Drive.register(register(), phone, "Hana");
        setting(main, R.string.main_settingtab_destroywallet);
        // The confirm click runs inside offline, so only the /destroy request fails.
        offline("/destroy", () -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertTrue(Drive.until(() -> main.findViewById(R.id.barLoading).getVisibility() != View.VISIBLE));
        assertEquals(Drive.mobile(phone), Util.Device.getDeviceNumber(app));
        assertEquals("Hana", Util.Device.getDeviceName(app));
        // The backup record is still the device uuid, then "///", then the number.
        assertEquals(Util.Device.getDeviceUUID(app) + "///" + Drive.mobile(phone), new FileManager().readExternalStorage());
    }

    @Test
    public void backupQrRestoresTheWalletOnANewDeviceWithANewNumber() throws Exception {
        String oldPhone = Drive.newPhone();
        MainActivity old = (MainActivity) Drive.register(register(), oldPhone, "Minho");
        String address = wallet(oldPhone).getString("address");
        setting(old, R.string.main_settingtab_walletbackup);
        // The next activity shows the backup as a QR bitmap, and qrText reads it back as text.
        Bitmap qr = ((BitmapDrawable) ((ImageView) Drive.next().findViewById(R.id.qrcode_for_backup_imageview)).getDrawable()).getBitmap();
        String backup = Drive.qrText(qr);
        // The backup text carries the old device's uuid and number.
        assertEquals("backup:uuid=" + Util.Device.getDeviceUUID(app) + "&mobile=" + Util.Device.getDeviceNumber(app), backup);

        // A new label, cleared data and an emptied external storage leave nothing of the old
        // device except the QR text.
        Drive.device(app, "account-new-" + System.nanoTime());
        clearData();
        try (Stream<Path> files = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
            // Reverse order puts every path before its parent directory, so each directory is
            // already empty when it is deleted.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        RegisterActivity register = register();
        register.findViewById(R.id.restore_btn).performClick();
        Intent scan = shadowOf(app).getNextStartedActivity();
        // The backup text is fed back as the scanner's result.
        shadowOf(register).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", backup));
        String phone = Drive.newPhone();
        ((EditText) register.findViewById(R.id.register_code)).setText(Drive.sentCode(register, phone));
        // The code for the new number is entered just above, and Next completes the restore
        // without a name page.
        register.findViewById(R.id.register_next01).performClick();
        MainActivity main = (MainActivity) Drive.next();
        assertEquals(Drive.mobile(phone), Util.Device.getDeviceNumber(app));
        assertEquals("Minho", Util.Device.getDeviceName(app));
        main.findViewById(R.id.tabbtn02).performClick();
        TextView shown = main.findViewById(R.id.wallet_address);
        // The wallet tab must come to show the old device's address, which proves that the wallet
        // moved with the backup.
        assertTrue(Drive.until(() -> address.equals(shown.getText().toString())));
    }

    /** Runs action while requests to the backend path fail as with no connection, and until their answers arrive. */
    private void offline(String path, Runnable action) {
        // This is the same process-wide queue the app uses, so the listener sees the app's
        // requests.
        RequestQueue queue = RequestQueueSingleton.Instance.getRequestQueue(app);
        RequestQueue.RequestEventListener failing = (request, event) -> {
            // REQUEST_QUEUED fires as the request is added, before any network work, and the match
            // is only on the URL's ending.
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().endsWith(path)) {
                request.deliverError(new NoConnectionError());
                // The error is delivered to the request's error listener first. Cancelling then
                // makes Volley drop the request instead of sending it.
                request.cancel();
            }
        };
        queue.addRequestEventListener(failing);
        try {
            action.run();
            // Idling runs the main-looper work that the failure posted before the listener is
            // removed.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Removal is in finally because the queue outlives the test and would keep failing
            // later requests.
            queue.removeRequestEventListener(failing);
        }
    }

    private boolean smsReceiverRegistered() {
        // True while any registered receiver is a RegisterActivity.SmsReceiver.
        return shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof RegisterActivity.SmsReceiver);
    }

    private Activity launch() {
        Drive.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return Drive.next();
    }

    private static RegisterActivity register() {
        // setup runs the activity through create, start and resume.
        return Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    /** Clear data in the system's app settings: the app's preferences and databases go, ANDROID_ID stays. */
    private void clearData() {
        // commit instead of apply clears the preferences synchronously, before the next launch
        // reads them.
        app.getSharedPreferences("cache", Context.MODE_PRIVATE).edit().clear().commit();
        // Every database of the app is deleted.
        for (String db : app.databaseList()) {
            app.deleteDatabase(db);
        }
    }

    private static void setting(MainActivity main, int label) {
        main.findViewById(R.id.tabbtn03).performClick();
        ListView list = main.findViewById(R.id.listView_setting);
        // getView with no recycled view builds each row fresh, so rows outside the visible area
        // are found too. Every row whose text matches gets clicked.
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(R.id.settinglist_text);
            if (text != null && text.getText().toString().equals(main.getString(label))) {
                list.performItemClick(row, i, i);
            }
        }
    }

    /** The backend's /getinfo answer for this device's uuid and the given number. */
    private JSONObject wallet(String phone) throws Exception {
        // Dashes in the uuid are replaced with underscores before it is sent.
        String uuid = Util.Device.getDeviceUUID(app).replace('-', '_');
        return Drive.post("getinfo", new JSONObject().put("uuid", uuid).put("mobile", Drive.mobile(phone))).getJSONObject("message");
    }

    /** An SMS-DELIVER PDU from a short number with the text in the GSM 7-bit alphabet. */
    private static byte[] pdu(String text) {
        byte[] head = {0, 4, 4, (byte) 0x81, 0x21, 0x43, 0, 0, 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0, (byte) text.length()};
        // Seven bits per character, rounded up to whole bytes: 8 characters give (56+7)/8 = 7
        // bytes after the head.
        byte[] pdu = Arrays.copyOf(head, head.length + (text.length() * 7 + 7) / 8);
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7;
            // Character i starts at bit i*7. Example: i=2 starts at bit 14, so its low 2 bits go
            // to the top of byte 1, shifted left by 6.
            pdu[head.length + bit / 8] |= (byte) (text.charAt(i) << (bit % 8));
            // An offset above 1 means the 7 bits pass the byte's end, so the rest goes into the
            // next byte. In the example, a right shift by 2 moves the upper 5 bits into byte 2.
            if (bit % 8 > 1) {
                pdu[head.length + bit / 8 + 1] |= (byte) (text.charAt(i) >> (8 - bit % 8));
            }
        }
        return pdu;
    }
}
