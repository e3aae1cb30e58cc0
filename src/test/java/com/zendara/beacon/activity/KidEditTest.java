/*
 * Tests the kid's personal-data screen under kid management against a local backend. setUp adds
 * one kid and starts the main screen. It then goes drawer, kid management, first row, kid page,
 * and builds the personal-data screen from the intent the kid page started, keeping its controller
 * so a test can pause and resume it. Each test edits through the screen and then compares the
 * server copy, looked up by name with kidOnServer, with the main screen's cached kid from mia().
 * The tests cover saving, refusing and rejecting a name, choosing the sex, taking a picture from
 * the gallery, offering the camera, and deleting the kid.
 */
package com.zendara.beacon.activity;

import static com.zendara.beacon.activity.ManagementScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zendara.beacon.AppDriver;
import com.zendara.beacon.Backend;
import com.zendara.beacon.R;
import com.zendara.beacon.activity.customerview.widget.WheelView;
import com.zendara.beacon.domain.IdaKidInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KidEditTest {

    static final String MOTHER = "+8613800001011";

    MainActivity main;
    ActivityController<MyKidPersonalData4KidManagementActivity> screen;
    MyKidPersonalData4KidManagementActivity data;

    @Before
    public void setUp() {
        Backend.start();
        AppDriver.startDevice();
        Backend.login(AppDriver.app(), MOTHER);
        addKid("Mia", "mother", "AA:BB:CC:DD:EE:01");
        main = start(MOTHER, 1);

        // drawer, kid management, Mia, her personal data
        MyKidManagementActivity kids = openFromDrawer(main, R.id.menu_kid_management, MyKidManagementActivity.class);
        row((ListView) kids.findViewById(R.id.myList), 0).findViewById(R.id.item_detail).performClick();
        MyKidDetail4KidManagementActivity detail = open(kids, MyKidDetail4KidManagementActivity.class);
        detail.findViewById(R.id.kiddetail).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        screen = Robolectric.buildActivity(MyKidPersonalData4KidManagementActivity.class, next).setup();
        data = screen.get();
    }

    @After
    public void tearDown() {
        stop(main);
        Backend.stop();
    }

    private IdaKidInfo mia() {
        // The main screen's cached copy of the only kid.
        return main.getKidsOfMine().get(0);
    }

    @Test
    public void aNewNameIsSavedWithDone() {
        ((EditText) data.findViewById(R.id.editNameText)).setText("Mia Rose");
        data.findViewById(R.id.done).performClick();
        Backend.waitFor(() -> data.isFinishing());

        // The server copy is looked up by the new name, so finding it proves the rename reached
        // the server.
        assertEquals("Mia Rose", kidOnServer("Mia Rose").getName());
        assertEquals("Mia Rose", mia().getName());
    }

    @Test
    public void aNameTheServerRefusesIsPutBack() {
        // With the backend stopped, the save fails. The screen still finishes, with a server-error
        // toast, and the cached name stays as it was.
        Backend.stop();
        ((EditText) data.findViewById(R.id.editNameText)).setText("Mia Rose");
        data.findViewById(R.id.done).performClick();
        Backend.waitFor(() -> data.isFinishing());

        assertEquals(data.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        assertEquals("Mia", mia().getName());
    }

    @Test
    public void anEmptyNameIsRefused() {
        ((EditText) data.findViewById(R.id.editNameText)).setText("");
        data.findViewById(R.id.done).performClick();

        assertEquals(data.getString(R.string.name_required_error_tip), ShadowToast.getTextOfLatestToast());
        assertTrue(!data.isFinishing());
    }

    @Test
    public void theSexIsChosenOnTheWheel() {
        data.findViewById(R.id.sex_edit).performClick();
        PopupSexSelector sex = open(data, PopupSexSelector.class);
        // The screen is paused while the wheel popup covers it and resumed after the popup
        // finishes.
        screen.pause();

        ((WheelView) sex.findViewById(R.id.wheelview)).setCurrentItem(0);
        sex.findViewById(R.id.finish).performClick();
        Backend.waitFor(() -> sex.isFinishing());
        screen.resume();

        assertEquals("boy", kidOnServer("Mia").getSex());
        assertEquals(data.getString(R.string.boy),
                ((TextView) data.findViewById(R.id.editSexText)).getText().toString());
    }

    @Test
    public void aPictureFromTheGalleryBecomesTheKidsPicture() {
        data.findViewById(R.id.imageViewHeader).performClick();
        ShadowActivity.IntentForResult option = shadowOf(data).getNextStartedActivityForResult();
        PopupImgOption popup = Robolectric.buildActivity(PopupImgOption.class, option.intent).setup().get();
        popup.findViewById(R.id.image).performClick();
        // The popup's choice is passed back by hand, which starts the gallery pick.
        shadowOf(data).receiveResult(option.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());

        // the gallery gives a picture, the cropper gives it back cut square
        Intent pick = shadowOf(data).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(data).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        Intent crop = shadowOf(data).getNextStartedActivityForResult().intent;
        // The crop request carries the URI the gallery returned.
        assertEquals(picture, crop.getData());
        // A 320 by 320 bitmap in the "data" extra is returned as the cropped result.
        Bitmap square = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        shadowOf(data).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", square));

        // The wait lasts until the cached URL points under /images/, meaning the upload was
        // answered. The null check covers the time before that.
        Backend.waitFor(() -> mia().getImgURL() != null && mia().getImgURL().contains("/images/"));
        assertEquals(mia().getImgURL(), kidOnServer("Mia").getImgURL());
    }

    @Test
    public void theCameraIsOfferedToo() {
        data.findViewById(R.id.imageViewHeader).performClick();
        ShadowActivity.IntentForResult option = shadowOf(data).getNextStartedActivityForResult();
        PopupImgOption popup = Robolectric.buildActivity(PopupImgOption.class, option.intent).setup().get();
        // Choosing capture in the option popup leads to a camera request.
        popup.findViewById(R.id.capture).performClick();
        shadowOf(data).receiveResult(option.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());

        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(data).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void deleteRemovesTheKid() {
        data.findViewById(R.id.del).performClick();
        confirm();
        Backend.waitFor(() -> data.isFinishing());

        // kidOnServer gives null once no kid of that name is left on the server.
        assertNull(kidOnServer("Mia"));
        assertEquals(0, main.getKidsOfMine().size());
    }
}
