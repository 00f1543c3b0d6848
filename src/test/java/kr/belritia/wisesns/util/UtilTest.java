package kr.belritia.wisesns.util;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void keepsTheDeviceUuidDerivedFromItsAndroidId() {
        androidId("a1b2c3d4e5f60718");
        String uuid = Util.Device.getDeviceUUID(app);
        androidId("0f0f0f0f0f0f0f0f");
        assertEquals(uuid, Util.Device.getDeviceUUID(app));
        Util.Device.deleteAll(app);
        assertNotEquals(uuid, Util.Device.getDeviceUUID(app));
        androidId("a1b2c3d4e5f60718");
        Util.Device.deleteAll(app);
        assertEquals(uuid, Util.Device.getDeviceUUID(app));
    }

    @Test
    public void takesTheUuidFromThePhoneIdWhenTheAndroidIdIsTheKnownBadOne() {
        androidId("9774d56d682e549c");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        assertEquals(UUID.nameUUIDFromBytes("356938035643809".getBytes()).toString(), Util.Device.getDeviceUUID(app));
    }

    @Test
    public void sortsCountriesByTheLocalesNamesKeepingCodesInStep() {
        Locale.setDefault(Locale.KOREA);
        CountryUtil korean = new CountryUtil();
        assertSorted(korean.getSortedCountryCodesKorean());
        int kr = korean.getSortedCountryISO().indexOf("KR");
        assertEquals("대한민국", korean.getSortedCountryCodesKorean().get(kr));
        assertEquals("82", korean.getCountryDataUsePosition(kr)[1]);
        Locale.setDefault(Locale.US);
        CountryUtil english = new CountryUtil();
        assertSorted(english.getSortedCountryCodesKorean());
        int us = english.getSortedCountryISO().indexOf("US");
        assertEquals("UNITED STATES", english.getSortedCountryCodesKorean().get(us));
        assertEquals("1", english.getCountryDataUsePosition(us)[1]);
    }

    @Test
    public void givesEachSimCodeItsOwnCountrysDiallingCode() {
        String[] codes = {"BZ", "501", "BJ", "229", "BM", "1441", "BT", "975", "RO", "40", "SI", "386", "KE", "254", "GM", "220"};
        for (int i = 0; i < codes.length; i += 2) {
            assertEquals(codes[i], codes[i + 1], Util.Number.getContryPhoneNumber(codes[i]));
        }
        assertEquals("감비아", Util.Number.getKoreanContryName("GM"));
        assertEquals("+40721234567", Util.Number.insertCountryNumber("0721234567", "RO"));
    }

    @Test
    public void givesNoQrCodeForContentsTooLongToEncode() {
        assertNull(Util.Image.getQRCode(new String(new char[4000]).replace('\0', 'a'), 100, 100, 1));
    }

    private void androidId(String id) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    private static void assertSorted(ArrayList<String> names) {
        ArrayList<String> sorted = new ArrayList<>(names);
        sorted.sort(null);
        assertEquals(sorted, names);
    }
}
