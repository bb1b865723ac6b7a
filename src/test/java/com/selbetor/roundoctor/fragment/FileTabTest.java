/*
 * Robolectric tests for the files tab, run against the test server from ServerTest, with a new
 * user registered before each test. Each test first puts ECG records on the server through upload
 * or on the device through saveLocal. It then opens the tab through openFileTab or openEcgTab,
 * taps rows with open, builds the screen a tap starts with start, and reads what is shown with
 * rows, rowText, text and wavePoints. The fields phone, idCard, main and list belong to the
 * current test: newUser sets the first two, and openFileTab sets the other two. Most steps end in
 * waitDialogGone, because the loading dialog is the only sign that network work has finished.
 */
package com.selbetor.roundoctor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetor.model.domain.enumutil.Gender;
import com.selbetor.model.domain.model.AuthToken;
import com.selbetor.model.domain.model.ECGData;
import com.selbetor.model.domain.model.ECGDataPassHelper;
import com.selbetor.model.domain.model.Patient;
import com.selbetor.model.interfaces.inter_other.SelbeTorECGData;
import com.selbetor.model.interfaces.inter_register.SelbeTorPatient;
import com.selbetor.model.interfaces.inter_register.SelbeTorRegisteredUser;
import com.selbetor.model.interfaces.inter_third.SelbetorHHAccount;
import com.selbetor.model.util.DateUtils;
import com.selbetor.model.util.FileUtil;
import com.selbetor.model.util.NetWorkService;
import com.selbetor.model.util.ZipUtil;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.activity.ECGFileDetailActivity;
import com.selbetor.roundoctor.activity.MediCaseActivity;
import com.selbetor.roundoctor.adapter.ECGFileAdapter;
import com.selbetor.roundoctor.dao.ECGDao;
import com.selbetor.roundoctor.utils.CommUtils;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.roundoctor.view.LoadingDialog;
import com.selbetor.testsupport.Ids;
import com.selbetor.testsupport.Screens;
import com.selbetor.testsupport.ServerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The files tab: ECG records by patient and month, record detail and upload, doctors' medical records. */
@RunWith(RobolectricTestRunner.class)
public class FileTabTest extends ServerTest {
    /**
     * Auto-diagnosis JSON shared by uploaded and local records, with one entry keyed "1" in each
     * of its two maps.
     */
    private static final String NORMAL = "{\"result\":{\"1\":\"窦性心律\"},\"classfy\":{\"1\":\"正常心电图\"}}";
    /**
     * Raised once per test in newUser, and it feeds that test's phone number, id card sequence and
     * user name.
     */
    private static int users;

    private String phone;
    private String idCard;
    private Activity main;
    private ListView list;

    @Before
    public void newUser() {
        users++;
        // With users = 1 this gives 5001, so the phone is "13712345001": eleven digits, whose last
        // four (substring(7)) serve as the password in logIn and token.
        phone = "1371234" + String.format("%04d", 5000 + users);
        // The sequence steps by two per test, from 102 when users is 1, so the id cards of
        // different tests don't collide.
        idCard = Ids.idCard("19700101", 100 + 2 * users);
        register(phone, idCard, "赵" + users);
        // the click guard's last time may be from another test's clock
        while (!CommUtils.isNotFastClick()) {
            Screens.idle(1000);
        }
    }

