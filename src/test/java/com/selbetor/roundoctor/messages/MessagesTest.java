/*
 * Tests how IM notifications from the server are saved, counted on the home screen's badge,
 * listed, acted on and silenced. Gift cards are given through the account API. The receiver
 * accepts or rejects them from the message list, and the tests check card ownership and the IM
 * reply on the server. The static seq gives each registered user a distinct phone and ID number
 * across all tests of the class. The IM poll interval is set to 100 ms before each test and back
 * to 3000 ms after it, so messages arrive within the waits.
 */
package com.selbetor.roundoctor.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Process;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.selbetor.model.domain.enumutil.HHCardStatus;
import com.selbetor.model.domain.model.AppNotificationMessage;
import com.selbetor.model.domain.model.HHCard;
import com.selbetor.model.interfaces.inter_third.SelbetorHHAccount;
import com.selbetor.model.util.NetWorkService;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.activity.LoginActivity;
import com.selbetor.roundoctor.activity.MediCaseActivity;
import com.selbetor.roundoctor.activity.MessageListActivity;
import com.selbetor.roundoctor.activity.SetActivity;
import com.selbetor.roundoctor.dao.AppNotificationMessageDao;
import com.selbetor.testsupport.Ids;
import com.selbetor.testsupport.Screens;
import com.selbetor.testsupport.ServerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** IM notifications: saved, shown on the home screen, listed, and acted on from the message list. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends ServerTest {
    /**
     * Static so numbers stay distinct across test methods; newUser increments it before use.
     */
    private static int seq = 0;

    @Before
    public void fastPolling() {
        // A short poll lets server messages reach the app well within the 20-second waits.
        EMChatManager.setPollInterval(100);
    }

    @After
    public void logOut() {
        // Restores the 3000 ms interval so later tests start from the usual setting.
        EMChatManager.setPollInterval(3000);
    }

    /** Registers a user; returns {phone, idCard, name}. */
    private String[] newUser(String name) {
        seq++;
        // For example the first call (seq 1) gives phone "1390011" + "1001" = "13900111001" and
        // sequence number 100 + 2 + 1 = 103 for the ID; the password is then "1001".
        String[] u = {"1390011" + String.format("%04d", 1000 + seq), Ids.idCard("19800101", 100 + 2 * seq + 1), name};
        register(u[0], u[1], u[2]);
        return u;
    }

    private Activity logIn(String[] user) {
        // The password is the phone's last four digits, as registered.
        return logIn(user[0], user[0].substring(7));
    }

    private String bearer(String[] user) {
        // Authorizes again on every call, so each request carries a fresh token.
        return NetWorkService.bear + authorize(user[0], user[0].substring(7)).getAccess_token();
    }

    private SelbetorHHAccount hh() {
        return NetWorkService.createApi(SelbetorHHAccount.class, url());
    }

    /** The giver gives a card that the back office issued to them; returns the card id. */
    private long giveCard(String[] giver, String[] receiver) {
        // The server issues the card against the giver's ID number, and the giver then gives it to
        // the receiver's phone; the API must answer "success".
        long card = server.issueCard(giver[1], 1);
        assertEquals("success", hh().giveHHCardAsGift(bearer(giver), card, receiver[0]).getName());
        return card;
    }

    private List<HHCard> cards(String[] owner, HHCardStatus status) {
        // Queries by the owner's ID number with the given status filter; the tests pass null or
        // HHCardStatus.unUsed.
        return hh().queryHHCard(bearer(owner), null, owner[1], null,
                status, null, null);
    }

    private MessageListActivity openMessages(Activity main) {
        TextView badge = main.findViewById(R.id.fraghome_msg_unread_num);
        // The badge appears only once the message has arrived, so the list opened next already
        // contains it.
        Screens.waitUntil("the unread badge", () -> badge.getVisibility() == View.VISIBLE, 20000);
        main.findViewById(R.id.fraghome_msg_layout).performClick();
        return (MessageListActivity) Screens.follow(main);
    }

    private static View row(MessageListActivity list, int position) {
        ListView view = list.findViewById(R.id.message_list);
        // Idling lets the ListView lay out; getChildAt indexes visible children, so position 0 is
        // the first visible row.
        Screens.idle(100);
        return view.getChildAt(position);
    }

    private static AlertDialog dialogSaying(String text) {
        // Matches by substring of the latest dialog's message, so a leading part of a longer text
        // is enough.
        Screens.waitUntil("a dialog saying " + text, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text), 20000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void confirm(String text) {
        dialogSaying(text).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The idle lets the button's work and any following dialog run before the next step.
        Screens.idle(100);
    }

    @Test
    public void giftReachesTheReceiverAndIsAccepted() {
        String[] giver = newUser("赵一"), receiver = newUser("钱二");
        Activity main = logIn(receiver);
        // Given after login, so the running home screen receives the gift live and shows the badge
        // and popup.
        long card = giveCard(giver, receiver);

        TextView badge = main.findViewById(R.id.fraghome_msg_unread_num);
        Screens.waitUntil("the unread badge", () -> badge.getVisibility() == View.VISIBLE, 20000);
        assertEquals("1", badge.getText().toString());
        PopupWindow gift = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(gift.isShowing());
        assertEquals("1", ((TextView) gift.getContentView().findViewById(R.id.pop_gift_count)).getText().toString());

        MessageListActivity list = openMessages(main);
        assertTrue(Screens.texts(list).contains("视频医生套餐卡"));
        assertTrue(Screens.texts(list).contains("您收到 赵一 赠送的视频医生套餐 年卡\n\n赠送人电话：" + giver[0]));
        // Opening the list marks the message read, so the unread count drops from 1 to 0.
        assertEquals(0, AppNotificationMessageDao.getAppInstance(receiver[1]).getUnreadMsgCount());

        row(list, 0).findViewById(R.id.message_item_pack_accept).performClick();
        confirm("接收视频套餐成功");
        // After accepting, the list closes, the message is deleted and the receiver owns exactly
        // the given card.
        assertTrue(list.isFinishing());
        assertTrue(AppNotificationMessageDao.getAppInstance(receiver[1]).getAllMessageList().isEmpty());
        assertEquals(Collections.singletonList(card), ids(cards(receiver, null)));
        // The giver's pending IM carries the accept body as the answer.
        assertEquals("YuanYuan_Accept_gift", server.pendingImMessages(giver[1]).get(0).getAsJsonObject().get("body").getAsString());
    }

    private static List<Long> ids(List<HHCard> cards) {
        List<Long> ids = new ArrayList<>();
        for (HHCard c : cards) {
            ids.add(c.getId());
        }
        return ids;
    }

    @Test
    public void rejectedGiftReturnsToTheGiver() {
        String[] giver = newUser("孙三"), receiver = newUser("李四");
        long card = giveCard(giver, receiver);
        MessageListActivity list = openMessages(logIn(receiver));
        row(list, 0).findViewById(R.id.message_item_pack_reject).performClick();
        // Rejecting asks twice: first a confirmation, then a success dialog.
        confirm("您确定");
        confirm("拒绝视频套餐成功");
        assertTrue(AppNotificationMessageDao.getAppInstance(receiver[1]).getAllMessageList().isEmpty());
        assertTrue(cards(receiver, null).isEmpty());
        // The rejected card returns to the giver as unused, and the receiver owns none.
        assertEquals(Collections.singletonList(card), ids(cards(giver, HHCardStatus.unUsed)));

        // The receiver logs out; the giver logs in on this phone and finds the answer among their messages.
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        set.findViewById(R.id.set_exit).performClick();
        // The exit button leads to the login screen, so the next logIn is the giver's.
        assertEquals(LoginActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
        list = openMessages(logIn(giver));
        assertTrue(Screens.texts(list).contains("您赠送的视频套餐卡结果：已拒绝"));
        ListView view = list.findViewById(R.id.message_list);
        // Calls the long-click listener directly on row 0, which opens the delete confirmation.
        view.getOnItemLongClickListener().onItemLongClick(view, row(list, 0), 0, 0);
        confirm("您确定删除该条消息吗");
        // Deleting the only message shows the empty view and leaves the store empty.
        assertEquals(View.VISIBLE, list.findViewById(R.id.list_nocontent).getVisibility());
        assertTrue(AppNotificationMessageDao.getAppInstance(giver[1]).getAllMessageList().isEmpty());
    }

    @Test
    public void alertSwitchesSilenceTheNotification() {
        String[] user = newUser("周五");
        logIn(user);
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        set.findViewById(R.id.set_newmsg).performClick();
        Activity settings = Screens.follow(set);
        // After this click no vibration pattern is recorded for the first message.
        settings.findViewById(R.id.emset_vibrate).performClick();
        // The app goes to the background: messages now show in the notification bar.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.pid = Process.myPid();
        // A cached process importance marks the app as in the background, so messages go to the
        // notification bar.
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(background));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Runs on the IM thread after the app's own listener has handled each message.
        AtomicInteger handled = new AtomicInteger();
        EMChatManager.getInstance().registerEventListener(event -> handled.incrementAndGet());

        server.sendTextMessage(user[1], "通知一", "第一条");
        Screens.waitUntil("the first message", () -> handled.get() == 1, 20000);
        // One notification for one message from one contact.
        assertEquals("1 contacts sent 1 messages", notificationText(notifications));
        assertNull(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());

        settings.findViewById(R.id.emset_notice).performClick();
        server.sendTextMessage(user[1], "通知二", "第二条");
        Screens.waitUntil("the second message", () -> handled.get() == 2, 20000);
        // The text is unchanged after the notice switch, so the second message posted no new
        // notification.
        assertEquals("1 contacts sent 1 messages", notificationText(notifications));
        // Not shown, but still saved.
        List<AppNotificationMessage> saved = AppNotificationMessageDao.getAppInstance(user[1]).getAllMessageList();
        assertEquals(2, saved.size());
        // Newest first: the second subject is at index 0.
        assertEquals("通知二", saved.get(0).getSubject());
    }

    private static String notificationText(NotificationManager notifications) {
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // Exactly one notification must exist, or the comparison would read the wrong one.
        assertEquals(1, shown.size());
        return shown.get(0).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void recordMessageOpensItsRecord() {
        String[] user = newUser("吴六");
        // The card is applied directly, so the user has an active service before logging in.
        long card = server.issueCard(user[1], 1);
        assertEquals("success", hh().applyHHCardWithID(bearer(user), card).getName());
        Activity main = logIn(user);
        // writeMedicalRecord returns the record id that the message's button must pass on.
        long record = server.writeMedicalRecord(user[1], "张明", "全科", "急性上呼吸道感染");

        MessageListActivity list = openMessages(main);
        assertTrue(Screens.texts(list).contains("视频医生病历  姓名：吴六"));
        row(list, 0).findViewById(R.id.message_item_ph_seeryt).performClick();
        Activity medicase = Screens.follow(list);
        assertEquals(MediCaseActivity.class, medicase.getClass());
        // The record id travels as a string extra named "mc_id".
        assertEquals(String.valueOf(record), medicase.getIntent().getStringExtra("mc_id"));
        // The diagnosis appears once the record screen has loaded its content from the server.
        Screens.waitUntil("the record", () -> Screens.texts(medicase).contains("急性上呼吸道感染"), 20000);
    }
}
