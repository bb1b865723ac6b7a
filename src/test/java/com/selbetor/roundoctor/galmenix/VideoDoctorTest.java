/*
 * Drives the video-doctor entry and the HHDoctor SDK under Robolectric against the server that
 * ServerTest provides. Each test registers a user, usually opens a card through the account API,
 * logs in through the UI, and then works one surface: the call selector, the incoming-call
 * notification, the renewal or purchase answer, the check's loading dialog, or the upload list.
 * Server answers arrive asynchronously, so every step waits with Screens.waitUntil, mostly for up
 * to 20 seconds. The status recorder from statuses must be attached before the clicks it should
 * capture. The @After hook hangs up so no open call leaks into the next test.
 */
package com.selbetor.roundoctor.galmenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galmenix.android.sdk.HHDoctor;
import com.galmenix.android.sdk.listener.HHLoginListener;
import com.galmenix.android.sdk.model.HHCaseImageModel;
import com.galmenix.android.sdk.module.common.uploader.HHUploader;
import com.galmenix.android.sdk.module.medicRecord.UploadList;
import com.galmenix.android.sdk.module.medicRecord.UploadListAct;
import com.galmenix.android.sdk.module.user.UserSession;
import com.galmenix.android.sdk.module.video.avchat.sound.AvChatObserver;
import com.selbetor.model.domain.model.AuthToken;
import com.selbetor.model.interfaces.inter_third.SelbetorHHAccount;
import com.selbetor.model.util.NetWorkService;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.activity.ViDocBuyActivity;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.roundoctor.view.LoadingDialog;
import com.selbetor.testsupport.Ids;
import com.selbetor.testsupport.Screens;
import com.selbetor.testsupport.ServerTest;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The video doctor through the SDK, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class VideoDoctorTest extends ServerTest {
    /**
     * The Robolectric application, used for system services, the cache directory and as the
     * context of the SDK login in the upload test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void endCall() {
        // Runs even after a failed assertion, so a call left open cannot change the order id or
        // isCall state seen by a later test.
        HHDoctor.hangUp();
    }

    /** Registers a user with a year card in use and returns his token. */
    private AuthToken userWithCard(String phone, String idCard) {
        register(phone, idCard, "张三");
        // The password is the last four digits of the 11-digit phone: "13812340001".substring(7)
        // gives "0001", which is what the tests later pass to logIn.
        AuthToken token = authorize(phone, phone.substring(7));
        // The server issues a card for the ID number, and the user applies it with the bearer
        // token, so the home screen's check finds an active service.
        NetWorkService.createApi(SelbetorHHAccount.class, url())
                .applyHHCardWithID(NetWorkService.bear + token.getAccess_token(), server.issueCard(idCard, 1));
        // Only the upload test uses the token, to look up the user's HH account id.
        return token;
    }

    /** Taps the home screen's video-doctor entry and waits for what it opens. */
    private void tapVideoDoctor(Activity main) {
        main.findViewById(R.id.fraghome_videodoc).performClick();
        // The wait accepts either answer because the outcome depends on the service state: a
        // started screen (selector or purchase) or an alert dialog (renewal offer). peek leaves
        // the intent in place, so Screens.follow or getNextStartedActivity can still take it.
        Screens.waitUntil("the video-doctor answer", () -> shadowOf(main).peekNextStartedActivity() != null
                || ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
    }

    /** Every text the status line of the call screen shows from now on. */
    private static List<String> statuses(Activity selector) {
        // Entries are kept in order and with duplicates, because the test compares the whole
        // sequence and counts entries to locate the second call's statuses.
        List<String> shown = new ArrayList<>();
        ((TextView) selector.findViewById(R.id.call_status)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void afterTextChanged(Editable s) {
                // afterTextChanged receives the full new text, so each entry is a complete status
                // line.
                shown.add(s.toString());
            }
        });
        return shown;
    }

    private static void untilShown(List<String> shown, String text) {
        // Checks membership rather than the last entry, so a later status cannot make the wait
        // miss one already shown.
        Screens.waitUntil(text, () -> shown.contains(text), 20000);
    }

    @Test
    public void loginThenCallsThroughTheSelector() {
        String idCard = Ids.idCard("19800101", 11);
        userWithCard("13812340001", idCard);
        Activity main = logIn("13812340001", "0001");
        tapVideoDoctor(main);
        Activity selector = Screens.follow(main);
        // Reaching the selector with the SDK already logged in shows that the tap logged into the
        // SDK before opening the screen.
        assertEquals(CallSelectorAct.class, selector.getClass());
        assertTrue(HHDoctor.isLogined(selector));
        List<String> shown = statuses(selector);

        selector.findViewById(R.id.call_adult).performClick();
        untilShown(shown, "通话中");
        // The order id is read once the call is active, so the next click can be checked against
        // it.
        String order = AvChatObserver.getInstance().getOrderId();
        selector.findViewById(R.id.call_child).performClick();
        // With a call in progress, a click on the other button leaves the same order id, so it
        // started no second call.
        assertEquals("a second call is dropped", order, AvChatObserver.getInstance().getOrderId());
        // Back during a call hangs up instead of leaving: the sequence ends with the hang-up
        // statuses and the screen is not finishing.
        selector.onBackPressed();
        assertEquals(Arrays.asList("呼叫开始，订单号：" + order, "呼叫中，请稍候…", "通话中", "正在挂断…", "通话结束"),
                shown);
        assertFalse(selector.isFinishing());

        // A session the server ended: the SDK logs in again with the stored id, then calls.
        UserSession.clearToken(selector);
        selector.findViewById(R.id.call_child).performClick();
        // The first call left five entries, and this call adds its start, calling and in-call
        // statuses at indices 5, 6 and 7, so size 8 with index 7 equal to the in-call text means
        // the child call connected after the SDK logged in again.
        Screens.waitUntil("the child call", () -> shown.size() == 8 && "通话中".equals(shown.get(7)), 20000);
        selector.onBackPressed();

        HHDoctor.loginOut(selector);
        assertFalse(HHDoctor.isLogined(selector));
        selector.findViewById(R.id.call_adult).performClick();
        // Read without waiting, so the failure status is already set when the click returns.
        assertEquals("呼叫失败（-5）", shown.get(shown.size() - 1));
        selector.onBackPressed();
        // With no call active, back leaves the screen.
        assertTrue(selector.isFinishing());

        // One-element array so the anonymous listener can write a result the lambda reads: null
        // means no answer yet, an empty string means success, anything else is the error.
        String[] error = new String[1];
        HHDoctor.login(selector, 99L, new HHLoginListener() {
            public void onSuccess() {
                error[0] = "";
            }

            public void onError(String e) {
                error[0] = e;
            }
        });
        Screens.waitUntil("the login answer", () -> error[0] != null, 20000);
        // The id 99 is not a registered account, so the login fails with the server's error text
        // and the SDK stays logged out.
        assertEquals("用户不存在", error[0]);
        assertFalse(HHDoctor.isLogined(selector));

        String url = HHDoctor.getMedicDetailUrl(selector, "tok", "7");
        assertTrue(url, url.startsWith("https://sec.service.example/patient_web/#/record_detail?key=")
                && url.contains("updateUuid=tok") && url.endsWith("&followTime=7"));
        // An empty token yields a string starting with "error" rather than a URL.
        assertTrue(HHDoctor.getMedicListUrl(selector, "").startsWith("error"));
    }

    /** Waits for the next poll to post the incoming-call notification and opens its entrance. */
    private Activity incoming() {
        // Idling first lets the poll run before the wait begins; the notification's content intent
        // is then opened directly, as a tap on it would.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Screens.idle(10000);
        Screens.waitUntil("the notification", () -> !shadowOf(nm).getAllNotifications().isEmpty(), 20000);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        Intent entrance = shadowOf(n.contentIntent).getSavedIntent();
        // The saved intent of the first notification starts CallbackAct with whatever extras the
        // poll put in it.
        return Robolectric.buildActivity(CallbackAct.class, entrance).setup().get();
    }

    @Test
    public void incomingCallRefusedThenAcceptedAndHungUp() {
        String idCard = Ids.idCard("19800102", 13);
        userWithCard("13812340002", idCard);
        tapVideoDoctor(logIn("13812340002", "0002"));
        // The HH id stored in preferences for this ID number, which the tap saved while checking
        // the service.
        String hhId = PreferUtils.getIntance().getHHUUid(idCard);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // doctorCalls returns the call number that the callback screen must show.
        String first = server.doctorCalls(hhId, "王芳");
        Activity callback = incoming();
        assertTrue(Screens.texts(callback).contains("医生正在呼叫您\n来电编号：" + first));
        callback.findViewById(R.id.callback_refuse).performClick();
        assertTrue(callback.isFinishing());
        // Refusing removes the notification; waiting for that ensures the refusal reached the
        // server before the next call is queued.
        Screens.waitUntil("the refusal", () -> shadowOf(nm).getAllNotifications().isEmpty(), 20000);

        // Refused on the server: the next poll brings the new call, not the first one.
        String second = server.doctorCalls(hhId, "王芳");
        callback = incoming();
        assertTrue(Screens.texts(callback).contains("医生正在呼叫您\n来电编号：" + second));
        callback.findViewById(R.id.callback_accept).performClick();
        // Accepting clears the notification and confirms with a toast once connected.
        Screens.waitUntil("the answer", () -> "已接通医生".equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        HHDoctor.hangUp();
        // Hanging up is checked synchronously: the end toast and isCall false appear right after
        // the call.
        assertEquals("通话结束", ShadowToast.getTextOfLatestToast());
        assertFalse(AvChatObserver.getInstance().isCall());
    }

    @Test
    public void expiredServiceOffersRenewalNeverACall() {
        String idCard = Ids.idCard("19800103", 15);
        userWithCard("13812340003", idCard);
        // An end date one day in the past makes the service expired.
        server.serviceEndsIn(idCard, -1);
        Activity main = logIn("13812340003", "0003");
        tapVideoDoctor(main);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您的视频医生服务已过期，是否续费？", shadowOf(offer).getMessage().toString());
        // The renewal offer is the only answer: no screen is started and the SDK stays logged out.
        assertNull(shadowOf(main).peekNextStartedActivity());
        assertFalse(HHDoctor.isLogined(main));
    }

    @Test
    public void leavingTheHomeScreenDuringTheCheckClosesItsDialog() {
        String idCard = Ids.idCard("19800106", 21);
        userWithCard("13812340006", idCard);
        Activity main = logIn("13812340006", "0006");
        // Waits out any login loading dialog first, so the next assertion sees the check's own
        // dialog.
        Screens.waitUntil("the home screen", () -> !loading(), 20000);
        main.findViewById(R.id.fraghome_videodoc).performClick();
        assertTrue(loading());

        // the person goes to another app before the answer and comes back after it
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(main);
        system.callActivityOnStop(main);
        // The dialog must close while the activity is stopped, when the answer arrives in the
        // background.
        Screens.waitUntil("the check's dialog to close", () -> !loading(), 20000);
        system.callActivityOnRestart(main);
        system.callActivityOnStart(main);
        system.callActivityOnResume(main);
        // After coming back the dialog stays closed rather than being shown again.
        assertFalse(loading());
    }

    private static boolean loading() {
        // Only LoadingDialog instances that are still showing count.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LoadingDialog && d.isShowing());
    }

    @Test
    public void noServiceOffersPurchase() {
        register("13812340004", Ids.idCard("19800104", 17), "张三");
        Activity main = logIn("13812340004", "0004");
        tapVideoDoctor(main);
        // getNextStartedActivity consumes the intent; a user without any card is sent straight to
        // purchase.
        assertEquals(ViDocBuyActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // No service means no SDK login.
        assertFalse(HHDoctor.isLogined(main));
    }

    private File image(String name) throws IOException {
        File f = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // 20000 zero bytes: the uploader gets only the file path, and the test needs a real
            // file of some size.
            out.write(new byte[20000]);
        }
        return f;
    }

    /** A view of a laid-out row of the upload list, or null while the list waits for its layout. */
    private static View row(UploadListAct list, int position, int id) {
        RecyclerView.ViewHolder holder = ((RecyclerView) list.findViewById(R.id.recycler))
                .findViewHolderForAdapterPosition(position);
        // findViewHolderForAdapterPosition gives null until the row is laid out.
        return holder == null ? null : holder.itemView.findViewById(id);
    }

    private static boolean shows(UploadListAct list, int position, int id) {
        View view = row(list, position, id);
        // isShown also requires every ancestor to be visible, so a row inside a hidden layout
        // counts as not shown.
        return view != null && view.isShown();
    }

    @Test
    public void uploadListRetriesAFailedUpload() throws IOException {
        String idCard = Ids.idCard("19800105", 19);
        AuthToken token = userWithCard("13812340005", idCard);
        // The HH account id from the server is needed to log the SDK in directly, without the home
        // screen.
        String hhId = NetWorkService.createApi(SelbetorHHAccount.class, url())
                .getHHAccount(NetWorkService.bear + token.getAccess_token(), idCard).getHhId();
        HHUploader uploader = HHUploader.getUploader();
        String early = image("early.jpg").getPath();
        // Added before the SDK login, so this upload ends in the error list.
        uploader.addFilePath(early);
        Screens.waitUntil("the refused upload", () -> uploader.getErrorList().contains(early), 20000);

        HHDoctor.login(app, Long.parseLong(hhId), null);
        Screens.waitUntil("the login", () -> HHDoctor.isLogined(app), 20000);
        String late = image("late.jpg").getPath();
        // Added after the login, so this upload succeeds.
        uploader.addFilePath(late);
        ArrayList<HHCaseImageModel> images = new ArrayList<>();
        // Early comes first, so row 0 is the failed upload and row 1 the successful one.
        for (String path : new String[]{early, late}) {
            HHCaseImageModel m = new HHCaseImageModel();
            m.imageurl = path;
            images.add(m);
        }
        Intent intent = new Intent(app, UploadListAct.class).putExtra("images", new UploadList(images));
        UploadListAct list = Robolectric.buildActivity(UploadListAct.class, intent).setup().get();
        // Row 1 showing its status layout means the list has laid out and reflects the finished
        // upload.
        Screens.waitUntil("the second upload", () -> shows(list, 1, R.id.status_layout), 20000);
        assertTrue(shows(list, 0, R.id.error_tips));
        assertFalse(shows(list, 0, R.id.status_layout));

        // Tapping the error tips of the failed row retries the upload.
        row(list, 0, R.id.error_tips).performClick();
        Screens.waitUntil("the retried upload", () -> shows(list, 0, R.id.status_layout), 20000);
        assertFalse(shows(list, 0, R.id.error_tips));
        // A retried upload ends at full progress and leaves the uploader's error list empty.
        assertEquals(100, ((ProgressBar) row(list, 0, R.id.progress)).getProgress());
        assertTrue(uploader.getErrorList().isEmpty());
    }
}
