package kr.belritia.wisesns;

import android.app.Activity;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.belritia.wisesns.util.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void device() {
        Drive.device(app, "register-" + System.nanoTime());
    }

    @Test
    public void registersThroughTheScreensAndOpensTheWallet() {
        String phone = Drive.newPhone();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Activity main = Drive.register(register, phone, "Mina");
        assertTrue(main instanceof MainActivity);
        assertEquals("+82" + phone.substring(1), Util.Device.getDeviceNumber(app));
        assertEquals("Mina", Util.Device.getDeviceName(app));
    }
}
