package com.selbetor.roundoctor.vidoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.activity.MyViDocPackActivity;
import com.selbetor.roundoctor.galmenix.CallSelectorAct;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.roundoctor.wxapi.WXPayEntryActivity;
import com.selbetor.testsupport.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A paid order (an Alipay that only this test makes pay) and a card shared to WeChat. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PaidCheckoutAndCardShareTest.PaidAlipay.class, PaidCheckoutAndCardShareTest.LosslessPng.class})
public class PaidCheckoutAndCardShareTest extends PackagesTestBase {

    /** Alipay as if the person paid ("9000"); keeps the order string. */
    @Implements(PayTask.class)
    public static class PaidAlipay {
        /**
         * Volatile because the test thread polls it in waitUntil while payV2 may run on another
         * thread; it stays null until the first payment.
         */
        static volatile String order;

        @Implementation
        protected Map<String, String> payV2(String orderInfo, boolean showLoading) {
            order = orderInfo;
            // A one-entry map, so the app sees only resultStatus and no other field of an Alipay
            // result.
            return Collections.singletonMap("resultStatus", "9000");
        }
    }

    /** Android writes a PNG losslessly at full compression whatever the quality; Robolectric would store it raw at 100. */
    @Implements(Bitmap.class)
    public static class LosslessPng extends ShadowLegacyBitmap {
        @Implementation
        @Override
        protected boolean compress(Bitmap.CompressFormat format, int quality, OutputStream stream) {
            // Only PNG is changed; JPEG and WEBP keep the caller's quality.
            return super.compress(format, format == Bitmap.CompressFormat.PNG ? 0 : quality, stream);
        }
    }

    @Test
    public void aReferredPaidPurchaseIsDiscountedAndItsCardLogsIntoTheVideoDoctor() throws Exception {
        // The referrer is already a user with an open service; a phone that belongs to no user is
        // refused as referrer, as the unpaid-paths test shows.
        String referrer = "13910020001";
        openService(referrer, newUser(referrer));
        String phone = "13910020002";
        String id = newUser(phone);
        WXPayEntryActivity wx = checkout(logIn(phone));
        EditText referrerField = wx.findViewById(R.id.rech_d_commphone);
        Screens.waitUntil("the referrer field of a first purchase", () -> referrerField.getVisibility() == View.VISIBLE, 10000);
        referrerField.setText(referrer);
        // WeChat is chosen at first, so Alipay has to be ticked before paying.
        wx.findViewById(R.id.pay_cb_ali).performClick();
        wx.findViewById(R.id.rech_d_pay).performClick();
        Screens.waitUntil("the payment", () -> PaidAlipay.order != null, 15000);

        // The order string is URL-encoded; once it is decoded, its out_trade_no value is the key
        // under which the server keeps the order.
        Matcher m = Pattern.compile("\"out_trade_no\":\"(\\w+)\"").matcher(URLDecoder.decode(PaidAlipay.order, "UTF-8"));
        assertTrue(PaidAlipay.order, m.find());
        JsonObject order = server.order(m.group(1));
        // Amounts are in hundredths of the listed yuan price: the year card's 365.0 times the
        // referral rate 0.9 is 328.5, stored as 32850, where a purchase without a referrer is
        // 36500.
        assertEquals(32850, order.get("amount").getAsInt());
        assertEquals(0.9f, order.get("deductRate").getAsFloat(), 0.0001f);
        assertEquals(referrer, order.get("referralPhone").getAsString());
        assertTrue(order.get("activeCard").getAsBoolean());

        // The paid order's card, opened as the person asked: the app's poll finds the account.
        openService(phone, id);
        // The wait is up to 30 s because the app finds the new account by polling; the screen it
        // starts next must be the call selector.
        Screens.waitUntil("the video-doctor call selector", () -> shadowOf(wx).peekNextStartedActivity() != null, 30000);
        assertEquals(CallSelectorAct.class.getName(), shadowOf(wx).getNextStartedActivity().getComponent().getClassName());
        // The HH id saved in the app's preferences must equal the one on the server's account for
        // this person.
        assertEquals(hh().getHHAccount(bear(phone), id).getHhId(), PreferUtils.getIntance().getHHUUid(id));
    }

    // Package 2's card goes to a phone that no user has; accepting the not-registered dialog
    // shares the card to WeChat instead of giving it.
    @Test
    public void aCardGivenToSomeoneNotRegisteredIsSharedToWeChat() {
        String phone = "13910020003";
        String id = newUser(phone);
        server.issueCard(id, 2);
        logIn(phone);
        // WeChat is installed before the screen opens, so the share has an app to go to.
        installWeChat();
        MyViDocPackActivity packs = Robolectric.buildActivity(MyViDocPackActivity.class).setup().get();
        ListView list = packs.findViewById(R.id.vidocbuy_lv);
        Screens.waitUntil("the card", () -> list.getAdapter().getCount() == 1, 10000);
        give(list, 0, "13910020099");
        answer("对方还未注册", AlertDialog.BUTTON_POSITIVE);

        Intent sent = shadowOf(packs).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        // The 99 in the title matches the season card's 99.0 price on the buy screen.
        assertEquals("您收到一张价值99元的7×24小时全科医生视频服务套餐卡", sent.getStringExtra("_wxobject_title"));
        assertTrue(sent.getStringExtra("_wxobject_description").startsWith("下载软件使用该卡"));
        // The description asks the recipient to download the app, and the link ends at its
        // download page.
        assertTrue(sent.getStringExtra("_wxwebpageobject_webpageUrl").endsWith("/download.html"));
    }
}
