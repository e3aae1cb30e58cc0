/*
 * Tests the kid page reached from a device-detector scan, against a local backend started per
 * test. setUp starts the main screen with one tagged kid and opens the detector. It then starts a
 * scan, advertises the kid's tag and ends the scan period, after which the detector starts the kid
 * page. That page is built from the intent and kept with its controller. Each test acts on the
 * page and then compares the main screen's cached kid with the server copy that backendKid
 * fetches. backendKid requires exactly one kid on the server.
 */
package com.zendara.beacon.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.zendara.beacon.AppDriver;
import com.zendara.beacon.Backend;
import com.zendara.beacon.R;
import com.zendara.beacon.activity.customerview.widget.WheelView;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KidDetail4DeviceDetectorActivityTest {

    private MainActivity main;
    private ActivityController<KidDetail4DeviceDetectorActivity> screen;
    private KidDetail4DeviceDetectorActivity detail;

    @Before
    public void setUp() {
        Backend.start();
        main = DeviceDetectorActivityTest.startWithTaggedKid("+8613800001031", "Lea", "AA:BB:CC:DD:EE:31");
        DeviceDetectorActivity detector = DeviceDetectorActivityTest.openDetector(main);
        detector.findViewById(R.id.btn_scanning).performClick();
        // The tag is advertised at six above RSSI_THRESHOLD. Ending the scan period then lets the
        // detector act on what it heard.
        AddDeviceActivityTest.advertise("AA:BB:CC:DD:EE:31", ConstantTable.RSSI_THRESHOLD + 6);
        AddDeviceActivityTest.endScanPeriod();
        Intent next = shadowOf(detector).getNextStartedActivity();
        screen = Robolectric.buildActivity(KidDetail4DeviceDetectorActivity.class, next).setup();
        detail = screen.get();
    }

    @After
    public void tearDown() {
        Backend.stop();
    }

    @Test
    public void doneRenamesTheKid() {
        ((EditText) detail.findViewById(R.id.editNameText)).setText("Leah");
        detail.findViewById(R.id.done).performClick();
        // Done saves the new name and then finishes the page. Both the main screen's copy and the
        // server's must carry it.
        Backend.waitFor(detail::isFinishing);

        assertEquals("Leah", main.getKidsOfMine().get(0).getName());
        assertEquals("Leah", backendKid().getName());
    }

    @Test
    public void theSexIsChosenInItsPopup() {
        detail.findViewById(R.id.sex_edit).performClick();
        Intent it = shadowOf(detail).getNextStartedActivity();
        // The page is paused while the sex popup covers it and resumed once the popup finishes, as
        // on a device.
        screen.pause();
        assertEquals(PopupSexSelector.class.getName(), it.getComponent().getClassName());
        PopupSexSelector popup = Robolectric.buildActivity(PopupSexSelector.class, it).setup().get();
        ((WheelView) popup.findViewById(R.id.wheelview)).setCurrentItem(0);
        popup.findViewById(R.id.finish).performClick();
        Backend.waitFor(popup::isFinishing);

        screen.resume();
        assertEquals(detail.getString(R.string.boy), ((TextView) detail.findViewById(R.id.editSexText)).getText().toString());
        assertEquals("boy", backendKid().getSex());
    }

    @Test
    public void aPhotoFromTheGalleryBecomesTheKidsPicture() {
        ShadowActivity shadow = shadowOf(detail);
        detail.findViewById(R.id.imageViewHeader).performClick();
        // The header opens the picture-option popup for a result. Its choice is handed back by
        // hand, which then starts the gallery pick.
        Intent options = shadow.getNextStartedActivityForResult().intent;
        PopupImgOption popup = Robolectric.buildActivity(PopupImgOption.class, options).setup().get();
        popup.findViewById(R.id.image).performClick();
        shadow.receiveResult(options, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());

        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery returns a content URI, and the page answers by starting a crop.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // A 320 by 320 bitmap in the "data" extra stands in for the cropped picture.
        Bitmap cropped = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.GREEN);
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        IdaKidInfo kid = main.getKidsOfMine().get(0);
        // The picture URL on the cached kid becomes non-empty only once the upload has been
        // answered.
        Backend.waitFor(() -> kid.getImgURL().length() > 0);

        assertEquals(kid.getImgURL(), backendKid().getImgURL());
    }

    @Test
    public void theButtonsOpenGalleryAndCamera() {
        // These two buttons start the gallery pick and the camera directly, without the option
        // popup.
        detail.findViewById(R.id.choose_img).performClick();
        assertEquals(Intent.ACTION_PICK, shadowOf(detail).getNextStartedActivityForResult().intent.getAction());
        detail.findViewById(R.id.capture_img).performClick();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(detail).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void deleteAsksAndDeletesTheKidEvenAfterARotation() {
        // The page is recreated before delete, so the delete flow must work on the rebuilt screen.
        detail = screen.recreate().get();
        detail.findViewById(R.id.del).performClick();
        ManagementScreens.confirm();
        Backend.waitFor(detail::isFinishing);

        assertEquals(0, main.getKidsOfMine().size());
        // The kid is gone both from the main screen's cache and from the server.
        assertEquals(0, ManagementScreens.kidsOnServer().size());
    }

    @SuppressWarnings("unchecked")
    private IdaKidInfo backendKid() {
        Backend.Answer list = new Backend.Answer();
        NetServiceHelper.getKidList(AppDriver.app(), list);
        // The kid list comes back under "mykid" in the answer map.
        List<IdaKidInfo> kids = (List<IdaKidInfo>) ((Map) list.await().obj).get("mykid");
        assertEquals(1, kids.size());
        return kids.get(0);
    }
}
