/*
 * Follows an update of the details of a kid's open SOS. A kid is added and its SOS raised through
 * the network helpers. ViewKidStatusOfSOSActivity's update button then opens SendSOSActivity,
 * where a photo is taken through the camera and crop steps, and sex, age and features are filled
 * in and saved. The test checks the SOS screen once resumed, the shared kid object and the kid as
 * the server lists it; MediaScanner answers the media-store call the framework makes for the
 * camera's file.
 */
package com.zendara.beacon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.zendara.beacon.Backend;
import com.zendara.beacon.R;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.localsession.localSession;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SendSOSActivityTest {

    private Context ct;

    @Before
    public void setUp() {
        ct = RuntimeEnvironment.getApplication();
        Backend.start();
    }

    @After
    public void tearDown() {
        Backend.stop();
    }

    @Test
    public void theDetailsReachTheKidsSOS() throws Exception {
        Backend.login(ct, "+8613800000831");
        IdaKidInfo added = new IdaKidInfo();
        added.setName("Mia");
        added.setRelation("mother");
        Backend.Answer add = new Backend.Answer();
        NetServiceHelper.sendUpdateKid(ct, "", added, "a", add);
        added.setId((Integer) ((Map) add.await().obj).get("kid_id"));
        Backend.Answer raise = new Backend.Answer();
        NetServiceHelper.sendSOSCreateRequestByKid(ct, raise, added, "");
        assertEquals(1, ((Map) raise.await().obj).get("code"));
        // The kid is read back from the server so it carries the SOS info the screen needs.
        IdaKidInfo kid = kidsAround().get(0);
        assertNotNull(kid.getSosInfo());

        // the camera's photo, where the camera was told to write it
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        // External storage is reported as mounted so the screen can use the camera file kept
        // there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Bitmap camera = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        camera.eraseColor(Color.BLUE);
        // The blue JPEG written here stands for the camera's shot.
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "CAPTURE_FILE.jpg"))) {
            camera.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // "update details" on the kid's SOS screen
        localSession.getSession().put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, kid);
        ActivityController<ViewKidStatusOfSOSActivity> sosScreen = Robolectric.buildActivity(ViewKidStatusOfSOSActivity.class).setup();
        sosScreen.get().findViewById(R.id.update).performClick();
        // The update button starts SendSOSActivity, which the test builds from that intent.
        Intent next = shadowOf(sosScreen.get()).getNextStartedActivity();
        assertEquals(SendSOSActivity.class.getName(), next.getComponent().getClassName());
        // Pausing the SOS screen while the form is in front lets the later resume run the way it
        // does when the user comes back.
        sosScreen.pause();
        SendSOSActivity activity = Robolectric.buildActivity(SendSOSActivity.class, next).setup().get();
        // The form's setup leaves the send-SOS session entry empty.
        assertNull(localSession.getSession().get(ConstantTable.SOS_KID_SESSION_INFO_4_SEND));
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.imageViewHeader).performClick();
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera writes to the file rather than returning data, so its result carries no
        // intent.
        shadow.receiveResult(capture, Activity.RESULT_OK, null);
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Bitmap cropped = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.BLUE);
        // The crop hands back its bitmap under "data", which the form saves as the kid's new
        // picture.
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

        activity.findViewById(R.id.girl).performClick();
        ((EditText) activity.findViewById(R.id.age)).setText("6");
        ((EditText) activity.findViewById(R.id.feature)).setText("red coat, short hair");
        activity.findViewById(R.id.done).performClick();
        // Done saves and finishes; waiting for the finish lets the save reach the server before it
        // is read back.
        Backend.waitFor(activity::isFinishing);

        // back on the SOS screen
        sosScreen.resume();
        // On resume the screen shows sex and age as "label:value" pairs joined by ", ", rebuilt
        // here from the same string resources.
        assertEquals(ct.getString(R.string.sex) + ":" + ct.getString(R.string.girl) + ", " + ct.getString(R.string.age) + ":6",
                ((TextView) sosScreen.get().findViewById(R.id.sexandage)).getText().toString());
        // The form changed the kid object held in the session, so the screen's copy carries the
        // new features.
        assertEquals("red coat, short hair", kid.getFeatrue());

        // and on the server
        IdaKidInfo listed = kidsAround().get(0);
        assertNotNull(listed.getSosInfo());
        assertEquals("girl", listed.getSex());
        assertEquals(6, listed.getAge());
        assertEquals("red coat, short hair", listed.getFeatrue());
        // A new picture was uploaded, so the server's image URL differs from the one the kid had
        // before.
        assertNotEquals(kid.getImgURL(), listed.getImgURL());
    }

    /**
     * Lists the logged-in user's kids from the server; the cast assumes the answer's "mykid" entry
     * holds IdaKidInfo objects.
     */
    private List<IdaKidInfo> kidsAround() {
        Backend.Answer list = new Backend.Answer();
        NetServiceHelper.getKidList(ct, list);
        return (List<IdaKidInfo>) ((Map) list.await().obj).get("mykid");
    }

    /**
     * Stands in for the system's media store, which the framework asks to scan a file handed to the
     * camera (scan_file, with the file's path); it answers with the file's own uri.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // No setup is needed, so creation always succeeds.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The remaining operations are not needed here; each returns null or zero.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
