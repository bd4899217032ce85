package dornero.xm.app.dornero;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dornero.xm.app.dornero.tools.XMTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Location: MainActivity.onLocationChanged keeps the place and asks for the province id; a failed fix
 * starts the client again, as does a grant at the permission prompt; once granted, no prompt. AMap's own client
 * runs here: with no location permission it reports error 12.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest extends ServerTest {
    @Test
    public void fixSavesPlaceAndProvinceIdFailedFixRetries() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final AMapLocationClient first = main.mlocationClient;
        // the real client's own failure (no permission) already restarts it
        waitFor(() -> "-2".equals(XMTools.get(main, "isDingWei")) && main.mlocationClient != first);
        waitFor(() -> !first.isStarted());   // the client it replaces is let go

        AMapLocation fix = new AMapLocation("lbs");
        fix.setErrorCode(0);
        fix.setProvince("广东省");
        fix.setCity("广州市");
        fix.setDistrict("天河区");
        main.onLocationChanged(fix);
        assertEquals("广东省|广东省|广州市|天河区|天河区|1|0", saved(main, "Sheng", "Sheng2", "Shi", "Qu", "Qu2", "isDingWei", "dw"));
        waitFor(() -> "440000000000".equals(XMTools.get(main, "Sheng_id")));

        final AMapLocationClient second = main.mlocationClient;
        AMapLocation lost = new AMapLocation("lbs");
        lost.setErrorCode(4);
        main.onLocationChanged(lost);
        waitFor(() -> "-2".equals(XMTools.get(main, "isDingWei")) && main.mlocationClient != second);
        assertEquals("广东省|广州市|440000000000", saved(main, "Sheng", "Shi", "Sheng_id"));

        final AMapLocationClient third = main.mlocationClient;   // the prompt's grant starts it again
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.mlocationClient != third);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getLastRequestedPermission());   // granted: no prompt
    }

    private static String saved(MainActivity a, String... keys) {
        StringBuilder sb = new StringBuilder();
        for (String k : keys) sb.append(sb.length() > 0 ? "|" : "").append(XMTools.get(a, k));
        return sb.toString();
    }
}
