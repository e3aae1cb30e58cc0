/*
 * Drives the app's settings screens under Robolectric against a local backend. Each test logs one
 * account in with one kid and opens More Settings from the main screen's drawer. It then checks
 * what a choice changes on screen, in shared preferences and in ConstantTable's static fields. A
 * choice that ends the app runs through closesTheApp, which traps the process exit, and a call to
 * the application's onCreate then stands in for the next start. The sound and location-mode tests
 * set the ConstantTable fields they changed back at the end, so later tests start from the
 * defaults.
 */
package com.zendara.beacon.activity;

import static com.zendara.beacon.activity.ManagementScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendara.beacon.AppDriver;
import com.zendara.beacon.Backend;
import com.zendara.beacon.R;
import com.zendara.beacon.activity.customerview.SlideSwitch;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Phone number of the logged-in account; it is used both for the backend login and for
     * starting the main screen.
     */
    static final String MOTHER = "+8613800001041";

    MainActivity main;
    MoreSettingActivity more;

    @Before
    public void setUp() {
        // The backend and device come up before the login, and the kid is added before the main
        // screen starts, so that screen opens with that kid already on the account.
        Backend.start();
        AppDriver.startDevice();
        Backend.login(AppDriver.app(), MOTHER);
        addKid("Mia", "mother", "AA:BB:CC:DD:EE:01");
        main = start(MOTHER, 1);
        more = openFromDrawer(main, R.id.menu_more_setting, MoreSettingActivity.class);
    }

    @After
    public void tearDown() {
        // The main screen is stopped before the backend, which is the reverse of the start-up
        // order.
        stop(main);
        Backend.stop();
    }

    @Test
    public void aChosenLanguageIsSavedAndAppliedOnTheNextStart() {
        more.findViewById(R.id.change_language).performClick();
        ChangeLanguageActivity language = open(more, ChangeLanguageActivity.class);
        // Before any choice, the English mark is the one shown.
        assertEquals(View.VISIBLE, language.findViewById(R.id.en_btn).getVisibility());

        language.findViewById(R.id.zh).performClick();
        // Confirming the new language ends the app, so the confirm runs inside closesTheApp, which
        // also fails the test if no exit comes.
        closesTheApp(() -> confirm());
        assertTrue(main.isFinishing());

        AppDriver.app().onCreate(); // the next start of the app
        // The locale comes only from what the confirm saved, because onCreate runs after the app
        // has ended.
        assertEquals(Locale.SIMPLIFIED_CHINESE, AppDriver.app().getResources().getConfiguration().locale);
        // A freshly built language screen must read the saved choice, so its marks show Chinese
        // selected and English cleared.
        ChangeLanguageActivity again = Robolectric.buildActivity(ChangeLanguageActivity.class).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.zh_btn).getVisibility());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.en_btn).getVisibility());
    }

    @Test
    public void traditionalChineseShowsItsTextsAndEnglishComesBack() {
        // The label is read from a settings screen rebuilt after the restart, so it shows the
        // Traditional Chinese text.
        assertEquals("語言", languageLabel(chooseLanguage(more, R.id.zh_rtw)));

        // The earlier main screen finished when the app ended, so a new one is started before
        // settings can be opened from the drawer again.
        main = start(MOTHER, 1);
        MoreSettingActivity again = openFromDrawer(main, R.id.menu_more_setting, MoreSettingActivity.class);
        assertEquals("Language", languageLabel(chooseLanguage(again, R.id.en)));
    }

    /** The language is chosen on its screen; the app ends and starts again, and settings are opened. */
    private static MoreSettingActivity chooseLanguage(MoreSettingActivity settings, int choice) {
        settings.findViewById(R.id.change_language).performClick();
        open(settings, ChangeLanguageActivity.class).findViewById(choice).performClick();
        closesTheApp(() -> confirm());
        AppDriver.app().onCreate(); // the next start of the app
        // The settings screen is built only after onCreate has applied the new locale, so its
        // texts are in the chosen language.
        return Robolectric.buildActivity(MoreSettingActivity.class).setup().get();
    }

    private static String languageLabel(MoreSettingActivity settings) {
        // The row's label is its first child, which is why the row is cast to a ViewGroup.
        return ((TextView) ((ViewGroup) settings.findViewById(R.id.change_language)).getChildAt(0)).getText().toString();
    }

    @Test
    public void theSensitivityIsSetAfterConfirming() {
        more.findViewById(R.id.change_sensitivity).performClick();
        SensitivitySettingActivity sensitivity = open(more, SensitivitySettingActivity.class);
        assertEquals(View.VISIBLE, sensitivity.findViewById(R.id.zh_rtw_btn).getVisibility()); // normal

        // The sensitivity screen uses the same view ids as the language screen, so en here selects
        // one sensitivity step, not a language.
        sensitivity.findViewById(R.id.en).performClick();
        confirm();

        assertEquals(View.VISIBLE, sensitivity.findViewById(R.id.en_btn).getVisibility());
        assertEquals(View.INVISIBLE, sensitivity.findViewById(R.id.zh_rtw_btn).getVisibility());
        // The chosen step takes 15000 off the baseline and stores it in the static field, for
        // example baseline minus 15000.
        assertEquals(ConstantTable.RSSI_MAX_AVG_TIME_BASELINE - 15000, ConstantTable.RSSI_MAX_AVG_TIME);
        // Only the offset is saved, so a later start can add it to the baseline again.
        assertEquals(-15000, prefs("liuwa_sen").getInt("value", 0));
        sensitivity.findViewById(R.id.btn_back).performClick();
        // Back starts MoreSettingActivity explicitly, so the test checks the next started activity
        // rather than whether the screen finished.
        assertEquals(MoreSettingActivity.class.getName(), shadowOf(sensitivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theTooFarDistanceAndSoundAreSet() {
        more.findViewById(R.id.too_far_setting).performClick();
        TooFarSettingActivity tooFar = open(more, TooFarSettingActivity.class);
        // The medium distance is marked before any choice.
        assertEquals(View.VISIBLE, tooFar.findViewById(R.id.btn_medium).getVisibility());

        // The switch alone turns the warning sound on at once.
        tooFar.findViewById(R.id.switchView).performClick();
        assertTrue(ConstantTable.WARNING_SOUND);
        assertTrue(prefs("liuwa_toofar").getBoolean("s", false)); // kept without a distance tapped
        // Tapping the far row moves the mark and sets the distance in the lines that follow.
        tooFar.findViewById(R.id.id_far).performClick();

        assertEquals(View.VISIBLE, tooFar.findViewById(R.id.btn_far).getVisibility());
        assertEquals(View.INVISIBLE, tooFar.findViewById(R.id.btn_medium).getVisibility());
        // The compare distance is the baseline plus one increment for far; the delta of 0.0
        // demands that exact sum.
        assertEquals(ConstantTable.WARNING_DISTANCE_DEFAULT_VALUE_BASELINE + ConstantTable.WARNING_TOO_FAR_INCREMENT,
                ConstantTable.WARNING_DISTANCE_DEFAULT_VALUE_FOR_COMPARE, 0.0);
        // The far choice is saved as index 1, and the sound flag stays saved next to it.
        assertEquals(1, prefs("liuwa_toofar").getInt("v", 0));
        assertTrue(prefs("liuwa_toofar").getBoolean("s", false));
        // Reset because the field is static, so the sound would stay on for later tests.
        ConstantTable.WARNING_SOUND = false;
    }

    @Test
    public void theLocationModeIsSavedForTheNextStart() {
        more.findViewById(R.id.locationmodel_setting).performClick();
        ChangeLocaltionModeActivity mode = open(more, ChangeLocaltionModeActivity.class);
        assertEquals(View.VISIBLE, mode.findViewById(R.id.btn_1).getVisibility()); // by the server

        // The user option replaces the server mode that is marked by default.
        mode.findViewById(R.id.user).performClick();
        closesTheApp(() -> confirm());
        assertTrue(main.isFinishing());

        // Clearing the field first makes the next assertion prove that onCreate reads the saved
        // mode, not a value left by the click.
        ConstantTable.LOCATION_MODE_BY_USER = false;
        AppDriver.app().onCreate(); // the next start of the app
        assertTrue(ConstantTable.LOCATION_MODE_BY_USER);
        // Reset so later tests start in the server mode.
        ConstantTable.LOCATION_MODE_BY_USER = false;
    }

    @Test
    public void aboutShowsTheVersionAndTheUpgradeLink() {
        AboutUSActivity about = openFromDrawer(main, R.id.menu_about_us, AboutUSActivity.class);
        // The version row shows the app version with a V prefix.
        assertEquals("V1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());

        about.findViewById(R.id.online_upgrade).performClick();
        Intent upgrade = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, upgrade.getAction());
        // The upgrade link opens the download URL in a viewer, with the bare version as its query
        // parameter.
        assertEquals(NetServiceHelper.APK_DOWNLOAD_URL + "?version=1.0", upgrade.getDataString());
    }

    @Test
    public void changingTheAccountGoesBackToLogin() {
        more.findViewById(R.id.change_account).performClick();
        // Changing the account asks first, and the dialog's confirm carries it out.
        confirm();

        // The login screen must be the next screen started from settings.
        LoginActivity login = open(more, LoginActivity.class);
        assertTrue(more.isFinishing());
        assertTrue(main.isFinishing());
        // The logout is shown both in the in-memory user id and in the stored login id, each set
        // to -1.
        assertEquals(-1, NetServiceHelper.userId.intValue());
        assertEquals(-1, prefs(ConstantTable.SPNAME_LOGIN_INFO).getInt("id", -1));
        // no stored login any more: the login screen stays
        assertFalse(login.isFinishing());
    }

    @Test
    public void theReminderLeadsToTheKidsOrThePersonalPage() {
        // The reminder popup is started directly, with an intent from the main screen, rather than
        // by a server event.
        PopupRemindSetting remind = Robolectric.buildActivity(PopupRemindSetting.class,
                new Intent(main, PopupRemindSetting.class)).setup().get();
        remind.findViewById(R.id.keeper).performClick();
        open(remind, MyKidManagementActivity.class);
        // Choosing a target closes the popup, which is why the second choice needs a new instance.
        assertTrue(remind.isFinishing());

        PopupRemindSetting again = Robolectric.buildActivity(PopupRemindSetting.class,
                new Intent(main, PopupRemindSetting.class)).setup().get();
        again.findViewById(R.id.email).performClick();
        open(again, PersonalDetailActivity.class);
    }

    /**
     * Reads the named preferences file of the application under test, so tests see what the
     * screens wrote.
     */
    private static SharedPreferences prefs(String name) {
        return AppDriver.app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The app ends its process here: the test's JVM must live on, so the exit is turned back. */
    @SuppressWarnings("removal")
    static void closesTheApp(Runnable step) {
        // The current manager is kept so that it is put back after the step, whether or not the
        // step ends.
        SecurityManager before = System.getSecurityManager();
        // Every permission check passes, so the test can run on and the later restore call is
        // allowed; only an exit is refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // The thrown exception stops the exit before the JVM ends, and it unwinds out of
                // the step to the catch below.
                throw new SecurityException("exit " + status);
            }
        });
        boolean exited = false;
        try {
            step.run();
        } catch (SecurityException e) {
            exited = true;
        } finally {
            // Restored in finally, so a failing step does not leave the exit trap installed for
            // other tests.
            System.setSecurityManager(before);
        }
        // If the step never tried to exit, the test fails with this message.
        assertTrue("the app did not end", exited);
    }
}
