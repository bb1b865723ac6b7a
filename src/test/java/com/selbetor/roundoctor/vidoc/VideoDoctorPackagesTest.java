package com.selbetor.roundoctor.vidoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.selbetor.model.domain.enumutil.FrequencyUnit;
import com.selbetor.model.domain.enumutil.HHCardStatus;
import com.selbetor.model.domain.enumutil.HHGiftCardTransacStatus;
import com.selbetor.model.domain.model.HHAccount;
import com.selbetor.model.domain.model.HHCard;
import com.selbetor.model.domain.model.VideoServicePackage;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.activity.MyViDocPackActivity;
import com.selbetor.roundoctor.activity.MyViDocPackOverActivity;
import com.selbetor.roundoctor.activity.ShareActivity;
import com.selbetor.roundoctor.activity.ViDocBuyActivity;
import com.selbetor.roundoctor.activity.VideoDoctorActivity;
import com.selbetor.roundoctor.dao.HHFamliyMemberDao;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.roundoctor.wxapi.WXPayEntryActivity;
import com.selbetor.testsupport.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/** Video-doctor packages: buy, checkout (unpaid), renew, my cards, gifts, service dates, share. */
@RunWith(RobolectricTestRunner.class)
public class VideoDoctorPackagesTest extends PackagesTestBase {

    /**
     * The home screen opens the buy list, and choosing a row opens the checkout; a user who
     * already holds an unused card is sent to My packages instead.
     */
    @Test
    public void buyScreenListsPackagesWithMemberPricesAndOpensTheCheckout() {
        String phone = "13910010001";
        String id = newUser(phone);
        Activity main = logIn(phone);
        main.findViewById(R.id.fraghome_videodoc).performClick();
        Activity buy = Screens.follow(main);
        assertEquals(ViDocBuyActivity.class, buy.getClass());
        ListView list = buy.findViewById(R.id.vidocbuy_lv);
        // The packages come from the server, so the test waits for the list to fill; each row
        // reads as its texts, each followed by '|'.
        Screens.waitUntil("the packages", () -> list.getAdapter().getCount() == 2, 10000);
        // The member price is the marked price times the referral rate: 365.0 × 0.9 = 328.5.
        assertEquals("视频医生年卡|价格：365.0 元|有效期：开卡后1年|会员价：328.5 元|", row(list, 0));
        assertTrue(row(list, 1).startsWith("视频医生季卡|价格：99.0 元|"));

        list.performItemClick(null, 0, 0);
        Activity wx = Screens.follow(buy);
        assertEquals(WXPayEntryActivity.class, wx.getClass());
        List<String> texts = Screens.texts(wx);
        assertTrue(texts.toString(), texts.contains("视频医生年卡") && texts.contains("365.0") && texts.contains("有效期：1年"));

        // With an unused card on the server, the buy screen asks first, and the positive answer
        // leads to My packages.
        server.issueCard(id, 2);
        Activity again = Robolectric.buildActivity(ViDocBuyActivity.class).setup().get();
        answer("您有未使用的视频套餐卡", AlertDialog.BUTTON_POSITIVE);
        assertEquals(MyViDocPackActivity.class, Screens.follow(again).getClass());
    }

    /**
     * With hhSeasonCardReferralRate unset, the season card's member price falls back to its marked
     * price: 99.0 rather than 99.0 × 0.95 = 94.05.
     */
    @Test
    public void aPackageWithoutAReferralRateIsListedAtItsMarkedPrice() {
        String phone = "13910010010";
        newUser(phone);
        logIn(phone);
        server.setSetting("hhSeasonCardReferralRate", null);
        try {
            Activity buy = Robolectric.buildActivity(ViDocBuyActivity.class).setup().get();
            ListView list = buy.findViewById(R.id.vidocbuy_lv);
            Screens.waitUntil("the packages", () -> list.getAdapter().getCount() == 2, 10000);
            assertEquals("视频医生季卡|价格：99.0 元|有效期：开卡后3个月|会员价：99.0 元|", row(list, 1));
        } finally {
            // Restored even when an assertion fails, so other tests list the season card at its
            // usual rate.
            server.setSetting("hhSeasonCardReferralRate", "0.95");
        }
    }

