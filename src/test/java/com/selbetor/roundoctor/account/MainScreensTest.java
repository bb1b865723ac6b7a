/*
 * Runs the main screen and the screens it opens under Robolectric, each test for a newly
 * registered user. Before each test a fresh phone and ID are registered, and main() logs that user
 * in with the phone's last four digits. Tests click tabs and rows and then check the shown
 * fragment, started intents, views and stored preferences. A Geocoder shadow answers every lookup
 * with one fixed address. The IM conflict test shortens the IM poll interval, and teardown
 * restores it.
 */
package com.selbetor.roundoctor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.selbetor.model.domain.model.Patient;
import com.selbetor.model.domain.model.RegisteredUser;
import com.selbetor.model.interfaces.inter_register.SelbeTorRegisteredUser;
import com.selbetor.model.util.NetWorkService;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.RounDoctorApplication;
import com.selbetor.roundoctor.activity.DeviceActivity;
import com.selbetor.roundoctor.activity.FamliyInfoDetailActivity;
import com.selbetor.roundoctor.activity.HTMLActivity;
import com.selbetor.roundoctor.activity.LoginActivity;
import com.selbetor.roundoctor.activity.MyViDocPackActivity;
import com.selbetor.roundoctor.activity.SetActivity;
import com.selbetor.roundoctor.activity.VideoDoctorActivity;
import com.selbetor.roundoctor.dao.DbOpenHelper;
import com.selbetor.roundoctor.fragment.FileFragment;
import com.selbetor.roundoctor.fragment.HomeFragment;
import com.selbetor.roundoctor.fragment.MyInfoFragment;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.testsupport.Ids;
import com.selbetor.testsupport.Screens;
import com.selbetor.testsupport.ServerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The main screen's tabs, location, patient pop-up and "me" rows; settings, logout and the IM conflict. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest extends ServerTest {
    /**
     * Static, so the count survives JUnit's new instance for each test. Each test then registers a
     * phone and ID that no earlier test in the run used.
     */
    private static int users;
    private PreferUtils prefs;
    private String phone;
    private String id;
    private final String name = "陈明";

    @Before
    public void logInNewUser() {
        prefs = PreferUtils.getIntance();
        users++;
        // %04d pads the count to four digits: users = 1 gives "13600000001" and users = 12 gives
        // "13600000012", both 11 digits.
        phone = String.format("1360000%04d", users);
        // Gives odd sequence numbers: 3, 5, 7 and so on.
        id = Ids.idCard("19750101", 2 * users + 1);
        register(phone, id, name);
    }

    @After
    public void leave() {
        // Restores the IM poll interval that imConflictLogsOutToLogin lowers to 100.
        EMChatManager.setPollInterval(3000);
    }

    @Test
    public void tabsSwitchAndMyInfoShowsTheUserAndOpensItsRows() throws IOException {
        FragmentActivity main = main();
        assertTrue(shown(main) instanceof HomeFragment);
        main.findViewById(R.id.main_file_btn).performClick();
        assertTrue(shown(main) instanceof FileFragment);
        main.findViewById(R.id.main_home_btn).performClick();
        assertTrue(shown(main) instanceof HomeFragment);
        main.findViewById(R.id.main_my_btn).performClick();
        assertTrue(shown(main) instanceof MyInfoFragment);
        // The "me" tab shows the user's name and phone.
        assertTrue(Screens.texts(main).containsAll(Arrays.asList(name, phone)));
        assertOpens(main, R.id.fragmyinfo_detail, FamliyInfoDetailActivity.class);
        assertOpens(main, R.id.fragmyinfo_mydevice, DeviceActivity.class);
        assertOpens(main, R.id.fragmyinfo_videodoctor, VideoDoctorActivity.class);
        // The video package row passes type 0. The default of -1 makes a missing extra fail the
        // check.
        assertEquals(0, assertOpens(main, R.id.fragmyinfo_vidocpack, MyViDocPackActivity.class).getIntExtra("type", -1));
        assertOpens(main, R.id.fragmyinfo_set, SetActivity.class);
        main.findViewById(R.id.fragmyinfo_help).performClick();
        // Help opens the HTML screen on the bundled help page.
        assertPage(Screens.follow(main), "帮助", "help.html");
    }

    /** The address that Android's geocoder finds for any place. */
    @Implements(Geocoder.class)
    public static class PeoplesSquareGeocoder {
        /**
         * Reports the geocoder as available, so the app may use it.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores the coordinates and always returns one address with a single line.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address found = new Address(Locale.CHINA);
            found.setAddressLine(0, "上海市黄浦区人民大道200号");
            return Collections.singletonList(found);
        }
    }

    @Test
    @Config(shadows = PeoplesSquareGeocoder.class)
    public void locationFromTheLocationManagerIsStored() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Enables GPS before main() starts, so the location service can use that provider.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        // Feeds one GPS fix; the idle lets its callbacks run.
        shadowOf(lm).simulateLocation(fix);
        Screens.idle(10);
        // The coordinates are stored as text, so 31.2304 becomes "31.2304".
        assertEquals("31.2304", prefs.getLatitude());
        assertEquals("121.4737", prefs.getLongitude());
        assertEquals("上海市黄浦区人民大道200号", prefs.getAddress());
        assertFalse("located once, then stopped", RounDoctorApplication.getInstance().locationService.isStart());
    }

    @Test
    public void patientPopupChangesTheSelectedPatient() {
        String childId = Ids.idCard("20100101", 2);
        // Registers a second account for the child and binds it to the user through the API. The
        // bearer token comes from the user's own password, the last four digits of the phone.
        register("13500000001", childId, "陈小红");
        NetWorkService.createApi(SelbeTorRegisteredUser.class, url()).bindPatient(
                NetWorkService.bear + authorize(phone, phone.substring(7)).getAccess_token(), id, childId);
        FragmentActivity main = main();
        // After login, the selected patient is the user themselves, and the home title shows the
        // user's name.
        assertEquals(id, prefs.getSelectedPatid(id));
        View home = shown(main).getView();
        TextView title = home.findViewById(R.id.fraghome_title_name);
        assertEquals(name, title.getText().toString());

        home.findViewById(R.id.fraghome_titlname_layout).performClick();
        // Tapping the title opens a pop-up listing both patients.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = pop.getContentView().findViewById(R.id.pop_lv);
        assertEquals(2, list.getCount());
        // The list order is not fixed, so the child's position is looked up first.
        int child = childId.equals(((Patient) list.getItemAtPosition(0)).getIdCardNo()) ? 0 : 1;
        // performItemClick needs a row view, so one is taken from the adapter.
        list.performItemClick(list.getAdapter().getView(child, null, list), child, child);
        // Choosing the child changes the stored selection and the title, and closes the pop-up.
        assertEquals(childId, prefs.getSelectedPatid(id));
        assertEquals("陈小红", title.getText().toString());
        assertFalse(pop.isShowing());
    }

    @Test
    public void settingsScreensSwitchAndShowTheirPages() throws Exception {
        Activity set = settings();
        TextView video = set.findViewById(R.id.set_play_videotv);
        // Reads the current state first, because the test expects a flip rather than a fixed
        // value.
        boolean before = prefs.isPlayVideo(id);
        set.findViewById(R.id.set_videoplay).performClick();
        assertEquals(!before, prefs.isPlayVideo(id));
        // After the flip, the label shows "关闭" if video was on before and "播放" if it was off. The
        // open marker is visible only when video is now on.
        assertEquals(before ? "关闭" : "播放", video.getText().toString());
        assertEquals(!before, set.findViewById(R.id.set_play_video_open).getVisibility() == View.VISIBLE);
        // A second click flips the setting back, so the preference ends as it began.
        set.findViewById(R.id.set_videoplay).performClick();
        assertEquals(before, prefs.isPlayVideo(id));

        set.findViewById(R.id.set_newmsg).performClick();
        Activity em = Screens.follow(set);
        boolean notice = prefs.getSettingMsgNotification();
        boolean sound = prefs.getSettingMsgSound();
        boolean vibrate = prefs.getSettingMsgVibrate();
        em.findViewById(R.id.emset_sound).performClick();
        em.findViewById(R.id.emset_vibrate).performClick();
        em.findViewById(R.id.emset_notice).performClick();
        // Each click flips its own preference. The sound marker is visible only when sound is now
        // on.
        assertEquals(!sound, prefs.getSettingMsgSound());
        assertEquals(!vibrate, prefs.getSettingMsgVibrate());
        assertEquals(!notice, prefs.getSettingMsgNotification());
        assertEquals(!sound, em.findViewById(R.id.emset_sound_open).getVisibility() == View.VISIBLE);
        // If notices were on before, they are now off and the vibrate row is INVISIBLE. If they
        // were off before, the row shows again.
        assertEquals("rows hidden while off", notice, em.findViewById(R.id.emset_vibrate).getVisibility() == View.INVISIBLE);

        set.findViewById(R.id.set_aboutwwk).performClick();
        Activity about = Screens.follow(set);
        // The about screen shows the running version, 1.0.
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        about.findViewById(R.id.about_app_signupagree).performClick();
        assertPage(Screens.follow(about), "服务协议", "signup_agreement.html");
    }

    @Test
    public void logoutFromSettingsReturnsToLoginWithTheDatabaseClosed() {
        Activity set = settings();
        // Takes the database handle before logout, so the test can check afterwards that logout
        // closed it.
        SQLiteDatabase db = DbOpenHelper.getInstance(id).getWritableDatabase();
        set.findViewById(R.id.set_exit).performClick();
        Activity login = Screens.follow(set);
        assertEquals(LoginActivity.class, login.getClass());
        assertFalse(db.isOpen());
        // Logout clears the stored password and the IM connection, finishes settings and leaves
        // the phone filled in on the login screen.
        assertEquals("", prefs.getPassword());
        assertFalse(EMChatManager.getInstance().isConnected());
        assertTrue(set.isFinishing());
        assertEquals(phone, AccountTest.text(login, R.id.login_username));
    }

    @Test
    public void imConflictLogsOutToLogin() throws Exception {
        // A short poll interval lets the IM client notice the other login quickly.
        EMChatManager.setPollInterval(100);
        Activity main = main();
        SQLiteDatabase db = DbOpenHelper.getInstance(id).getWritableDatabase();
        RegisteredUser me = RounDoctorApplication.getInstance().getRegisterUser();
        imLoginElsewhere(me.getEasemobUserName(), me.getEasemobPassword());
        // The conflict must end main, close the database, set the conflict flag and show the toast
        // before login opens.
        Screens.waitUntil("the login screen", () -> shadowOf(main).peekNextStartedActivity() != null, 20000);
        assertTrue(main.isFinishing());
        assertFalse(db.isOpen());
        assertTrue(prefs.getConflict());
        assertEquals("您的账号再别的设备上登录了，请注意安全", ShadowToast.getTextOfLatestToast());
        Activity login = Screens.follow(main);
        assertEquals(LoginActivity.class, login.getClass());
        // The login screen clears the flag instead of logging in again. After 500 ms of idling,
        // nothing else has been started.
        assertFalse("the conflict is cleared, no automatic login", prefs.getConflict());
        Screens.idle(500);
        assertTrue(shadowOf(login).peekNextStartedActivity() == null);
    }

    private FragmentActivity main() {
        // The password is the phone's last four digits: "13600000001".substring(7) is "0001".
        return (FragmentActivity) logIn(phone, phone.substring(7));
    }

    private Activity settings() {
        Activity main = main();
        main.findViewById(R.id.main_my_btn).performClick();
        // Idles so that the "me" tab is in place before its settings row is clicked.
        Screens.idle(1);
        main.findViewById(R.id.fragmyinfo_set).performClick();
        return Screens.follow(main);
    }

    private static Fragment shown(FragmentActivity main) {
        // Idles first, so that a tab switch just clicked has taken effect before the fragment is
        // looked up.
        Screens.idle(1);
        return main.getSupportFragmentManager().findFragmentById(R.id.main_framelayout);
    }

    private static Intent assertOpens(Activity from, int row, Class<? extends Activity> screen) {
        // The row starts its screen on click, so the intent is read at once without waiting.
        from.findViewById(row).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void assertPage(Activity html, String title, String asset) throws IOException {
        assertEquals(HTMLActivity.class, html.getClass());
        assertEquals(title, ((TextView) html.findViewById(R.id.title_name)).getText().toString());
        assertEquals("file:///android_asset/" + asset, shadowOf((WebView) html.findViewById(R.id.html_webview)).getLastLoadedUrl());
        // Opening the asset throws IOException if the page is not bundled, which fails the test.
        html.getAssets().open(asset).close();
    }

    /** The IM user logs in on another phone. */
    private void imLoginElsewhere(String user, String password) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url() + "/im/login").openConnection();
        // Asking for output makes HttpURLConnection send a POST. The IM credentials go as a form
        // body to the test server's /im/login, which must answer 200.
        c.setDoOutput(true);
        c.getOutputStream().write(("user=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }
}
