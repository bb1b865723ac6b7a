/*
 * Calls the static validators and converters directly, with no screens or server. It covers ID
 * card checks, the birth date and gender read from an ID, the phone, name and login-type rules,
 * and the JSON that ECGDataUtil keeps a diagnosis in.
 */
package com.selbetor.model.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selbetor.testsupport.Ids;

import org.junit.Test;

import java.util.Map;

/** The rules that login, registration and the family screens rest on, and the stored diagnosis format. */
public class RulesTest {

    @Test
    public void idCardNumbers() {
        // The generated number has 18 characters, the last one being the check character. The
        // validator accepts it in either letter case.
        String id = Ids.idCard("19800101", 123);
        assertTrue(IDCardValidator.isValidateIDCard(id));
        assertTrue(IDCardValidator.isValidateIDCard(id.toLowerCase()));
        // Picks a character that differs from the real check character, so only the check can
        // fail.
        char wrongCheck = id.charAt(17) == '0' ? '1' : '0';
        assertFalse("check digit", IDCardValidator.isValidateIDCard(id.substring(0, 17) + wrongCheck));
        assertFalse("birth date", IDCardValidator.isValidateIDCard(Ids.idCard("19800230", 123)));
        assertFalse("region", IDCardValidator.isValidateIDCard("99" + id.substring(2)));
        assertFalse("length", IDCardValidator.isValidateIDCard(id.substring(0, 17)));
        assertTrue("old 15-digit number", IDCardValidator.isValidateIDCard("110101800101123"));
        assertFalse(IDCardValidator.isValidateIDCard(null));
    }

    @Test
    public void identityFromTheIdCard() {
        assertEquals("1980-01-01", StringUtil.getBirthDay(Ids.idCard("19800101", 123)));
        // Sequence 123 gives gender code 0 and sequence 124 gives 1.
        assertEquals(0, StringUtil.getIntGender(Ids.idCard("19800101", 123)));
        assertEquals(1, StringUtil.getIntGender(Ids.idCard("19800101", 124)));
    }

    @Test
    public void phonesNamesAndLoginIds() {
        assertTrue(RegexUtil.phone("13812345678"));
        assertFalse(RegexUtil.phone("12812345678"));
        assertFalse(RegexUtil.phone("1381234567"));
        assertFalse(RegexUtil.phone(null));
        // checkIdType tells login ids apart: 1 for a phone number, 2 for an ID card number.
        assertEquals(1, DataUtil.checkIdType("13812345678"));
        assertEquals(2, DataUtil.checkIdType(Ids.idCard("19800101", 123)));
        assertTrue(StringUtil.verifyName("张三"));
        assertTrue(StringUtil.verifyName("John Smith"));
        assertFalse(StringUtil.verifyName("张"));
        assertFalse(StringUtil.verifyName("张3"));
        // The default password is the last four digits of the phone, which the account tests rely
        // on when they log in.
        assertEquals("5678", StringUtil.getPhonePsd("13812345678"));
    }

    @Test
    public void diagnosisRoundTrip() {
        ECGDataUtil.ECGDataResultHelper helper = new ECGDataUtil.ECGDataResultHelper();
        helper.getResult().put("2", "窦性心动过缓");
        helper.getResult().put("6", "室性早搏");
        helper.getClassfy().put("2", "异常");
        helper.getClassfy().put("3", "危急");
        String encoded = ECGDataUtil.encodeResult(helper);

        Map<String, String> result = ECGDataUtil.decodeResult(encoded).getResult();
        assertEquals("室性早搏", result.get("6"));
        assertEquals(2, result.size());
        // With two classes stored, the one under key 3 is returned. The results are joined by a
        // full-width comma, here in the order 2 then 6.
        assertEquals("危急", ECGDataUtil.getClassByJson(encoded));
        assertEquals("窦性心动过缓，室性早搏", ECGDataUtil.getResuByJson(encoded));
        // A null or malformed input gives an empty value instead of throwing.
        assertEquals("", ECGDataUtil.getClassByJson(null));
        assertTrue(ECGDataUtil.decodeResult("not json").getResult().isEmpty());
    }
}
