package com.selbetor.roundoctor.ecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.selbetor.model.domain.model.ECGData;
import com.selbetor.model.domain.model.ECGDataPassHelper;
import com.selbetor.model.domain.model.RegisteredUser;
import com.selbetor.model.interfaces.inter_other.SelbeTorECGData;
import com.selbetor.model.interfaces.inter_register.SelbeTorRegisteredUser;
import com.selbetor.model.util.DataUtil;
import com.selbetor.model.util.DateUtils;
import com.selbetor.model.util.FileUtil;
import com.selbetor.model.util.NetWorkService;
import com.selbetor.model.util.ZipUtil;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.activity.ECGTestActivity;
import com.selbetor.roundoctor.activity.PDFActivity;
import com.selbetor.roundoctor.dao.ECGDao;
import com.selbetor.roundoctor.utils.PDFUtils2Device;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.stub.device.EcgRecorderStandIn;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** A measurement from the home screen through the report: analysis, files, upload, third party, sharing. */
@RunWith(RobolectricTestRunner.class)
public class EcgMeasureTest extends ServerTest {

    @Before
    public void bluetoothOn() {
        BluetoothAdapter.getDefaultAdapter().enable();
        // The report screen's sound clip: the player host knows it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void powerOff() {
        EcgRecorderStandIn.uninstall();
    }