    @Test
    public void recordsOfTheChosenPatientAndMonth() {
        // An odd sequence, 201 + 2 * users, which never equals a user's even one.
        String child = Ids.idCard("20100101", 201 + 2 * users);
        AuthToken token = token();
        Patient p = new Patient();
        p.setIdCardNo(child);
        p.setName("小明");
        p.setGender(Gender.male);
        NetWorkService.createApi(SelbeTorPatient.class, url()).registerPatient(bear(token), p);
        // Binding the child to the user's card is what puts the child into the patient picker next
        // to the user.
        NetWorkService.createApi(SelbeTorRegisteredUser.class, url()).bindPatient(bear(token), idCard, child);
        // 09:30 on 10 March and on 12 May of this year.
        long march = at(3, 10), may = at(5, 12);
        upload(idCard, march, 71, 5000, 5000);
        upload(idCard, may, 72, 5000, 5000);
        // The child's record is one second after the user's May record, so the two differ only in
        // patient.
        upload(child, may + 1000, 81, 5000, 5000);
        saveLocal(idCard, at(5, 20), 73);
        // The June local record must never appear, because only March and May are chosen below.
        saveLocal(idCard, at(6, 2), 74);

        openEcgTab();
        choosePatient(idCard);
        chooseMonth(3);
        assertEquals(Collections.singletonList("71 " + shown(march)), rows());
        chooseMonth(5);
        // In May the local record comes first, with its label instead of a time, followed by the
        // server record; the local record from 20 May is shown, and the one from 2 June is not.
        assertEquals(Arrays.asList("73 未上传", "72 " + shown(may)), rows());
        choosePatient(child);
        // No month is chosen again, so May still applies after the patient switch, and only the
        // child's record is listed.
        assertEquals(Collections.singletonList("81 " + shown(may + 1000)), rows());
    }

    @Test
    public void quickYearTapsShowTheYearLastChosen() throws InterruptedException {
        long time = now();
        Calendar yearAgo = Calendar.getInstance();
        yearAgo.setTimeInMillis(time);
        yearAgo.add(Calendar.YEAR, -1);
        // The record from a year back is the only thing the tab could show if the first, backward
        // tap won.
        upload(idCard, yearAgo.getTimeInMillis(), 61, 5000, 5000);
        upload(idCard, time, 62, 5000, 5000);
        saveLocal(idCard, time, 63);
        openEcgTab();
        List<String> thisYear = Arrays.asList("63 未上传", "62 " + shown(time));
        assertEquals(thisYear, rows());

        // a year back and at once forward again: both answers come in before either is handled
        main.findViewById(R.id.fragfile_priner).performClick();
        main.findViewById(R.id.fragfile_next).performClick();
        // A real sleep, rather than Screens.idle, gives the requests wall-clock time without
        // running the screen.
        Thread.sleep(3000);
        waitDialogGone();
        assertEquals(thisYear, rows());
    }

    @Test
    public void aListGivenAgainIsKept() {
        ECGFileAdapter adapter = new ECGFileAdapter(RuntimeEnvironment.getApplication());
        List<ECGDataPassHelper> records = new ArrayList<>(Collections.singletonList(new ECGDataPassHelper()));
        adapter.setList(records);
        // Passing the same list a second time must neither double the rows nor empty the caller's
        // list.
        adapter.setList(records);
        assertEquals(1, adapter.getCount());
        assertEquals(1, records.size());
    }

    @Test
    public void serverRecordIsFetchedAndDrawn() {
        // Limb leads get 5000 samples and chest leads V1–V3 get 2500.
        upload(idCard, now(), 66, 5000, 2500);
        openEcgTab();
        Activity detail = start(ECGFileDetailActivity.class, open(0));
        waitDialogGone();
        List<String> texts = Screens.texts(detail);
        // "66bpm" comes from the heart rate and "160 ms" from setPr(160) in upload.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("66bpm", "大致正常心电图", "160 ms", "I", "II", "III")));
        // 10 s of 500 Hz samples, drawn at 125 points a second on a screen up to 800 px wide
        assertEquals(1250, wavePoints(detail));

        detail.findViewById(R.id.ecgfiledetail_leadlyt3).performClick();
        assertEquals("V1", text(detail, R.id.ecgfiledetail_name1));
        // The third lead group starts at V1, whose leads hold 2500 samples: 5 s at 500 Hz times
        // 125 points a second gives 625.
        assertEquals(625, wavePoints(detail));
        // The gain button changes the label beside it, read back through text.
        detail.findViewById(R.id.ecgfiledetail_wg20).performClick();
        assertEquals("20mm/mv", text(detail, R.id.ecgfiledetail_wg));
    }

