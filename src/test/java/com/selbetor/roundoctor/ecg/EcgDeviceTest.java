package com.selbetor.roundoctor.ecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.selbetor.model.domain.enumutil.Gender;
import com.selbetor.model.domain.model.Patient;
import com.selbetor.model.domain.model.RegisteredUser;
import com.selbetor.model.interfaces.inter_other.SelbeTorECGData;
import com.selbetor.model.interfaces.inter_register.SelbeTorPatient;
import com.selbetor.model.interfaces.inter_register.SelbeTorRegisteredUser;
import com.selbetor.model.util.NetWorkService;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.activity.DeviceActivity;
import com.selbetor.roundoctor.activity.ECGReadyActivity;
import com.selbetor.roundoctor.activity.ECGTestActivity;
import com.selbetor.roundoctor.ecgbtutil.BTBindThread;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.stub.device.EcgRecorderStandIn;
import com.selbetor.testsupport.Ids;
import com.selbetor.testsupport.Screens;
import com.selbetor.testsupport.ServerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

/** Binding the recorder over Bluetooth from the home screen, its intro video, device info and unbinding. */
@RunWith(RobolectricTestRunner.class)
public class EcgDeviceTest extends ServerTest {

    @Before
    public void bluetoothOn() {
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    @After
    public void powerOff() {
        EcgRecorderStandIn.uninstall();
    }

    @Test
    public void bindsTheFoundDeviceThenShowsTheIntro() {
        // Each test uses its own birth date and phone, so the users differ between tests.
        String id = Ids.idCard("19800101", 11);
        Activity main = user("13811110001", id);
        EcgRecorderStandIn.install("WWK20240001", "00:11:22:33:44:01");
        Activity bind = bindFrom(main);
        // Binding runs in the background. The next started activity marks the end of the bind, and
        // the wait allows up to 20 s for it.
        Screens.waitUntil("the next screen", () -> shadowOf(bind).peekNextStartedActivity() != null, 20000);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals("WWK20240001", PreferUtils.getIntance().getSerialNo(id));
        assertEquals("00:11:22:33:44:01", PreferUtils.getIntance().getECGDeviceBTMAC(id));
        // Reads the binding back from the server: looking the serial up with the user's own bearer
        // must return this user.
        assertEquals(id, NetWorkService.createApi(SelbeTorRegisteredUser.class, url())
                .getByDeviceSerial(bearer("13811110001", "0001"), "WWK20240001").getIdCardNo());

        Activity ready = Screens.follow(bind);
        assertEquals(ECGReadyActivity.class, ready.getClass());
        File video = new File(Environment.getExternalStorageDirectory(), "wehealthvip/device2yy.mp4");
        // The intro video is copied to external storage first. The wait ends once the file has
        // bytes and no dialog is showing any more.
        Screens.waitUntil("the intro video copied", () -> video.length() > 0 && !dialogShowing(), 10000);
        ShadowVideoView player = shadowOf((VideoView) ready.findViewById(R.id.ecgread_videoview));
        // Playback must have started, from the copied file's path.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertEquals(video.getPath(), player.getVideoURIString());
        ((CheckBox) ready.findViewById(R.id.ecgread_checkbox)).setChecked(true);
        // Ticking the box alone turns off this user's play-video preference, before any button is
        // pressed.
        assertFalse(PreferUtils.getIntance().isPlayVideo(id));
        ready.findViewById(R.id.ecgread_skip).performClick();
        assertEquals(ECGTestActivity.class.getName(),
                shadowOf(ready).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deviceInfoShowsTheSerialAndUnbinds() {
        String id = Ids.idCard("19800102", 11);
        Activity main = user("13811110002", id);
        EcgRecorderStandIn.install("WWK20240002", "00:11:22:33:44:02");
        bindFrom(main);
        Screens.waitUntil("bound", () -> "WWK20240002".equals(PreferUtils.getIntance().getSerialNo(id)), 20000);

        Activity device = deviceScreen(main);
        assertEquals(DeviceActivity.class, device.getClass());
        assertEquals("设备序列号：WWK20240002", ((TextView) device.findViewById(R.id.device_serialno)).getText().toString());
        device.findViewById(R.id.device_unbind).performClick();
        // The unbind asks for confirmation first, and the positive button sends it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitDialog("您已成功解绑该设备");
        // An unbind leaves empty strings, not null, as the stored serial and MAC.
        assertEquals("", PreferUtils.getIntance().getSerialNo(id));
        assertEquals("", PreferUtils.getIntance().getECGDeviceBTMAC(id));
        // After the unbind the server reports no user for the serial.
        assertEquals(null, NetWorkService.createApi(SelbeTorRegisteredUser.class, url())
                .getByDeviceSerial(bearer("13811110002", "0002"), "WWK20240002"));
    }

    @Test
    public void anUnbindThatEndsAfterTheScreenClosedStillForgetsTheDevice() {
        String id = Ids.idCard("19800105", 11);
        String auth = userWithRecorder("13811110005", id);
        Activity main = logIn("13811110005", "0005");
        assertEquals("WWK20240004", PreferUtils.getIntance().getSerialNo(id));

        Activity device = deviceScreen(main);
        device.findViewById(R.id.device_unbind).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Finishing right after confirming leaves the request running with its screen gone. The
        // wait below therefore polls the preference rather than a dialog.
        device.finish();
        // The stored serial must still be cleared, and the server must still drop the owner.
        Screens.waitUntil("the serial cleared", () -> "".equals(PreferUtils.getIntance().getSerialNo(id)), 20000);
        assertEquals(null, NetWorkService.createApi(SelbeTorRegisteredUser.class, url()).getByDeviceSerial(auth, "WWK20240004"));
    }

    @Test
    public void aDeviceUnboundHereStaysUnboundWhenAMemberIsDeleted() {
        String id = Ids.idCard("19800106", 11);
        String auth = userWithRecorder("13811110006", id);
        SelbeTorRegisteredUser users = NetWorkService.createApi(SelbeTorRegisteredUser.class, url());
        // The user's profile already holds WWK20240004. A second patient is registered and bound
        // on the server before login, so the family list has a row after the user's own.
        Patient kid = new Patient();
        kid.setIdCardNo(Ids.idCard("20100106", 12));
        kid.setName("李小红");
        kid.setCellPhone("13912340000");
        kid.setGender(Gender.female);
        NetWorkService.createApi(SelbeTorPatient.class, url()).registerPatient(auth, kid);
        users.bindPatient(auth, id, kid.getIdCardNo());
        Activity main = logIn("13811110006", "0006");

        Activity device = deviceScreen(main);
        device.findViewById(R.id.device_unbind).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitDialog("您已成功解绑该设备");

        // Goes back to the home tab. The short idle lets the tab switch settle before its family
        // entry is clicked.
        main.findViewById(R.id.main_home_btn).performClick();
        Screens.idle(100);
        main.findViewById(R.id.fraghome_famliy_group).performClick();
        Activity group = Screens.follow(main);
        ListView list = group.findViewById(R.id.famgroup_listview);
        // Row 1 is the added member, since row 0 is the user's own entry.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Activity detail = Screens.follow(group);
        detail.findViewById(R.id.famliydetail_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitUntil("the delete", detail::isFinishing, 10000);
        // The member delete must leave the serial with no owner on the server, as the unbind left
        // it.
        assertEquals(null, users.getByDeviceSerial(auth, "WWK20240004"));
    }

    @Test
    public void refusesMissingUnknownAndTakenDevices() {
        String id = Ids.idCard("19800103", 11);
        Activity main = user("13811110003", id);
        EcgRecorderStandIn.install("WWK99990000", "00:11:22:33:44:03");
        EcgRecorderStandIn.setFound(false);
        bindFrom(main);
        awaitDialog("没有搜索到蓝牙设备");
        EcgRecorderStandIn.setFound(true);
        bindFrom(main);
        awaitDialog("您的设备还未录入云端中");
        assertEquals("", PreferUtils.getIntance().getSerialNo(id));

        // Someone else's device: refused; once its owner unbinds it, the same device binds.
        String other = Ids.idCard("19800104", 11);
        // Gives the serial WWK20240003 an owner by updating a second user's profile to hold it, so
        // this user's attempt is refused as taken.
        RegisteredUser owner = register("13811110004", other, "李四");
        String ownerAuth = bearer("13811110004", "0004");
        SelbeTorRegisteredUser users = NetWorkService.createApi(SelbeTorRegisteredUser.class, url());
        owner.setDevice(NetWorkService.createApi(SelbeTorECGData.class, url()).getECGDevice(ownerAuth, "WWK20240003", null));
        users.updateRegisteredUser(ownerAuth, owner, true, null);
        EcgRecorderStandIn.install("WWK20240003", "00:11:22:33:44:04");
        bindFrom(main);
        awaitDialog("您的设备已被别人绑定");
        // The owner releases the device, and this user binds it again at the end of the test.
        users.unbindDevice(ownerAuth, other, "转让", other);
        // A recorder whose info reply carries no serial is refused, and the serial read from the
        // one before is not bound in its place.
        EcgRecorderStandIn.install("", "00:11:22:33:44:05");
        bindFrom(main);
        awaitDialog("网络连接超时");
        // The first screen's receiver is still registered, so its thread tries the device too.
        Screens.waitUntil("the bind threads to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t instanceof BTBindThread), 20000);
        // Only once every BTBindThread has ended is the empty serial a settled result rather than
        // a bind still in flight.
        assertEquals("", PreferUtils.getIntance().getSerialNo(id));
        EcgRecorderStandIn.install("WWK20240003", "00:11:22:33:44:04");
        // Reinstalled as the released device, the same serial now binds and becomes the stored
        // serial.
        Activity again = bindFrom(main);
        Screens.waitUntil("bound after the owner let go", () -> shadowOf(again).peekNextStartedActivity() != null, 20000);
        assertEquals("WWK20240003", PreferUtils.getIntance().getSerialNo(id));
    }

    @Test
    public void bindsOnASecondTapAfterAFailedBind() {
        String id = Ids.idCard("19800107", 11);
        Activity main = user("13811110007", id);
        EcgRecorderStandIn.install("WWK20240004", "00:11:22:33:44:05");
        // Points the app at port 1 on the local host, a server URL the test expects to fail, so
        // the first bind ends in the timeout dialog.
        PreferUtils.getIntance().setServerUrl("http://127.0.0.1:1/roundoctor");
        Activity bind = bindFrom(main);
        awaitDialog("网络连接超时");
        // With the dialog dismissed and the real URL restored, a second tap on the same bind
        // screen must succeed without reopening the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PreferUtils.getIntance().setServerUrl(url());
        bind.findViewById(R.id.ecgbind_bindlyt).performClick();
        Screens.waitUntil("bound on the second tap", () -> shadowOf(bind).peekNextStartedActivity() != null, 20000);
        assertEquals("WWK20240004", PreferUtils.getIntance().getSerialNo(id));
        // The other tests of this class bind the same recorder.
        NetWorkService.createApi(SelbeTorRegisteredUser.class, url()).unbindDevice(bearer("13811110007", "0007"), id, "转让", id);
    }

    private Activity user(String phone, String id) {
        register(phone, id, "张三");
        // The password is the phone's last four digits: 13811110001 logs in with 0001.
        return logIn(phone, phone.substring(7));
    }

    /** A new user whose profile already holds the recorder WWK20240004; returns the user's bearer. */
    private String userWithRecorder(String phone, String id) {
        RegisteredUser user = register(phone, id, "张三");
        String auth = bearer(phone, phone.substring(7));
        // The device record is fetched from the server by serial and put on the profile. The
        // profile update then makes WWK20240004 this user's recorder before any login.
        user.setDevice(NetWorkService.createApi(SelbeTorECGData.class, url()).getECGDevice(auth, "WWK20240004", null));
        NetWorkService.createApi(SelbeTorRegisteredUser.class, url()).updateRegisteredUser(auth, user, true, null);
        return auth;
    }

    /** The "my" tab's device entry opens the device screen. */
    private Activity deviceScreen(Activity main) {
        // Switches to the my tab and waits briefly so its device entry is present before the
        // click.
        main.findViewById(R.id.main_my_btn).performClick();
        Screens.idle(100);
        main.findViewById(R.id.fragmyinfo_mydevice).performClick();
        return Screens.follow(main);
    }

    /** Home's ECG entry with no device bound opens the bind screen; its button searches and binds. */
    private Activity bindFrom(Activity main) {
        // With no serial stored, the home ECG entry opens the bind screen. The bind button is
        // clicked here, but its outcome is left to the caller to check.
        main.findViewById(R.id.fraghome_testecg).performClick();
        Activity bind = Screens.follow(main);
        bind.findViewById(R.id.ecgbind_bindlyt).performClick();
        return bind;
    }

    private String bearer(String phone, String password) {
        // Prefixes the access token with NetWorkService.bear to form the authorization value that
        // the API methods take.
        return NetWorkService.bear + authorize(phone, password).getAccess_token();
    }

    private static boolean dialogShowing() {
        // Returns false when no dialog has been shown yet.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing();
    }

    static void awaitDialog(String part) {
        // Polls for up to 20 s until the latest alert dialog is showing with a message that
        // contains the given text. It is package-private so that EcgMeasureTest can use it.
        Screens.waitUntil("a dialog saying " + part, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(part);
        }, 20000);
    }
}
