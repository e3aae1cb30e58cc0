/*
 * Drives the personal-details screen end to end against the test backend. A logged-in keeper with
 * one kid opens it from the main screen's drawer, replaces the picture through the option popup,
 * the gallery pick and the crop, and saves a new e-mail. The checks then read the user back from
 * the server, from NetServiceHelper's static fields and from the login preferences. They also wait
 * until the main screen's own keeper entry carries the new picture URL, and finally decode the
 * stored image.
 */
package com.zendara.beacon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import com.zendara.beacon.AppDriver;
import com.zendara.beacon.Backend;
import com.zendara.beacon.R;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.domain.IdaUserInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.localsession.localSession;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonalDetailActivityTest {

    /**
     * The test phone, used both for the backend login and for starting the app logged in.
     */
    private static final String PHONE = "+8613800000811";

    private Context ct;

    @Before
    public void setUp() {
        ct = AppDriver.app();
        // Each test gets its own backend run; tearDown stops it so nothing carries over to the
        // next test.
        Backend.start();
    }

    @After
    public void tearDown() {
        Backend.stop();
    }

    @Test
    public void aNewPictureAndEmailAreSavedForTheUser() throws Exception {
        // the user keeps a kid, so the main screen lists the user among its keepers
        Backend.login(ct, PHONE);
        // The keeper adds one kid so the main screen has a kid whose primary keepers include the
        // user; the last checks read the user's picture from that entry.
        IdaKidInfo kid = new IdaKidInfo();
        kid.setName("Mia");
        kid.setRelation("mother");
        Backend.Answer add = new Backend.Answer();
        NetServiceHelper.sendUpdateKid(ct, "", kid, "a", add);
        add.await();
        MainActivity main = AppDriver.startLoggedIn(PHONE);
        Backend.waitFor(() -> main.getKidsOfMine().size() == 1);

        // the drawer's personal item
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        // The empty loop above drains intents started while the main screen came up, so the next
        // one read is the one this click starts.
        main.findViewById(R.id.menu_personal).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PersonalDetailActivity.class.getName(), open.getComponent().getClassName());
        PersonalDetailActivity activity = Robolectric.buildActivity(PersonalDetailActivity.class, open).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // picture: the option popup, the gallery, the crop
        activity.findViewById(R.id.imageViewHeader).performClick();
        // Tapping the picture records the calling class in the shared session; it is removed here
        // so it does not stay behind for later tests.
        assertEquals(PersonalDetailActivity.class, localSession.getSession().get("IMG_OPT_CLS"));
        localSession.getSession().remove("IMG_OPT_CLS");
        Intent popup = shadow.getNextStartedActivityForResult().intent;
        assertEquals(PopupImgOption.class.getName(), popup.getComponent().getClassName());
        // Each receiveResult hands the screen the result of the step it started, and the screen
        // answers by starting the next one: the gallery option leads to ACTION_PICK, and the
        // picked uri leads to the crop.
        shadow.receiveResult(popup, Activity.RESULT_OK, new Intent().putExtra("option", ConstantTable.EVENT_CHOOSE_IMG));
        Intent gallery = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Bitmap photo = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // The crop returns its bitmap under "data"; a 320 by 320 red square lets the final checks
        // recognise it after the upload.
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // The upload does not finish within the click, so the test waits until NetServiceHelper
        // holds a non-empty picture URL.
        Backend.waitFor(() -> NetServiceHelper.userImgURL.length() > 0);

        // e-mail
        ((EditText) activity.findViewById(R.id.email)).setText("parent@example.org");
        activity.findViewById(R.id.done).performClick();
        // Done saves and finishes the screen; waiting for isFinishing lets the save reach the
        // server before it is read back.
        Backend.waitFor(activity::isFinishing);

        Backend.Answer user = new Backend.Answer();
        NetServiceHelper.getUser(ct, user);
        Map answer = (Map) user.await().obj;
        assertEquals("parent@example.org", answer.get("email"));
        assertEquals(NetServiceHelper.userImgURL, answer.get("image"));
        // The saved values are also expected in NetServiceHelper's static fields and, for the
        // picture, in the login preferences under "img".
        assertEquals("parent@example.org", NetServiceHelper.email);
        assertEquals(NetServiceHelper.userImgURL, ct.getSharedPreferences(ConstantTable.SPNAME_LOGIN_INFO,
                Context.MODE_PRIVATE).getString("img", ""));

        // the main screen re-read the user: its own keeper entry of the kid has the new picture
        IdaUserInfo me = main.getKidsOfMine().get(0).getPrimaryKeepers().get(0);
        // The main screen re-reads the user on its own schedule, so its keeper entry is polled
        // rather than checked once.
        Backend.waitFor(() -> NetServiceHelper.userImgURL.equals(me.getImgURL()));

        // the stored picture is the cropped photo, as a JPEG
        BufferedImage stored = ImageIO.read(new URL(NetServiceHelper.userImgURL));
        assertEquals(320, stored.getWidth());
        // JPEG compression shifts colours, so the red channel only has to exceed 200; pure red
        // gives (0xFF0000 & 0xFF0000) >> 16 = 255. The width of 320 shows that the cropped bitmap
        // was stored.
        assertTrue((stored.getRGB(160, 160) & 0xFF0000) >> 16 > 200);
    }
}
