/*
 * Robolectric tests for the settings screens: the version row, the profile status message and
 * picture, and the passcode lock. Each test sets up a device under a fresh name and closes
 * leftover windows afterwards. Tests that need the server register a phone with Drive.registered
 * and use a Drive.Peer to read what the server holds. The passcode tests never let the settings
 * screen show PasscodeActivity on its own. Instead, enter and cancel take the intent it asked for,
 * run a pad built from that intent, and hand the pad's result code and intent back, which is how
 * the settings screen sees each step.
 */
package kr.belritia.wisesns;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import kr.belritia.wisesns.image.ImageUtil;
import kr.belritia.wisesns.setting.SettingProfileActivity;
import kr.belritia.wisesns.setting.editprofile.EditTextActivity;
import kr.belritia.wisesns.setting.passcode.PasscodeActivity;
import kr.belritia.wisesns.setting.passcode.SettingPasscodeActivity;
import kr.belritia.wisesns.util.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Keypad button ids indexed by digit value, so press can map a character to its button with
     * digit - '0'; for example '8' - '0' is 8, which gives R.id.btn8.
     */
    private static final int[] DIGITS = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
            R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeWindows() {
        Drive.closeWindows();
    }

    @Before
    public void device() {
        // The System.nanoTime suffix means no two tests pass Drive.device the same name.
        Drive.device(app, "settings-" + System.nanoTime());
    }

    @Test
    public void showsTheVersionAndSendsANewStatusAndPicture() throws Exception {
        MainActivity main = Drive.registered("Mina");
        String mobile = Util.Device.getDeviceNumber(app);
        Drive.Peer peer = new Drive.Peer("Jun");
        main.findViewById(R.id.tabbtn03).performClick();
        ListView settings = main.findViewById(R.id.listView_setting);
        // Building row 0 straight from the adapter reads the version text without depending on
        // which rows the ListView has laid out.
        View versionRow = settings.getAdapter().getView(0, null, settings);
        assertEquals("1.0", ((TextView) versionRow.findViewById(R.id.version_code_textview)).getText().toString());
        // Position 0 is the version row and position 2, further down, is the profile row;
        // Drive.next returns the screen each click opens.
        settings.performItemClick(null, 0, 0);
        Activity version = Drive.next();
        assertEquals("Current version : 1.0", ((TextView) version.findViewById(R.id.currentversion_textview)).getText().toString());

        settings.performItemClick(null, 2, 2);
        SettingProfileActivity profile = (SettingProfileActivity) Drive.next();
        profile.findViewById(R.id.edit_profile_messagebtn).performClick();
        EditTextActivity edit = (EditTextActivity) Drive.next();
        ((TextView) edit.findViewById(R.id.edit_text_main)).setText("On a trip");
        edit.findViewById(R.id.edit_text_btn).performClick();
        assertTrue(Drive.until(edit::isFinishing));
        // The status is checked in two places: the server's sync reply for this phone number, read
        // by the peer, and the copy the app keeps on the device.
        assertEquals("On a trip", peer.call("sync", "target_mobile", mobile).getJSONObject("message").getString("message"));
        assertEquals("On a trip", Util.Device.getDeviceMessage(app));

        // The server's profile value before the upload; the wait below ends only once the peer
        // sees a different value, which shows the new picture reached the server.
        String before = profileOf(peer, mobile);
        File picture = new File(app.getCacheDir(), "picked.jpg");
        // A 40 by 30 black JPEG written to the cache directory is the image the gallery returns
        // below.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        profile.findViewById(R.id.edit_profile_userimagecam).performClick();
        // The camera button starts an activity for result; that intent is answered with RESULT_OK
        // and the file's Uri, the way a gallery pick answers.
        Intent gallery = shadowOf(profile).getNextStartedActivityForResult().intent;
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(Drive.until(() -> !before.equals(profileOf(peer, mobile))));
        // The progress dialog must be gone before the image view is read.
        assertTrue(Drive.until(() -> !ShadowDialog.getLatestDialog().isShowing()));
        Bitmap shown = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.edit_profile_userimage)).getDrawable()).getBitmap();
        // The bitmap on screen must have been decoded from user_profile.jpg in the files
        // directory, so the picked image was saved there and reloaded rather than shown from the
        // cache file.
        assertEquals(new File(app.getFilesDir(), "user_profile.jpg").getPath(), shadowOf(shown).getCreatedFromPath());
    }

    @Test
    public void aPictureThatCannotBeSentClosesTheDialogAndSaysSo() throws Exception {
        // No phone is registered here; the activity is built directly because only the failing
        // upload path is exercised.
        SettingProfileActivity profile = Robolectric.buildActivity(SettingProfileActivity.class).setup().get();
        File picture = new File(app.getCacheDir(), "picked.jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        ProxySelector proxies = ProxySelector.getDefault();
        // Connections that consult the default ProxySelector are sent to a proxy on local port 1,
        // so the upload fails to connect.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 1)));
        try {
            profile.findViewById(R.id.edit_profile_userimagecam).performClick();
            Intent gallery = shadowOf(profile).getNextStartedActivityForResult().intent;
            shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            // getLatestDialog is null until a dialog has been shown, so the null check avoids a
            // NullPointerException and keeps the wait going until a dialog has appeared and been
            // dismissed.
            assertTrue(Drive.until(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing()));
        } finally {
            // Restored in finally so a failed assertion does not leave the unreachable proxy in
            // place for later tests in the same JVM.
            ProxySelector.setDefault(proxies);
        }
        assertTrue(ShadowToast.showedToast("Network error."));
    }

    @Test
    public void syncingThePicturesOfNoFriendsHidesItsProgress() {
        Drive.registered("Mina");
        FrameLayout progress = new FrameLayout(app);
        // An empty friend list gives setProfileImage nothing to fetch; the progress view is
        // visible right after the call and must turn INVISIBLE once the work ends.
        ImageUtil.setProfileImage(app, new ArrayList<>(), progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(Drive.until(() -> progress.getVisibility() == View.INVISIBLE));
    }

    @Test
    public void pinLocksTheReturningAppUntilTheRightPinAndTurnsOff() {
        ActivityController<SettingPasscodeActivity> settings = Robolectric.buildActivity(SettingPasscodeActivity.class).setup();
        // Tapping the use row asks for the pin twice, once to set it and once to confirm it, and
        // enter answers each request.
        settings.get().findViewById(R.id.edit_passcode_use).performClick();
        enter(settings.get(), "2580");
        enter(settings.get(), "2580");
        assertEquals("2580", Util.Device.getPinCode(app));
        assertTrue(((Switch) settings.get().findViewById(R.id.edit_passcode_switch)).isChecked());

        // Sending the settings screen to the background and back must start the lock screen now
        // that a pin is on.
        Intent shown = backgroundAndBack(settings);
        assertEquals(PasscodeActivity.class.getName(), shown.getComponent().getClassName());
        ActivityController<PasscodeActivity> lock = Robolectric.buildActivity(PasscodeActivity.class, shown).setup();
        // The lock shown on return hides its cancel button, so the only way past it is the right
        // pin.
        assertEquals(View.INVISIBLE, lock.get().findViewById(R.id.btncancel).getVisibility());
        press(lock.get(), "1111");
        // A wrong pin starts an animation on the pad layout and leaves the lock open.
        assertNotNull(lock.get().findViewById(R.id.passcode_linearlayout).getAnimation());
        assertFalse(lock.get().isFinishing());
        press(lock.get(), "2580");
        assertTrue(lock.get().isFinishing());
        lock.pause().stop().destroy();

        // Tapping the use row while the lock is on turns it off: the switch clears, the stored pin
        // becomes empty, and a return from the background starts nothing.
        settings.get().findViewById(R.id.edit_passcode_use).performClick();
        assertFalse(((Switch) settings.get().findViewById(R.id.edit_passcode_switch)).isChecked());
        assertEquals("", Util.Device.getPinCode(app));
        assertNull(backgroundAndBack(settings));
    }

    @Test
    public void cancellingThePadTurnsASetupOffButKeepsAPinBeingChanged() {
        SettingPasscodeActivity settings = Robolectric.buildActivity(SettingPasscodeActivity.class).setup().get();
        Switch lock = settings.findViewById(R.id.edit_passcode_switch);
        settings.findViewById(R.id.edit_passcode_use).performClick();
        // Cancelling the first pad of a new setup leaves the lock off, both on the switch and in
        // the stored setting.
        cancel(settings);
        assertFalse(lock.isChecked());
        assertFalse(Util.Device.getUsePin(app));

        settings.findViewById(R.id.edit_passcode_use).performClick();
        enter(settings, "2580");
        enter(settings, "2580");
        // With a pin set, the change row asks for the pad again; cancelling it must keep the lock
        // on and keep the old pin.
        settings.findViewById(R.id.edit_passcode).performClick();
        cancel(settings);
        assertTrue(lock.isChecked());
        assertTrue(Util.Device.getUsePin(app));
        assertEquals("2580", Util.Device.getPinCode(app));
    }

    @Test
    public void aDifferentSecondPinIsRefusedAndAskedForAgain() {
        SettingPasscodeActivity settings = Robolectric.buildActivity(SettingPasscodeActivity.class).setup().get();
        settings.findViewById(R.id.edit_passcode_use).performClick();
        enter(settings, "2580");
        // A second pin that differs from the first is refused: nothing is stored, and the pad is
        // requested again in the first-entry status.
        enter(settings, "2581");
        assertEquals("비밀번호가 맞지 않습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("", Util.Device.getPinCode(app));
        // peek leaves the request queued, unlike the get used in enter.
        Intent again = shadowOf(settings).peekNextStartedActivityForResult().intent;
        assertEquals(Util.SettingPasscodeStatus.isFirst, again.getStringExtra(Util.SettingPasscodeStatus.STATUS));
    }

    @Test
    public void theFirstPinOutlivesTheScreenBeingRecreatedBeforeTheSecond() {
        ActivityController<SettingPasscodeActivity> settings = Robolectric.buildActivity(SettingPasscodeActivity.class).setup();
        settings.get().findViewById(R.id.edit_passcode_use).performClick();
        enter(settings.get(), "2580");
        // recreate destroys and rebuilds the activity between the two entries, so the first pin
        // must survive the rebuild for the second entry to match and be stored.
        settings.recreate();
        enter(settings.get(), "2580");
        assertEquals("2580", Util.Device.getPinCode(app));
    }

    private Intent backgroundAndBack(ActivityController<?> shown) {
        // Earlier starts are cleared first, so whatever is returned was started by this pause,
        // stop, restart and resume cycle; null means nothing was started.
        shadowOf(app).clearNextStartedActivities();
        shown.pause().stop().restart().resume();
        return shadowOf(app).getNextStartedActivity();
    }

    private static void enter(Activity settings, String pin) {
        // Takes the oldest pending request, so each call answers the next pad the settings screen
        // asked for, in order.
        Intent asked = shadowOf(settings).getNextStartedActivityForResult().intent;
        ActivityController<PasscodeActivity> pad = Robolectric.buildActivity(PasscodeActivity.class, asked).setup();
        press(pad.get(), pin);
        // The result code and intent the pad set are still read from its shadow after it is
        // destroyed.
        pad.pause().stop().destroy();
        shadowOf(settings).receiveResult(asked, shadowOf(pad.get()).getResultCode(), shadowOf(pad.get()).getResultIntent());
    }

    private static void cancel(Activity settings) {
        Intent asked = shadowOf(settings).getNextStartedActivityForResult().intent;
        ActivityController<PasscodeActivity> pad = Robolectric.buildActivity(PasscodeActivity.class, asked).setup();
        // Whatever result the cancel button leaves is forwarded below in place of a pin.
        pad.get().findViewById(R.id.btncancel).performClick();
        pad.pause().stop().destroy();
        shadowOf(settings).receiveResult(asked, shadowOf(pad.get()).getResultCode(), shadowOf(pad.get()).getResultIntent());
    }

    private static void press(Activity pad, String pin) {
        for (char digit : pin.toCharArray()) {
            // For the pin "2580" this clicks btn2, btn5, btn8 and btn0; any character other than 0
            // to 9 would index outside DIGITS and throw.
            pad.findViewById(DIGITS[digit - '0']).performClick();
        }
    }

    private static String profileOf(Drive.Peer peer, String mobile) {
        try {
            // The JSONException is rethrown unchecked so this method can be called from the
            // lambdas given to Drive.until.
            return peer.call("sync", "target_mobile", mobile).getJSONObject("message").getString("profile");
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