    @Test
    public void localRecordIsUploadedAndLeavesTheLocalList() {
        long time = now();
        saveLocal(idCard, time, 75);
        openEcgTab();
        assertEquals(Collections.singletonList("75 未上传"), rows());
        Intent opened = open(0);
        Activity detail = start(ECGFileDetailActivity.class, opened);
        waitDialogGone();
        assertEquals("75bpm", text(detail, R.id.ecgfiledetail_hr));
        assertEquals(1250, wavePoints(detail));

        View upload = detail.findViewById(R.id.ecgdetail_upload);
        upload.performClick();
        // The upload counts as done once its button leaves the visible state, with a limit of 20
        // s.
        Screens.waitUntil("the upload", () -> upload.getVisibility() != View.VISIBLE, 20000);
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        // After the upload, the local table holds nothing more for this patient.
        assertTrue(ECGDao.getECGIntance(idCard).getECGDataHelperByPatId(idCard).isEmpty());

        detail.onBackPressed();
        // Robolectric does not pass results between separately built activities, so the detail
        // screen's result is handed to the main screen by hand, which makes the tab reload.
        shadowOf(main).receiveResult(opened, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        waitDialogGone();
        // The same record now shows its time, since it comes from the server.
        assertEquals(Collections.singletonList("75 " + shown(time)), rows());
    }

    @Test
    public void doctorsRecordOpensWithItsMedications() {
        // A doctor and a department are given, so the doctor line is shown.
        showRecordWrittenBy("王医生", "心内科");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("视频医生的病历记录", rowText(0, R.id.ecgfile_item_hhname));
        Activity medicase = start(MediCaseActivity.class, open(0));
        ListView pills = (ListView) medicase.findViewById(R.id.medicase_pillist);
        assertEquals(1, pills.getAdapter().getCount());
        TextView pill = (TextView) pills.getAdapter().getView(0, null, pills).findViewById(R.id.months_item_name);
        // Name and dose are joined by two spaces.
        assertEquals("阿司匹林肠溶片  每日一次，每次100mg", pill.getText().toString());
        List<String> texts = Screens.texts(medicase);
        // The department comes before the doctor, with two spaces between them.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("心内科  王医生", "窦性心律不齐")));
    }

    @Test
    public void recordWithoutDoctorStillShowsItsMedications() {
        // With a blank doctor and department the doctor layout is hidden, while the medication
        // list is still filled.
        showRecordWrittenBy("", "");
        Activity medicase = start(MediCaseActivity.class, open(0));
        ListView pills = (ListView) medicase.findViewById(R.id.medicase_pillist);
        assertEquals(1, pills.getAdapter().getCount());
        assertEquals(View.GONE, medicase.findViewById(R.id.medicase_doctorlyt).getVisibility());
    }

    @Test
    public void detailScreenWithoutServerOrNetwork() throws Exception {
        // The local record is listed first (row 0), and the server record from a second earlier
        // follows it (row 1).
        saveLocal(idCard, now(), 76);
        upload(idCard, now() - 1000, 67, 5000, 5000);
        openEcgTab();
        assertEquals(2, list.getAdapter().getCount());

        // the server cannot be reached while a record is fetched: the wait ends with a notice
        String serverUrl = PreferUtils.getIntance().getServerUrl();
        // Port 0 gets a free port from the system, and closing the socket at the end of the try
        // leaves a URL where nothing listens.
        try (ServerSocket closed = new ServerSocket(0)) {
            PreferUtils.getIntance().setServerUrl("http://127.0.0.1:" + closed.getLocalPort() + "/roundoctor");
        }
        Activity detail = start(ECGFileDetailActivity.class, open(1));
        waitDialogGone();
        assertEquals("网络连接超时", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The real URL is put back before the second screen is opened.
        PreferUtils.getIntance().setServerUrl(serverUrl);

        // no network when a local record is to be uploaded: the screen closes and nothing is sent
        detail = start(ECGFileDetailActivity.class, open(0));
        waitDialogGone();
        // The network goes only after the screen has loaded, so only the upload tap sees that it
        // is missing.
        shadowOf((ConnectivityManager) detail.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        detail.findViewById(R.id.ecgdetail_upload).performClick();
        assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
        assertTrue(detail.isFinishing());
        assertFalse("no upload is under way", loading());
    }

    @Test
    public void localRecordWhoseFileIsGone() {
        long time = now();
        saveLocal(idCard, time, 77);
        // delete returning true proves that the record's XML file was at this path, named after
        // its time to the second.
        assertTrue(new File(Environment.getExternalStorageDirectory() + "/ECGDATA/XML/" + DateUtils.sdf_yyyyMMddHHmmss.format(time) + ".xml").delete());
        openEcgTab();
        start(ECGFileDetailActivity.class, open(0));
        waitDialogGone();
        assertEquals("没有获取到心电数据", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    // ------------------------------------------------------------------ helpers

    /** A video doctor's record with one medication, shown in the case tab of a user with a card. */
    private void showRecordWrittenBy(String doctor, String department) {
        // The issued card is applied to the user's token, which gives the user a case tab with the
        // doctor's record.
        long card = server.issueCard(idCard, 1);
        NetWorkService.createApi(SelbetorHHAccount.class, url()).applyHHCardWithID(bear(token()), card);
        server.writeMedicalRecord(idCard, doctor, department, "窦性心律不齐", "阿司匹林肠溶片", "每日一次，每次100mg");
        openFileTab();
        waitDialogGone();
    }

    private void openFileTab() {
        // The password is the last four digits of the phone.
        main = logIn(phone, phone.substring(7));
        main.findViewById(R.id.main_file_btn).performClick();
        // Lets the tab switch run before the list is looked up.
        Screens.idle(100);
        list = (ListView) main.findViewById(R.id.fragfile_listview);
    }

    private void openEcgTab() {
        openFileTab();
        main.findViewById(R.id.fragfile_ecglyt).performClick();
        waitDialogGone();
    }

    private void choosePatient(String patientIdCard) {
        main.findViewById(R.id.fragfile_title_layout).performClick();
        // The picker is a popup window, so its list comes from the latest popup rather than from
        // the main screen.
        ListView patients = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pop_lv);
        for (int i = 0; i < patients.getAdapter().getCount(); i++) {
            // Clicks every row whose card matches; if none does, nothing is clicked and the list
            // keeps its patient.
            if (patientIdCard.equals(((Patient) patients.getAdapter().getItem(i)).getIdCardNo())) {
                patients.performItemClick(null, i, i);
            }
        }
        waitDialogGone();
    }

    private void chooseMonth(int month) {
        Screens.idle(1000);
        AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.fragfile_gridview);
        // Months are counted from 1 and grid positions from 0, so March is position 2.
        grid.performItemClick(null, month - 1, month - 1);
        waitDialogGone();
    }

    /** Taps a row; returns the intent of the screen it starts. */
    private Intent open(int row) {
        Screens.idle(1000);
        list.performItemClick(null, row, row);
        // Null if the tap started nothing, in which case start fails.
        return shadowOf(main).getNextStartedActivity();
    }

    private static Activity start(Class<? extends Activity> screen, Intent intent) {
        // Checks that the intent names the expected screen, then setup takes the activity through
        // create, start and resume.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void waitDialogGone() {
        Screens.waitUntil("the loading dialog to close", () -> !loading(), 20000);
    }

    private static boolean loading() {
        // True while any LoadingDialog among the dialogs shown so far is still showing.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LoadingDialog && d.isShowing());
    }

    /** Each row as "heart rate time". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // For example "71 " followed by the time as shown, or "73 " followed by the
            // local-record label.
            rows.add(rowText(i, R.id.ecgfile_item_ecgheart) + " " + rowText(i, R.id.ecgfile_item_time));
        }
        return rows;
    }

    private String rowText(int row, int id) {
        // A null convertView makes the adapter build a fresh row each time.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Points of the longest lead shown: the wave view is one pixel per point when its width is left open. */
    private static int wavePoints(Activity detail) {
        View wave = detail.findViewById(R.id.ecgfiledetail_wave);
        // Measuring with both specs unspecified lets the view take the width it asks for.
        wave.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return wave.getMeasuredWidth();
    }

    private AuthToken token() {
        return authorize(phone, phone.substring(7));
    }

    private static String bear(AuthToken token) {
        // The NetWorkService.bear prefix followed by the access token.
        return NetWorkService.bear + token.getAccess_token();
    }

    private static long now() {
        // Drops the milliseconds, for example 1234567 becomes 1234000, so times stay equal through
        // the second-level formats used here.
        return System.currentTimeMillis() / 1000 * 1000;
    }

    /** 09:30 on the given day of a month of this year. */
    private static long at(int month, int day) {
        Calendar c = Calendar.getInstance();
        // set leaves the milliseconds as they were, hence the truncation below.
        c.set(c.get(Calendar.YEAR), month - 1, day, 9, 30, 0);
        return c.getTimeInMillis() / 1000 * 1000;
    }

    private static String shown(long time) {
        return DateUtils.sdf_MM_dd_HH_mm_ss.format(time);
    }

    /** Samples of a lead, a slow wave with a peak each second. */
    private static int[] samples(int n) {
        int[] s = new int[n];
        for (int i = 0; i < n; i++) {
            // A sine of amplitude 2000 and period of about 251 samples, plus a 10000 spike at
            // samples 250, 750 and so on: one spike every 500 samples, which is once a second at
            // 500 Hz.
            s[i] = (int) (2000 * Math.sin(i / 40.0)) + (i % 500 == 250 ? 10000 : 0);
        }
        return s;
    }

    /** A version-1 record sent as the report screen sends it: each lead gzip of big-endian ints. */
    private void upload(String patient, long time, int heartRate, int limbSamples, int chestSamples) {
        ECGData e = new ECGData();
        e.setPatientId(patient);
        e.setTime(new java.util.Date(time));
        e.setHeartRate(heartRate);
        e.setVersion(1);
        e.setScore(1);
        e.setPr(160);
        e.setAutoDiagnosisResult(NORMAL);
        // One limb array and one chest array are shared across the leads, and V4–V6 take the limb
        // array.
        byte[] limb = gz(samples(limbSamples)), chest = gz(samples(chestSamples));
        e.setvI(limb);
        e.setvII(limb);
        e.setvIII(limb);
        e.setaVr(limb);
        e.setaVl(limb);
        e.setaVf(limb);
        e.setV1(chest);
        e.setV2(chest);
        e.setV3(chest);
        e.setV4(limb);
        e.setV5(limb);
        e.setV6(limb);
        // The server's reply must be named "success", or the test fails while setting up its data.
        assertEquals("success", NetWorkService.createApi(SelbeTorECGData.class, url()).createECGData(bear(token()), e).getName());
    }

    private static byte[] gz(int[] samples) {
        // Four bytes per sample, in ByteBuffer's default big-endian order.
        ByteBuffer b = ByteBuffer.allocate(samples.length * 4);
        for (int s : samples) {
            b.putInt(s);
        }
        return ZipUtil.gZip(b.array());
    }

    /** A record measured offline: its XML file and its row in the local table. */
    private void saveLocal(String patient, long time, int heartRate) {
        Map<String, String> info = new HashMap<>(), param = new HashMap<>();
        // The patient section always names the user, even when the record belongs to another
        // patient.
        info.put("Name", "赵" + users);
        info.put("ID", idCard);
        info.put("ecg_checktime", String.valueOf(time));
        param.put("HeartRate", String.valueOf(heartRate));
        param.put("Auto_Result", NORMAL);
        Map<String, Map<String, String>> sections = new HashMap<>();
        sections.put("ECG_PATIENT_INFO", info);
        sections.put("ECG_ANALYSE_PARAM", param);
        StringBuffer lead = new StringBuffer();
        for (int s : samples(5000)) {
            // Comma-separated samples; the same buffer then serves all twelve leads.
            lead.append(lead.length() == 0 ? "" : ",").append(s);
        }
        Map<String, StringBuffer> leads = new HashMap<>();
        for (String name : new String[]{"I", "II", "III", "aVR", "aVL", "aVF", "V1", "V2", "V3", "V4", "V5", "V6"}) {
            leads.put(name, lead);
        }
        FileUtil.saveToXMLFile(sections, leads);

        ECGData e = new ECGData();
        e.setTime(new java.util.Date(time));
        e.setPatientId(patient);
        e.setRegisteredUserId(idCard);
        e.setHeartRate(heartRate);
        e.setVersion(1);
        e.setScore(1);
        e.setAutoDiagnosisResult(NORMAL);
        // The local table is opened by the user's card, the same one the upload test later reads
        // back.
        ECGDao.getECGIntance(idCard).saveData(e);
    }
}
