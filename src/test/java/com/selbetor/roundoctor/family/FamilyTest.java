/*
 * End-to-end family and profile tests under Robolectric against the server at url(). Before each
 * test, a new user is registered with a phone and id card number taken from a static counter, and
 * a bearer token is fetched. External storage is mounted and FileProvider's cached roots are
 * cleared at the same time. The tests drive the group list, add, detail and own-profile screens
 * through their views and dialogs. They compare the rows shown with the server's patient list, the
 * video-account members, the local PatientDao and the avatar cache. Helpers stand in for the
 * album, camera and crop apps by answering the started intents with generated pictures.
 */
package com.selbetor.roundoctor.family;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selbetor.model.domain.enumutil.BloodType;
import com.selbetor.model.domain.enumutil.Gender;
import com.selbetor.model.domain.model.HHAccount;
import com.selbetor.model.domain.model.HHFamilyMember;
import com.selbetor.model.domain.model.Patient;
import com.selbetor.model.domain.model.PatientPhoto;
import com.selbetor.model.domain.model.RegisteredUser;
import com.selbetor.model.domain.model.RegisteredUserPhoto;
import com.selbetor.model.interfaces.inter_other.SelbeTorECGData;
import com.selbetor.model.interfaces.inter_register.SelbeTorPatient;
import com.selbetor.model.interfaces.inter_register.SelbeTorRegisteredUser;
import com.selbetor.model.interfaces.inter_register.SelbetorRegisterUserPhoto;
import com.selbetor.model.interfaces.inter_third.SelbetorHHAccount;
import com.selbetor.model.util.NetWorkService;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.activity.FamliyDetailActivity;
import com.selbetor.roundoctor.activity.FamliyGroupActivity;
import com.selbetor.roundoctor.activity.FamliyInfoDetailActivity;
import com.selbetor.roundoctor.activity.FamliyPlusActivity;
import com.selbetor.roundoctor.dao.PatientDao;
import com.selbetor.roundoctor.utils.CacheManager;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.testsupport.Ids;
import com.selbetor.testsupport.Screens;
import com.selbetor.testsupport.ServerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Family members and the user's own profile, from the home screen's family entry and the "me" tab. */
@RunWith(RobolectricTestRunner.class)
public class FamilyTest extends ServerTest {
    /**
     * Shared by all tests of the class and bumped by both newUser and member, so every phone, id
     * card number and member id differs from the earlier ones.
     */
    private static int seq = 1;
    /**
     * These three fields are set anew before each test: the user's id card number, the user's
     * phone, and the bearer token for server calls.
     */
    private String me;
    private String phone;
    private String auth;

