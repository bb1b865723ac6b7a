package com.selbetor.roundoctor.vidoc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetor.model.interfaces.inter_third.SelbetorHHAccount;
import com.selbetor.model.util.NetWorkService;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.wxapi.WXPayEntryActivity;
import com.selbetor.testsupport.Ids;
import com.selbetor.testsupport.Screens;
import com.selbetor.testsupport.ServerTest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Users, server calls and screen reading shared by the package tests. */
abstract class PackagesTestBase extends ServerTest {

    /** Registers a user with this phone (password: its last four digits); returns the ID card number. */
    protected String newUser(String phone) {
        String id = Ids.idCard("19800101", Integer.parseInt(phone.substring(8)));
        register(phone, id, "用户" + phone.substring(7));
        return id;
    }

    protected Activity logIn(String phone) {
        return logIn(phone, phone.substring(7));
    }

    protected SelbetorHHAccount hh() {
        return NetWorkService.createApi(SelbetorHHAccount.class, url());
    }

    protected String bear(String phone) {
        return NetWorkService.bear + authorize(phone, phone.substring(7)).getAccess_token();
    }

    /** The back office issues a year card, and the user opens the service with it. */
    protected void openService(String phone, String idCard) {
        hh().applyHHCardWithID(bear(phone), server.issueCard(idCard, 1));
    }

    /** From the home screen's video-doctor tile through the package list to the checkout of the year card. */
    protected WXPayEntryActivity checkout(Activity main) {
        main.findViewById(R.id.fraghome_videodoc).performClick();
        Activity buy = Screens.follow(main);
        ListView list = buy.findViewById(R.id.vidocbuy_lv);
        Screens.waitUntil("the packages", () -> list.getAdapter().getCount() > 0, 10000);
        list.performItemClick(null, 0, 0);
        return (WXPayEntryActivity) Screens.follow(buy);
    }

    protected static AlertDialog alert(String text) {
        Screens.waitUntil("a dialog saying " + text, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(text);
        }, 15000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for the dialog saying this text and presses one of its buttons (AlertDialog.BUTTON_...). */
    protected static void answer(String text, int button) {
        alert(text).getButton(button).performClick();
        Screens.idle(100);
    }

    protected static void toast(String text) {
        Screens.waitUntil("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()), 15000);
    }

    /** The visible texts of a list row, joined by "|". */
    protected static String row(ListView list, int position) {
        StringBuilder sb = new StringBuilder();
        collect(list.getAdapter().getView(position, null, list), sb);
        return sb.toString();
    }

    /** A WeChat app with WeChat's signing certificate, as the WeChat SDK checks it. */
    protected static void installWeChat() {
        try {
            java.lang.reflect.Field f = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
            f.setAccessible(true);
            PackageInfo wechat = new PackageInfo();
            wechat.packageName = "com.tencent.mm";
            wechat.signatures = new Signature[]{new Signature((String) f.get(null))};
            wechat.applicationInfo = new ApplicationInfo();
            wechat.applicationInfo.packageName = wechat.packageName;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses a button of a list row. */
    protected static void press(ListView list, int position, int buttonId) {
        list.getAdapter().getView(position, null, list).findViewById(buttonId).performClick();
    }

    /** Gives the card of a row to a phone number through the gift dialog. */
    protected static void give(ListView list, int position, String to) {
        press(list, position, R.id.myvdp_item_give);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.certificate_num_edit)).setText(to);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle(100);
    }

    /** The first row whose texts contain the given text, or -1. */
    protected static int rowWith(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (row(list, i).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).length() > 0) {
            sb.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
