/*
 * Exercises the per-user DAOs directly under Robolectric, each one keyed by the user's id card
 * number. The tests store the registered user, their patients and the auth token through
 * RounDoctorApplication's setters, collapse repeated unuploaded ECG records, count unread and gift
 * messages, and store or clear video-account members. Before each test the id card number is
 * stored in PreferUtils, and after each test the application's database is closed, so no open
 * handle carries over.
 */
package com.selbetor.roundoctor.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.selbetor.model.domain.enumutil.BloodType;
import com.selbetor.model.domain.enumutil.Gender;
import com.selbetor.model.domain.enumutil.NotificationMesageStatus;
import com.selbetor.model.domain.model.AppNotificationMessage;
import com.selbetor.model.domain.model.AuthToken;
import com.selbetor.model.domain.model.ECGData;
import com.selbetor.model.domain.model.ECGDataPassHelper;
import com.selbetor.model.domain.model.HHAccount;
import com.selbetor.model.domain.model.HHFamilyMember;
import com.selbetor.model.domain.model.Patient;
import com.selbetor.model.domain.model.RegisteredUser;
import com.selbetor.roundoctor.RounDoctorApplication;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.testsupport.Ids;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The per-user database as the application fills it at login and the screens read it. */
@RunWith(RobolectricTestRunner.class)
public class DaoTest {
    /**
     * One id card number serves as the login preference, the DAO key and the user's own patient
     * id, so every DAO in a test opens the same user's data.
     */
    private final String userId = Ids.idCard("19800101", 123);

    /**
     * Stores the logged-in id card number before each test, as a login would.
     */
    @Before
    public void logIn() {
        PreferUtils.getIntance().setIdCardNo(userId);
    }

    @After
    public void logOut() {
        // Closing after each test means the next test opens the database again rather than keeping
        // the handle this test opened.
        RounDoctorApplication.getInstance().closeDB();
    }

    /**
     * Builds a minimal patient. Gender and blood type are set so that the read-back can check enum
     * values, as the AB check on the child does.
     */
    private static Patient patient(long id, String idCard, String name) {
        Patient patient = new Patient();
        patient.setId(id);
        patient.setIdCardNo(idCard);
        patient.setName(name);
        patient.setGender(Gender.female);
        patient.setBloodType(BloodType.AB);
        return patient;
    }

    @Test
    public void loginStoresUserAndPatients() {
        RegisteredUser user = new RegisteredUser();
        user.setIdCardNo(userId);
        user.setName("张三");
        user.setCellPhone("13812345678");
        String childId = Ids.idCard("20100505", 124);
        user.getPatients().add(patient(1, userId, "张三"));
        user.getPatients().add(patient(2, childId, "张小"));
        // Handing the user to the application is what fills the database: the user row, one row
        // per patient, and the selected patient that the later assertion reads.
        RounDoctorApplication.getInstance().setRegisterUser(user);

        assertEquals("13812345678", RegisterUserDao.getInstance(userId).getIdCardNo(userId).getCellPhone());
        assertEquals(2, PatientDao.getInstance(userId).getAllPatients().size());
        Patient child = PatientDao.getInstance(userId).getPatientByPatid(childId);
        assertEquals("张小", child.getName());
        assertEquals(BloodType.AB, child.getBloodType());
        // The selected patient id that login leaves in preferences must name one of the stored
        // patients.
        assertNotNull(PatientDao.getInstance(userId).getPatientByPatid(
                PreferUtils.getIntance().getSelectedPatid(userId)));

        // Deleting a member closes the shared database; the other DAOs keep working.
        PatientDao.getInstance(userId).deletePatient(childId);
        assertNull(PatientDao.getInstance(userId).getPatientByPatid(childId));
        // The token is stored through the application's setter and read back through OAuthTokenDao
        // under the same user key.
        AuthToken token = new AuthToken();
        token.setAccess_token("abc");
        RounDoctorApplication.getInstance().setToken(token);
        assertEquals("abc", OAuthTokenDao.getIntance(userId).getAuthToken().getAccess_token());
    }

    @Test
    public void unuploadedRecordsAreKeptPerPatient() {
        ECGData data = new ECGData();
        data.setPatientId(userId);
        data.setPatiName("张三");
        data.setTime(new Date(1700000000000L));
        ECGDao.getECGIntance(userId).saveData(data);
        // Saving the same record twice must still leave a single row for the patient, as the size
        // check below requires.
        ECGDao.getECGIntance(userId).saveData(data);

        List<ECGDataPassHelper> records = ECGDao.getECGIntance(userId).getECGDataHelperByPatId(userId);
        assertEquals(1, records.size());
        // A null server id marks a record that has not reached the server yet.
        assertNull("not uploaded", records.get(0).getId());
        // Records are deleted by their time in milliseconds, the same 1700000000000 that was
        // passed to setTime above.
        ECGDao.getECGIntance(userId).deleteECGData(1700000000000L);
        assertEquals(0, ECGDao.getECGIntance(userId).getECGDataHelperByPatId(userId).size());
    }

    @Test
    public void messagesUnreadAndGifts() {
        AppNotificationMessage gift = new AppNotificationMessage();
        gift.setMsgId("m1");
        // Only this message uses the DAO's gift subject, so the gift count below is 1 out of 2
        // unread messages.
        gift.setSubject(AppNotificationMessageDao.GIFT_SUBJECT);
        gift.setStatus(NotificationMesageStatus.UNREAD);
        gift.setTime(System.currentTimeMillis());
        AppNotificationMessage other = new AppNotificationMessage();
        other.setMsgId("m2");
        other.setSubject("medical_record");
        other.setStatus(NotificationMesageStatus.UNREAD);
        other.setTime(System.currentTimeMillis());
        AppNotificationMessageDao dao = AppNotificationMessageDao.getAppInstance(userId);
        dao.saveMessage(gift);
        dao.saveMessage(other);
        assertEquals(2, dao.getUnreadMsgCount());
        assertEquals(1, dao.getGiftMsgCount());

        // After this call only the other message is updated to read, yet the unread count reaches
        // 0. So updateGiftMsg must also take the gift off the unread count.
        dao.updateGiftMsg();
        assertEquals(0, dao.getGiftMsgCount());
        other.setStatus(NotificationMesageStatus.READ);
        dao.updateMessage(other);
        assertEquals(0, dao.getUnreadMsgCount());
        // Deleting by message id m1 leaves only m2 in the full list.
        dao.deleteMessage("m1");
        assertEquals(1, dao.getAllMessageList().size());
    }

    @Test
    public void videoAccountMembers() {
        HHFamilyMember member = new HHFamilyMember();
        member.setIdCardNo(userId);
        member.setHhId("1001");
        member.setHhUserToken("hh-token");
        HHAccount account = new HHAccount();
        account.setHhId("1001");
        account.setMembers(Collections.singletonList(member));
        // Storing the account writes its members, and the member is then looked up by id card
        // number to read its token.
        RounDoctorApplication.getInstance().setHhAccount(account);
        assertEquals("hh-token", HHFamliyMemberDao.getInstance(userId).getHHFamilyMemberById(userId).getHhUserToken());

        // Login with no video account stores null, which clears the members.
        RounDoctorApplication.getInstance().setHhAccount(null);
        assertNull(HHFamliyMemberDao.getInstance(userId).getHHFamilyMemberById(userId));
    }
}