    @Test
    public void measuresAnalysesAndUploadsTheReport() throws Exception {
        String id = Ids.idCard("19700101", 21);
        Activity test = measure("13822220001", id, "WWK20240001");
        // The test screen starts the report with the XML file name in the filename extra.
        Intent opened = shadowOf(test).peekNextStartedActivity();
        String xml = opened.getStringExtra("filename");
        ECGData data = FileUtil.parse2Data(xml);
        // The heart rate must be within 2 of 72, so any value from 70 to 74 passes.
        assertEquals(72, data.getHeartRate(), 2);
        // Lead II is stored gzipped, and once unzipped it holds 5000 samples.
        assertEquals(5000, DataUtil.toIntArray(ZipUtil.unGZip(data.getvII())).length);
        // The PDF path is derived from the record time in yyyyMMddHHmmss form.
        byte[] pdf = Files.readAllBytes(new File(PDFUtils2Device.getPDFPath(DateUtils.sdf_yyyyMMddHHmmss.format(data.getTime()))).toPath());
        // A real PDF starts with the five bytes %PDF-, and the report is expected to be larger
        // than 10000 bytes.
        assertTrue(new String(pdf, 0, 5, "ISO-8859-1").equals("%PDF-") && pdf.length > 10000);

        Activity report = Screens.follow(test);
        List<String> shown = Screens.texts(report);
        assertTrue(shown.toString(), shown.contains(String.valueOf(data.getHeartRate())) && shown.contains("窦性心律")
                && shown.contains(DateUtils.sdf_yyyy_MM_dd_HH_mm_ss.format(data.getTime())));
        assertEquals(R.drawable.ecg_level1, shadowOf(((ImageView) report.findViewById(R.id.ecgreport_type_img)).getDrawable()).getCreatedFromResId());
        Screens.waitUntil("the upload", () -> "心电数据同步到和缓视频平台成功".equals(ShadowToast.getTextOfLatestToast()), 20000);
        List<ECGDataPassHelper> onServer = records(id, "0001");
        assertEquals(1, onServer.size());
        assertEquals(data.getHeartRate(), onServer.get(0).getHeartRate());
        // The report screen keeps the server's id for the uploaded record, as a string, in its
        // private serverECGId field.
        assertEquals(String.valueOf(onServer.get(0).getId()), ReflectionHelpers.getField(report, "serverECGId"));

        report.findViewById(R.id.ecgreport_2wx).performClick();
        // Sharing without the messaging app installed only shows a toast.
        assertEquals("您还未安装微信", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedUploadIsKeptOnThePhoneAndRetried() {
        String id = Ids.idCard("19700102", 21);
        Activity test = measure("13822220002", id, "WWK20240002");
        // Breaking the URL after measuring but before the report opens makes the report's own
        // upload fail.
        PreferUtils.getIntance().setServerUrl("http://127.0.0.1:1/roundoctor");
        Activity report = Screens.follow(test);
        EcgDeviceTest.awaitDialog("心电数据同步失败");
        // The failed record stays in the local ECG store, and nothing reaches the server.
        assertEquals(1, ECGDao.getECGIntance(id).getECGDataHelperByPatId(id).size());
        assertEquals(0, records(id, "0002").size());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        PreferUtils.getIntance().setServerUrl(url());
        View retry = report.findViewById(R.id.ecgreport_upload);
        // The retry button shows while a record is unuploaded and hides once the retry succeeds.
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        Screens.waitUntil("the upload", () -> "心电数据同步到和缓视频平台成功".equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertEquals(1, records(id, "0002").size());
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void thirdPartyAnalysisOpensItsReport() {
        String id = Ids.idCard("19700103", 21);
        Activity report = Screens.follow(measure("13822220003", id, "WWK20240003"));
        Screens.waitUntil("the upload", () -> "心电数据同步到和缓视频平台成功".equals(ShadowToast.getTextOfLatestToast()), 20000);
        // The server id is needed to check the analysis PDF's file name.
        long serverId = records(id, "0003").get(0).getId();

        report.findViewById(R.id.ecgreport_libang).performClick();
        Screens.waitUntil("the analysis report", () -> shadowOf(report).peekNextStartedActivity() != null, 30000);
        String pdf = shadowOf(report).peekNextStartedActivity().getStringExtra("pdfPath");
        // The third-party PDF is named with the prefix, then the server record id, then a further
        // underscore-separated part.
        assertTrue(pdf, new File(pdf).getName().startsWith("nalon_" + serverId + "_"));
        Activity viewer = Screens.follow(report);
        assertEquals(PDFActivity.class, viewer.getClass());
        Screens.idle(100);
        assertTrue(((PDFView) viewer.findViewById(R.id.pdfView)).getPageCount() >= 1);
    }

    @Test
    public void aPdfOpensAtItsFirstPage() throws Exception {
        // Builds a minimal two-page PDF by hand: a catalog, a page tree with Count 2, and two
        // A4-sized pages.
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >>", "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        // The xref table starts with object 0, the free entry. "0 5" says five entries follow: one
        // per object plus that free entry.
        StringBuilder xref = new StringBuilder("xref\n0 5\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            // Each entry records the byte offset where its object starts, taken before the object
            // is appended. The first offset is 9, the length of the %PDF-1.4 header line with its
            // newline, written as 0000000009. Every entry is 20 bytes, as the format requires.
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        // startxref must give the offset of the xref table itself, which is the length written so
        // far.
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 5 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        File file = File.createTempFile("two_pages", ".pdf");
        Files.write(file.toPath(), pdf.toString().getBytes(StandardCharsets.US_ASCII));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PDFActivity.class).putExtra("pdfPath", file.getPath());
        PDFView view = Robolectric.buildActivity(PDFActivity.class, intent).setup().get().findViewById(R.id.pdfView);
        Screens.idle(100);
        assertEquals(2, view.getPageCount());
        // Pages are counted from 0, so a current page of 0 means the viewer opened at the first
        // page.
        assertEquals(0, view.getCurrentPage());
    }

    @Test
    public void refusesAnotherOnesDeviceAndADisturbedSignal() {
        String id = Ids.idCard("19700104", 21);
        RegisteredUser user = register("13822220004", id, "赵六");
        String auth = NetWorkService.bear + authorize(id, "0004").getAccess_token();
        user.setDevice(NetWorkService.createApi(SelbeTorECGData.class, url()).getECGDevice(auth, "WWK20240004", null));
        NetWorkService.createApi(SelbeTorRegisteredUser.class, url()).updateRegisteredUser(auth, user, true, null);
        // Logged in on a new phone: the bound serial comes from the server, no Bluetooth address yet.
        Activity main = logIn("13822220004", "0004");
        // Turning the intro video off for this user keeps the intro screen out of the way, so the
        // ECG entry leads straight to the test screen.
        PreferUtils.getIntance().setPlayVideo(id, false);
        EcgRecorderStandIn.install("WWK20240001", "00:11:22:33:66:01");
        main.findViewById(R.id.fraghome_testecg).performClick();
        Screens.follow(main);
        // The recorder found answers with WWK20240001, not the serial bound on the server, so
        // measuring is refused.
        EcgDeviceTest.awaitDialog("该心电设备不是您绑定的设备");

        EcgRecorderStandIn.install("WWK20240004", "00:11:22:33:66:04");
        // This time the recorder is the right one, but the signal is disturbed. The report still
        // opens and shows the failed analysis, and a dialog reports the interference.
        EcgRecorderStandIn.setSignal(EcgRecorderStandIn.Signal.DISTURBED);
        main.findViewById(R.id.fraghome_testecg).performClick();
        Activity test = Screens.follow(main);
        Screens.waitUntil("the report", () -> shadowOf(test).peekNextStartedActivity() != null, 60000);
        Activity report = Screens.follow(test);
        assertTrue(Screens.texts(report).contains("分析失败"));
        EcgDeviceTest.awaitDialog("心电信号受到干扰");
    }

    /** Registers and logs in, binds the recorder from the home screen and measures; returns the test screen. */
    private Activity measure(String phone, String id, String serial) {
        register(phone, id, "王五");
        Activity main = logIn(phone, phone.substring(7));
        PreferUtils.getIntance().setPlayVideo(id, false);
        // The MAC ends with the serial's last two characters, so WWK20240001 gives
        // 00:11:22:33:55:01.
        EcgRecorderStandIn.install(serial, "00:11:22:33:55:" + serial.substring(9));
        main.findViewById(R.id.fraghome_testecg).performClick();
        Activity bind = Screens.follow(main);
        bind.findViewById(R.id.ecgbind_bindlyt).performClick();
        Screens.waitUntil("bound", () -> shadowOf(bind).peekNextStartedActivity() != null, 20000);
        Activity test = Screens.follow(bind);
        assertEquals(ECGTestActivity.class, test.getClass());
        TextView status = test.findViewById(R.id.ecg_test_status);
        // First waits for the status text that shows data arriving, then waits up to 60 s for the
        // recording to end and the report to start.
        Screens.waitUntil("the waves", () -> status.getText().toString().startsWith("正在测量"), 20000);
        Screens.waitUntil("the report", () -> shadowOf(test).peekNextStartedActivity() != null, 60000);
        return test;
    }

    private List<ECGDataPassHelper> records(String id, String password) {
        // Asks the server for this user's ECG records with a token obtained for the call. The
        // tests use only the count and the first entry.
        return NetWorkService.createApi(SelbeTorECGData.class, url()).getECGDataHelperByIdCard(
                NetWorkService.bear + authorize(id, password).getAccess_token(), id, -1, -1, 0, 20);
    }
}