    /**
     * Each payment path ends unpaid: WeChat is not installed, Alipay fails and UnionPay is
     * cancelled. None of them may leave a card or an account behind.
     */
    @Test
    public void everyPaymentPathAnswersUnpaidAndCreatesNoCard() {
        String phone = "13910010002";
        String id = newUser(phone);
        WXPayEntryActivity wx = checkout(logIn(phone));
        EditText referrer = wx.findViewById(R.id.rech_d_commphone);
        Screens.waitUntil("the referrer field of a first purchase", () -> referrer.getVisibility() == View.VISIBLE, 10000);

        // A phone that is no user is refused as referrer. The field is then cleared, because pay
        // answers the missing-referrer question.
        referrer.setText("13910019999");
        wx.findViewById(R.id.rech_d_pay).performClick();
        alert("不可作为推荐人");
        referrer.setText("");

        // WeChat stops at the missing app before any order is made, which is why only two orders
        // exist below.
        pay(wx, 0);
        alert("您的手机没有安装微信");
        pay(wx, R.id.pay_cb_ali);
        toast("支付失败");
        pay(wx, R.id.pay_cb_uni);
        alert("用户取消了支付");
        // Without a referrer, the Alipay and UnionPay orders are at the full price.
        assertEquals(2, server.orders(id).size());
        // 36500 is 365.0 in hundredths: the year card with no referral discount.
        for (JsonElement order : server.orders(id)) {
            assertEquals(36500, order.getAsJsonObject().get("amount").getAsInt());
        }
        assertTrue(hh().queryHHCard(bear(phone), null, id, null, null, null, null).isEmpty());
        // With no account, the expiration check answers the status named error.
        assertEquals("error", hh().checkYuanyuanAccountExpiration(bear(phone), id).getName());

        // A package that is no longer on sale: the server refuses the order of each path.
        VideoServicePackage gone = new VideoServicePackage();
        // Id 3 is a package the server no longer sells; it reaches the checkout directly through
        // the intent's key extra.
        gone.setId(3L);
        gone.setName("视频医生月卡");
        gone.setMarkedPrice(39.0);
        gone.setPeriod(1);
        gone.setUnit(FrequencyUnit.Month);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class).putExtra("key", gone);
        WXPayEntryActivity stale = Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
        Screens.waitUntil("a first purchase", () -> stale.findViewById(R.id.rech_d_commphone).getVisibility() == View.VISIBLE, 10000);
        // WeChat is left out here because, without the app installed, it never reaches the server.
        for (int method : new int[]{R.id.pay_cb_uni, R.id.pay_cb_ali}) {
            // Cleared on each pass so the second check cannot be met by the toast of the first.
            ShadowToast.reset();
            pay(stale, method);
            toast("请求失败，请稍候重试");
        }
    }

    /** Chooses the payment method (0: WeChat, chosen at first) and pays without a referrer. */
    private static void pay(WXPayEntryActivity wx, int method) {
        if (method != 0) {
            wx.findViewById(method).performClick();
        }
        wx.findViewById(R.id.rech_d_pay).performClick();
        // A negative answer goes on without a referrer; the Alipay and UnionPay orders counted in
        // the test above exist only because of it.
        answer("您未填写推荐人的手机号码", AlertDialog.BUTTON_NEGATIVE);
    }

    /**
     * With ten days left, the about-to-expire dialog appears; a day past the end, the expired one
     * appears. Both lead to the package choice.
     */
    @Test
    public void renewalDialogsOfTheHomeScreenLeadToThePackageChoice() {
        String phone = "13910010003";
        String id = newUser(phone);
        openService(phone, id);
        server.serviceEndsIn(id, 10);
        Activity main = logIn(phone);
        main.findViewById(R.id.fraghome_videodoc).performClick();
        answer("即将过期", AlertDialog.BUTTON_POSITIVE);
        Activity buy = Screens.follow(main);
        assertEquals(ViDocBuyActivity.class, buy.getClass());
        ListView list = buy.findViewById(R.id.vidocbuy_lv);
        Screens.waitUntil("the packages", () -> list.getAdapter().getCount() == 2, 10000);

        server.serviceEndsIn(id, -1);
        main.findViewById(R.id.fraghome_videodoc).performClick();
        answer("已过期", AlertDialog.BUTTON_POSITIVE);
        // The second time, only the started intent is checked, not the screen it would open.
        assertEquals(ViDocBuyActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Using the year card opens the service, moves the card to the ended list, and sets service
     * dates from today to a year on.
     */
    @Test
    public void usingACardStartsTheServiceAndEndsTheCard() {
        String phone = "13910010004";
        String id = newUser(phone);
        server.issueCard(id, 1);
        server.issueCard(id, 2);
        Activity main = logIn(phone);
        main.findViewById(R.id.main_my_btn).performClick();
        // Gives the My tab time to show before its package entry is clicked.
        Screens.idle(100);
        main.findViewById(R.id.fragmyinfo_vidocpack).performClick();
        Activity packs = Screens.follow(main);
        ListView list = packs.findViewById(R.id.vidocbuy_lv);
        Screens.waitUntil("the cards", () -> list.getAdapter().getCount() == 2, 10000);
        // Rows are found by text rather than by position; rowWith answers -1 when no row matches,
        // as checked after the card is used.
        int year = rowWith(list, "视频医生年卡");
        assertTrue(row(list, year), row(list, year).contains("未使用|来源：购买|"));

        press(list, year, R.id.myvdp_item_use);
        answer("您确定使用这张视频医生套餐卡", AlertDialog.BUTTON_POSITIVE);
        toast("使用该套餐成功");
        Screens.waitUntil("the used card off the list", () -> list.getAdapter().getCount() == 1, 10000);
        assertEquals(-1, rowWith(list, "视频医生年卡"));
        String hhId = hh().getHHAccount(bear(phone), id).getHhId();
        // The HH id the app stored must be the server account's.
        assertEquals(hhId, PreferUtils.getIntance().getHHUUid(id));

        // The ended-cards link must be visible once a card has been used.
        View ended = packs.findViewById(R.id.vidocbuy_usetv);
        assertEquals(View.VISIBLE, ended.getVisibility());
        ended.performClick();
        Activity over = Screens.follow(packs);
        assertEquals(MyViDocPackOverActivity.class, over.getClass());
        ListView overList = over.findViewById(R.id.vidocbuy_lv);
        Screens.waitUntil("the ended cards", () -> overList.getAdapter().getCount() == 1, 10000);
        assertTrue(row(overList, 0), row(overList, 0).contains("视频医生年卡") && row(overList, 0).contains("已使用"));

        main.findViewById(R.id.fragmyinfo_videodoctor).performClick();
        Activity dates = Screens.follow(main);
        // Start is today and end is a year on, the year card's period; both are formatted as
        // yyyy-MM-dd in the default time zone.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String start = "开始日期：" + day.format(c.getTime());
        c.add(Calendar.YEAR, 1);
        assertEquals(start, ((TextView) dates.findViewById(R.id.videodoc_startime)).getText().toString());
        assertEquals("截止日期：" + day.format(c.getTime()), ((TextView) dates.findViewById(R.id.videodoc_endtime)).getText().toString());
    }

    /**
     * With no account, the screen alerts. Once an account is saved through HHFamliyMemberDao, its
     * start and expiry dates are shown.
     */
    @Test
    public void serviceDatesComeFromTheStoredAccountOrTellThatThereIsNone() {
        String phone = "13910010005";
        String id = newUser(phone);
        logIn(phone);
        Robolectric.buildActivity(VideoDoctorActivity.class).setup();
        alert("您还未开通视频医生服务");

        // An earlier session left the account in the database; it has no video-doctor end date of its own.
        HHAccount stored = new HHAccount();
        stored.setIdCardNo(id);
        stored.setHhId("77");
        stored.setPackageId(1);
        Calendar c = Calendar.getInstance();
        // Only the date is shown, so the time of day that Calendar keeps from now does not matter.
        c.set(2026, Calendar.MARCH, 1);
        stored.setStart(c.getTime());
        c.set(2027, Calendar.MARCH, 1);
        stored.setExpiredDate(c.getTime());
        HHFamliyMemberDao.getInstance(id).saveHHFamliyMember(stored);
        VideoDoctorActivity dates = Robolectric.buildActivity(VideoDoctorActivity.class).setup().get();
        assertEquals("开始日期：2026-03-01", ((TextView) dates.findViewById(R.id.videodoc_startime)).getText().toString());
        assertEquals("截止日期：2027-03-01", ((TextView) dates.findViewById(R.id.videodoc_endtime)).getText().toString());
    }

    /**
     * Giving a card to oneself is refused. Giving it to a friend locks the card on the server and
     * opens a pending gift for the friend.
     */
    @Test
    public void aCardGivenToAPhoneIsLockedUntilAnswered() {
        String phone = "13910010006";
        String id = newUser(phone);
        String friend = "13910010016";
        String friendId = newUser(friend);
        server.issueCard(id, 1);
        logIn(phone);
        ListView list = cardList(1);

        give(list, 0, phone);
        toast("不能把套餐卡赠送给自己");
        give(list, 0, friend);
        toast("视频套餐转赠成功");
        Screens.waitUntil("the card locked", () -> row(list, 0).contains("已锁定 该卡已赠送|"), 10000);
        assertTrue(row(list, 0), row(list, 0).contains("被赠送人手机号：" + friend));
        // The server must hold one locked card for the giver and one pending gift transaction for
        // the friend.
        assertEquals(1, hh().queryHHCard(bear(phone), null, id, null, HHCardStatus.locked, null, null).size());
        assertEquals(1, hh().queryHHGiftCardTransaction(bear(friend), null, friend, HHGiftCardTransacStatus.pendingGift, null, null).size());

        // a gift from the friend, drawn in the row view of the locked card: no price or status, and its buttons
        hh().giveHHCardAsGift(bear(friend), server.issueCard(friendId, 2), phone);
        ListView again = cardList(2);
        View locked = again.getAdapter().getView(rowWith(again, "该卡已赠送"), null, again);
        // The gift row is drawn into the locked row's view as a recycled convertView. The adapter
        // must therefore clear the price, status and gift info that view held, and show the accept
        // and refuse buttons.
        View gift = again.getAdapter().getView(rowWith(again, "待确认的赠卡"), locked, again);
        assertEquals("", ((TextView) gift.findViewById(R.id.myvdp_item_price)).getText().toString());
        assertEquals("", ((TextView) gift.findViewById(R.id.myvdp_item_isused)).getText().toString());
        assertEquals(View.GONE, gift.findViewById(R.id.myvdp_item_giveinfo).getVisibility());
        assertEquals(View.VISIBLE, gift.findViewById(R.id.myvdp_item_opreatlyt).getVisibility());
    }

    /** My packages screen, once its list shows this many cards. */
    private static ListView cardList(int cards) {
        // Opens a new My packages screen on each call, so the list reflects the cards the server
        // holds at that moment.
        ListView list = Robolectric.buildActivity(MyViDocPackActivity.class).setup().get().findViewById(R.id.vidocbuy_lv);
        Screens.waitUntil("the cards", () -> list.getAdapter().getCount() == cards, 10000);
        return list;
    }

    @Test
    public void aGiftThatCannotReachTheServerSaysSo() throws Exception {
        String phone = "13910010009";
        String id = newUser(phone);
        server.issueCard(id, 1);
        logIn(phone);
        ListView list = cardList(1);

        // Port 0 picks a free port, and the socket closes when the block ends, so nothing listens
        // there and the gift request cannot connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            PreferUtils.getIntance().setServerUrl("http://127.0.0.1:" + closed.getLocalPort() + "/roundoctor");
        }
        give(list, 0, "13910010019");
        alert("由于网络错误，赠送套餐失败");
    }

    /**
     * Two gifts arrive; the first is accepted and the second refused, which leaves one unused card
     * with each person.
     */
    @Test
    public void pendingGiftsAreWarnedOfAcceptedAndRejected() {
        String giver = "13910010007";
        String giverId = newUser(giver);
        String phone = "13910010017";
        String id = newUser(phone);
        for (long pkg = 1; pkg <= 2; pkg++) {
            hh().giveHHCardAsGift(bear(giver), server.issueCard(giverId, pkg), phone);
        }
        logIn(phone);
        Activity buy = Robolectric.buildActivity(ViDocBuyActivity.class).setup().get();
        // The prompt appears with only pending gifts on the account, so gifts count as unused
        // cards here.
        answer("您有未使用的视频套餐卡", AlertDialog.BUTTON_POSITIVE);
        Activity packs = Screens.follow(buy);
        ListView list = packs.findViewById(R.id.vidocbuy_lv);
        Screens.waitUntil("the gifts", () -> list.getAdapter().getCount() == 2, 10000);
        assertTrue(row(list, 0), row(list, 0).startsWith("待确认的赠卡|") && row(list, 0).contains("赠方手机号：" + giver + "|拒绝|接收|"));

        // On a pending gift row, the use button accepts the gift and the give button refuses it.
        press(list, 0, R.id.myvdp_item_use);
        toast("接收视频套餐成功");
        Screens.waitUntil("the accepted card", () -> rowWith(list, "来源：赠送") >= 0, 10000);
        press(list, rowWith(list, "待确认的赠卡"), R.id.myvdp_item_give);
        answer("您确定拒绝这张视频服务套餐卡", AlertDialog.BUTTON_POSITIVE);
        toast("拒绝视频套餐成功");
        // A refused gift leaves the list, while the accepted one stays as a card whose source is a
        // gift.
        Screens.waitUntil("the rejected gift off the list", () -> list.getAdapter().getCount() == 1, 10000);

        List<HHCard> mine = hh().queryHHCard(bear(phone), null, id, null, HHCardStatus.unUsed, null, null);
        List<HHCard> back = hh().queryHHCard(bear(giver), null, giverId, null, HHCardStatus.unUsed, null, null);
        assertEquals(1, mine.size());
        // The refused card is back with the giver as unused.
        assertEquals(1, back.size());
    }

    /**
     * The share link is the server's download page and must answer 200. Without WeChat a toast
     * says so; with WeChat the same link goes to it.
     */
    @Test
    public void theHomeScreenSharesTheDownloadLink() throws Exception {
        String phone = "13910010008";
        newUser(phone);
        Activity main = logIn(phone);
        main.findViewById(R.id.fraghome_share).performClick();
        Activity share = Screens.follow(main);
        assertEquals(ShareActivity.class, share.getClass());
        String link = ((TextView) share.findViewById(R.id.share_link)).getText().toString();
        assertEquals(url() + "/app/download", link);
        assertEquals(200, ((HttpURLConnection) new URL(link).openConnection()).getResponseCode());

        share.findViewById(R.id.share_wechat).performClick();
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());
        installWeChat();
        share.findViewById(R.id.share_wechat).performClick();
        Intent sent = shadowOf(share).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        assertEquals(link, sent.getStringExtra("_wxwebpageobject_webpageUrl"));
    }
}