    @Before
    public void newUser() {
        seq++;
        // With seq at 2 this gives 13912340002, and the password below is its last four digits,
        // 0002.
        phone = String.format("1391234%04d", seq);
        // Ids made in the tests use the odd 2*seq+1 while member() uses the even 2*seq, which
        // keeps the two sets apart.
        me = Ids.idCard("19800101", 2 * seq + 1);
        register(phone, me, "张三");
        auth = NetWorkService.bear + authorize(phone, phone.substring(7)).getAccess_token();
        // The avatar files are written to external storage, so it is mounted and its directory
        // created for each test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        try {
            // FileProvider keeps the storage roots of the first test; each test has its own.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A failed reflective lookup fails the setup instead of letting the test run on with
            // stale roots.
            throw new AssertionError(e);
        }
    }

    @Test
    public void aNewMemberIsRegisteredBoundAndListedWithItsNickname() {
        // Issues a card for the user and applies it so that the user has a video account. The new
        // member is then expected among that account's members.
        long card = server.issueCard(me, 1);
        api(SelbetorHHAccount.class).applyHHCardWithID(auth, card);
        FamliyGroupActivity group = family(logIn(phone, phone.substring(7)));
        assertEquals(Arrays.asList("张三"), rows(group));

        Activity plus = openAdd(group);
        String id = Ids.idCard("20100101", 2 * seq + 1);
        type(plus, R.id.famliyplus_checkidcardno, id);
        plus.findViewById(R.id.famliyplus_checkbtn).performClick();
        // The wait covers the check's round trip. Once the check passes, the form shows, prefilled
        // with the checked number.
        Screens.waitUntil("the form", () -> plus.findViewById(R.id.famliyplus_patinfo).getVisibility() == View.VISIBLE, 10000);
        assertEquals("您可以正常添加", ShadowToast.getTextOfLatestToast());
        assertEquals(id, ((EditText) plus.findViewById(R.id.famliyplus_idcardno)).getText().toString());
        type(plus, R.id.famliyplus_name, "李小明");
        type(plus, R.id.famliyplus_phone, "13912340000");
        type(plus, R.id.famliyplus_nick, "小明");
        plus.findViewById(R.id.famliyplus_save).performClick();
        // The save ends in a success notice whose button closes the add screen.
        confirm("保存成功！");
        assertTrue(plus.isFinishing());

        Patient saved = api(SelbeTorPatient.class).getPatient(auth, id);
        assertEquals("李小明", saved.getName());
        assertEquals("小明", saved.getNickName());
        // The member must be on the server in three ways: as a patient with its name and nickname,
        // in the user's patient list, and among the video account's members.
        assertTrue(family().contains(id));
        HHAccount hh = api(SelbetorHHAccount.class).getHHAccount(auth, me);
        assertTrue(memberIds(hh).contains(id));

        // The list reloads on the result even with RESULT_CANCELED, and it shows the nickname
        // rather than the name.
        shadowOf(group).receiveResult(new Intent(group, FamliyPlusActivity.class), Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("张三", "小明"), rows(group));
    }

    @Test
    public void aPatientKnownToTheServerIsOfferedAndBound() {
        // A patient registered by a different user, so the server already knows this id card
        // number.
        String other = Ids.idCard("19700101", 2 * seq + 1);
        register(String.format("1381234%04d", seq), other, "王五");
        FamliyGroupActivity group = family(logIn(phone, phone.substring(7)));
        Activity plus = openAdd(group);
        type(plus, R.id.famliyplus_checkidcardno, other);
        plus.findViewById(R.id.famliyplus_checkbtn).performClick();
        Screens.waitUntil("the form", () -> plus.findViewById(R.id.famliyplus_patinfo).getVisibility() == View.VISIBLE, 10000);
        // A known patient brings up a notice instead of the toast, and the form is filled from the
        // server record.
        assertEquals("该成员已被其他用户创建，您可以直接添加", message(ShadowAlertDialog.getLatestAlertDialog()));
        press();
        assertEquals("王五", ((EditText) plus.findViewById(R.id.famliyplus_name)).getText().toString());

        plus.findViewById(R.id.famliyplus_save).performClick();
        // Saving asks again, naming the patient, before binding it to this user.
        Screens.waitUntil("the offer", () -> message(ShadowAlertDialog.getLatestAlertDialog()).contains("王五"), 10000);
        press();
        confirm("保存成功！");
        assertTrue(family().contains(other));
        shadowOf(group).receiveResult(new Intent(group, FamliyPlusActivity.class), Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("张三", "王五"), rows(group));
    }

    @Test
    public void editingAMemberUpdatesTheServerAndTheList() {
        // Registered and bound on the server before login, so the member appears after the user,
        // at row 1.
        String kid = member("李小红");
        FamliyGroupActivity group = family(logIn(phone, phone.substring(7)));
        Activity detail = openRow(group, 1);
        assertEquals("李小红", ((EditText) detail.findViewById(R.id.famliydetail_name)).getText().toString());
        type(detail, R.id.famliydetail_nick, "红红");
        ((Spinner) detail.findViewById(R.id.famliydetail_bloodtype)).setSelection(3);
        // Spinner position 3 must map to blood type AB, as the server check below expects. The
        // short idle lets the selection be delivered before save reads it.
        Screens.idle(10);
        detail.findViewById(R.id.famliydetail_save).performClick();
        Screens.waitUntil("the update", detail::isFinishing, 10000);
        assertEquals("更新成功！", ShadowToast.getTextOfLatestToast());
        // A successful update finishes with RESULT_OK, which back() passes to the list so it
        // refreshes.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

        Patient saved = api(SelbeTorPatient.class).getPatient(auth, kid);
        assertEquals("红红", saved.getNickName());
        assertEquals(BloodType.AB, saved.getBloodType());
        back(group, detail);
        assertEquals(Arrays.asList("张三", "红红"), rows(group));
    }

    @Test
    public void deletingAMemberUnbindsItEverywhereAndSelectsTheUser() {
        api(SelbetorHHAccount.class).applyHHCardWithID(auth, server.issueCard(me, 1));
        String kid = member("李小红");
        // The member is also in the video account and is the selected patient, so the delete must
        // clear all three.
        api(SelbetorHHAccount.class).addHHMember(auth, kid, me);
        PreferUtils.getIntance().setSelectedPatid(me, kid);
        FamliyGroupActivity group = family(logIn(phone, phone.substring(7)));
        Activity detail = openRow(group, 1);
        detail.findViewById(R.id.famliydetail_delete).performClick();
        press();
        Screens.waitUntil("the delete", detail::isFinishing, 10000);
        assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());

        assertEquals(Arrays.asList(me), family());
        assertFalse(memberIds(api(SelbetorHHAccount.class).getHHAccount(auth, me)).contains(kid));
        assertNull(PatientDao.getInstance(me).getPatientByPatid(kid));
        // Deleting the selected member makes the user's own id the selected patient again.
        assertEquals(me, PreferUtils.getIntance().getSelectedPatid(me));
        back(group, detail);
        assertEquals(Arrays.asList("张三"), rows(group));
    }

    @Test
    public void aDeleteTheServerRefusesKeepsTheMemberListed() {
        String kid = member("李小红");
        RegisteredUser self = api(SelbeTorRegisteredUser.class).getRegisteredUser(auth, me);
        // The user's profile is given WWK20240001 before login, so the copy the phone holds after
        // login includes that device.
        self.setDevice(api(SelbeTorECGData.class).getECGDevice(auth, "WWK20240001", null));
        api(SelbeTorRegisteredUser.class).updateRegisteredUser(auth, self, true, null);
        FamliyGroupActivity group = family(logIn(phone, phone.substring(7)));
        Activity detail = openRow(group, 1);
        // Meanwhile the recorder is unbound on another device and a friend binds it, so the server
        // refuses the profile that this device still holds.
        api(SelbeTorRegisteredUser.class).unbindDevice(auth, me, "转让", me);
        String friendPhone = String.format("1371234%04d", seq);
        RegisteredUser friend = register(friendPhone, Ids.idCard("19700101", 2 * seq + 1), "王五");
        String friendAuth = NetWorkService.bear + authorize(friendPhone, friendPhone.substring(7)).getAccess_token();
        friend.setDevice(api(SelbeTorECGData.class).getECGDevice(friendAuth, "WWK20240001", null));
        api(SelbeTorRegisteredUser.class).updateRegisteredUser(friendAuth, friend, true, null);

        detail.findViewById(R.id.famliydetail_delete).performClick();
        press();
        Screens.waitUntil("the refusal", () -> message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("删除失败"), 10000);
        // The refused delete leaves the member on the server and in the list.
        assertTrue(family().contains(kid));
        back(group, detail);
        assertEquals(Arrays.asList("张三", "李小红"), rows(group));
    }

    @Test
    public void aMemberAvatarFromAlbumAndCameraIsUploadedCachedAndListed() {
        String kid = member("李小红");
        FamliyGroupActivity group = family(logIn(phone, phone.substring(7)));
        Activity detail = openRow(group, 1);
        // The first avatar comes from the album as a 40-pixel picture and the second from the
        // camera at 60 pixels, so the two uploads differ.
        avatar(detail, R.id.famliydetail_photo_modify, false, 40);
        PatientPhoto first = api(SelbeTorPatient.class).getPatientPhotoById(auth, kid);
        assertNotNull(first);
        avatar(detail, R.id.famliydetail_photo_modify, true, 60);
        PatientPhoto second = api(SelbeTorPatient.class).getPatientPhotoById(auth, kid);
        // The second upload replaces the photo under the same server id.
        assertEquals(first.getId(), second.getId());
        assertFalse(Arrays.equals(first.getPhoto(), second.getPhoto()));
        // The avatar is also cached locally under reg_pati plus the member's id, and the cache
        // holds the latest bytes.
        PatientPhoto cached = (PatientPhoto) CacheManager.readObject(detail, "reg_pati" + kid);
        assertArrayEquals(second.getPhoto(), cached.getPhoto());

        back(group, detail);
        // Once the list has reloaded, the row shows the uploaded photo.
        assertShows((ImageView) row(group, 1).findViewById(R.id.famgroup_item_img), second.getPhoto());
    }

    @Test
    public void ownProfileShowsTheServerCopyAndItsAvatarReachesTheMeTab() {
        Activity main = logIn(phone, phone.substring(7));
        RegisteredUser changed = api(SelbeTorRegisteredUser.class).getRegisteredUser(auth, me);
        changed.setName("张三丰");
        // The name is changed on the server after login, so the profile screen must show the
        // server copy rather than the one stored at login.
        api(SelbeTorRegisteredUser.class).updateRegisteredUser(auth, changed, false, null);
        main.findViewById(R.id.main_my_btn).performClick();
        // 600 ms lets the me tab finish loading before its detail entry is clicked.
        Screens.idle(600);
        main.findViewById(R.id.fragmyinfo_detail).performClick();
        Activity info = Screens.follow(main);
        assertEquals(FamliyInfoDetailActivity.class, info.getClass());
        Screens.waitUntil("the user", () -> "张三丰".equals(text(info, R.id.famliydetail_name)), 10000);
        assertEquals(phone, text(info, R.id.famliydetail_phone));
        assertEquals(me, text(info, R.id.famliydetail_idcardno));
        assertEquals(View.GONE, info.findViewById(R.id.famliydetail_delete).getVisibility());

        avatar(info, R.id.famliydetail_photo_modify, true, 40);
        RegisteredUserPhoto first = api(SelbetorRegisterUserPhoto.class).getRegisteredUserPhotoById(auth, me);
        avatar(info, R.id.famliydetail_photo_modify, false, 60);
        RegisteredUserPhoto second = api(SelbetorRegisterUserPhoto.class).getRegisteredUserPhotoById(auth, me);
        assertEquals(first.getId(), second.getId());
        assertFalse(Arrays.equals(first.getPhoto(), second.getPhoto()));
        // The user's avatar cache key is reg_regi plus the id card number.
        RegisteredUserPhoto cached = (RegisteredUserPhoto) CacheManager.readObject(info, "reg_regi" + me);
        assertArrayEquals(second.getPhoto(), cached.getPhoto());

        info.finish();
        // Switching away and back reloads the me tab, whose photo must then be the new avatar.
        main.findViewById(R.id.main_home_btn).performClick();
        main.findViewById(R.id.main_my_btn).performClick();
        Screens.idle(600);
        assertShows((ImageView) main.findViewById(R.id.fragmyinfo_photo), second.getPhoto());
    }

    @Test
    public void rulesRefuseBadIdsBadNamesASeventhMemberAndDeletingOneself() {
        FamliyGroupActivity group = family(logIn(phone, phone.substring(7)));
        Activity plus = openAdd(group);
        String good = Ids.idCard("20100101", 7);
        // Keeps the first 17 characters of a valid number and swaps the last one for a different
        // digit: 1 if it was 0, and 0 otherwise. The check character therefore cannot match.
        type(plus, R.id.famliyplus_checkidcardno, good.substring(0, 17) + (good.endsWith("0") ? "1" : "0"));
        plus.findViewById(R.id.famliyplus_checkbtn).performClick();
        // A bad number is refused on the spot: the toast is read without waiting, and the form
        // stays hidden.
        assertEquals("身份证号有误，请您确认", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, plus.findViewById(R.id.famliyplus_patinfo).getVisibility());
        String id = Ids.idCard("20100101", 2 * seq + 1);
        type(plus, R.id.famliyplus_checkidcardno, id);
        plus.findViewById(R.id.famliyplus_checkbtn).performClick();
        Screens.waitUntil("the form", () -> plus.findViewById(R.id.famliyplus_patinfo).getVisibility() == View.VISIBLE, 10000);
        // A digit in the name is refused before anything reaches the server.
        type(plus, R.id.famliyplus_name, "李4");
        type(plus, R.id.famliyplus_phone, "13912340000");
        plus.findViewById(R.id.famliyplus_save).performClick();
        assertEquals("姓名应该是汉字或者英文字母", ShadowToast.getTextOfLatestToast());
        assertNull(api(SelbeTorPatient.class).getPatient(auth, id));

        // Row 0 is the user's own entry, which cannot be deleted. The screen stays open and the
        // server list is unchanged.
        Activity self = openRow(group, 0);
        self.findViewById(R.id.famliydetail_delete).performClick();
        assertEquals("该成员不能删除", ShadowToast.getTextOfLatestToast());
        assertFalse(self.isFinishing());
        assertEquals(Arrays.asList(me), family());

        // Five more members make six rows together with the user. The list is reopened after a
        // fresh login so that it shows them.
        for (int i = 0; i < 5; i++) {
            member("成员" + "一二三四五".charAt(i));
        }
        group = family(logIn(phone, phone.substring(7)));
        assertEquals(6, rows(group).size());
        group.findViewById(R.id.famgroup_add).performClick();
        // The add button then shows a limit dialog and starts no screen.
        assertEquals("家庭成员最多可以添加六位！", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(shadowOf(group).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ helpers

    /** Presses the positive button of the latest dialog. */
    private static void press() {
        // The short idle lets the click's posted work run before the caller goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle(10);
    }

    private <T> T api(Class<T> type) {
        // Returns a fresh API proxy for the given interface at the test server's URL.
        return NetWorkService.createApi(type, url());
    }

    /** Registers a patient on the server and binds it to the user, as another device of the user would. */
    private String member(String name) {
        // Bumps seq first and then uses the even 2*seq, so each call makes a new id card number.
        seq++;
        Patient p = new Patient();
        p.setIdCardNo(Ids.idCard("20100101", 2 * seq));
        p.setName(name);
        p.setCellPhone("13912340000");
        p.setGender(Gender.female);
        api(SelbeTorPatient.class).registerPatient(auth, p);
        api(SelbeTorRegisteredUser.class).bindPatient(auth, me, p.getIdCardNo());
        return p.getIdCardNo();
    }

    /**
     * Returns the id card numbers of the user's patients as the server lists them, including the
     * user's own.
     */
    private List<String> family() {
        List<String> ids = new ArrayList<>();
        for (Patient p : api(SelbeTorRegisteredUser.class).getRegisteredUser(auth, me).getPatients()) {
            ids.add(p.getIdCardNo());
        }
        return ids;
    }

    private static List<String> memberIds(HHAccount account) {
        List<String> ids = new ArrayList<>();
        for (HHFamilyMember m : account.getMembers()) {
            ids.add(m.getIdCardNo());
        }
        return ids;
    }

    /** The home screen's family entry. */
    private static FamliyGroupActivity family(Activity main) {
        main.findViewById(R.id.fraghome_famliy_group).performClick();
        return (FamliyGroupActivity) Screens.follow(main);
    }

    private static Activity openAdd(Activity group) {
        group.findViewById(R.id.famgroup_add).performClick();
        // Fails at once if the add button opened any other screen.
        Activity plus = Screens.follow(group);
        assertEquals(FamliyPlusActivity.class, plus.getClass());
        return plus;
    }

    private static Activity openRow(Activity group, int position) {
        ListView list = group.findViewById(R.id.famgroup_listview);
        // Clicks the row view that the adapter builds for the position, passing the position as
        // the row id too.
        list.performItemClick(row(group, position), position, position);
        Activity detail = Screens.follow(group);
        assertEquals(FamliyDetailActivity.class, detail.getClass());
        return detail;
    }

    /** Hands the detail screen's result back to the list, as the system does when it closes. */
    private static void back(Activity group, Activity detail) {
        // The detail screen's own starting intent tells Robolectric which request the result
        // answers.
        shadowOf(group).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
    }

    private static View row(Activity group, int position) {
        ListView list = group.findViewById(R.id.famgroup_listview);
        // Builds a fresh row view from the adapter instead of reading the list's children, so no
        // layout pass is needed.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Returns the name text of each adapter row in order. For members, that text is the nickname
     * where one is set.
     */
    private static List<String> rows(Activity group) {
        ListAdapter adapter = ((ListView) group.findViewById(R.id.famgroup_listview)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((TextView) row(group, i).findViewById(R.id.famgroup_item_name)).getText().toString());
        }
        return names;
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String message(AlertDialog dialog) {
        // Returns an empty string when no dialog has been shown, so the waits can call contains
        // and equals on the result.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Waits for the notice with the given text and presses its button. */
    private static void confirm(String notice) {
        Screens.waitUntil(notice, () -> message(ShadowAlertDialog.getLatestAlertDialog()).equals(notice), 10000);
        press();
    }

    /**
     * Changes an avatar as a person does: album or camera, then the crop; the test plays the other
     * apps and writes a side x side picture where each is told to.
     */
    private static void avatar(Activity screen, int button, boolean camera, int side) {
        screen.findViewById(button).performClick();
        // Item 0 of the picker dialog is the album and item 1 is the camera, as the intent actions
        // checked below show.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(camera ? 1 : 0);
        IntentForResult source = shadowOf(screen).getNextStartedActivityForResult();
        Intent data = null;
        if (camera) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, source.intent.getAction());
            // The camera result carries no data. The picture goes to photo.jpg in external
            // storage, where the app is expected to read it.
            picture(new File(Environment.getExternalStorageDirectory(), "photo.jpg"), side);
        } else {
            assertEquals(Intent.ACTION_PICK, source.intent.getAction());
            File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/album.png");
            picture(picked, side);
            // The album result points at the picked file through its file URI.
            data = new Intent().setData(Uri.fromFile(picked));
        }
        shadowOf(screen).receiveResult(source.intent, Activity.RESULT_OK, data);
        IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop writes a picture of half the side to the file named in its output extra, so a
        // side of 40 gives 20 by 20.
        picture(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), side / 2);
        // Counting toasts before the crop result lets the wait notice a new toast even when its
        // text repeats an earlier one.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        Screens.waitUntil("the upload", () -> ShadowToast.shownToastCount() > toasts, 10000);
        assertEquals("头像上传成功", ShadowToast.getTextOfLatestToast());
    }

    private static void picture(File file, int side) {
        try {
            file.getParentFile().mkdirs();
            BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < side; x++) {
                for (int y = 0; y < side; y++) {
                    // Each column adds x to the blue byte, giving at most 0xc0 plus 59 for 60
                    // pixels. Pictures of different sizes therefore differ in content as well as
                    // size.
                    image.setRGB(x, y, 0x3080c0 + x);
                }
            }
            // The file's extension picks the format, PNG or JPEG.
            ImageIO.write(image, file.getName().endsWith(".png") ? "png" : "jpg", file);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The view shows the photo's bytes drawn square by the circle crop, not the default head. */
    private static void assertShows(ImageView view, byte[] photo) {
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The circle crop makes the shown bitmap square.
        assertEquals(shown.getWidth(), shown.getHeight());
        // Robolectric describes a bitmap decoded from bytes by their count, so matching the
        // photo's length ties the shown image to the uploaded bytes.
        assertTrue(shadowOf(shown).getDescription().contains("Bitmap for " + photo.length + " bytes"));
    }
}
