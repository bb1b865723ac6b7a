package com.selbetor.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selbetor.model.domain.model.AuthToken;
import com.selbetor.model.domain.model.RegisteredUser;
import com.selbetor.model.interfaces.inter_register.SelbeTorRegisteredUser;
import com.selbetor.model.util.NetWorkService;
import com.selbetor.model.util.ParseRetrofitError;
import com.selbetor.testsupport.Ids;
import com.selbetor.testsupport.ServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit.RetrofitError;

/** The stand-in server through the app's own NetWorkService and interfaces. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest extends ServerTest {

    @Test
    public void registerAuthorizeAndReadTheUser() {
        String idCard = Ids.idCard("19800101", 123);
        register("13812345678", idCard, "张三");
        // Each successful login here passes the phone's last four digits as the password.
        AuthToken token = authorize("13812345678", "5678");
        RegisteredUser user = NetWorkService.createApi(SelbeTorRegisteredUser.class, url())
                .getRegisteredUser(NetWorkService.bear + token.getAccess_token(), idCard);
        assertEquals("张三", user.getName());
        assertEquals("13812345678", user.getCellPhone());
        assertTrue("the user is one of its own patients", user.getPatients().stream()
                .anyMatch(p -> idCard.equals(p.getIdCardNo())));
    }

    @Test
    public void loginErrorsAsTheLoginScreenReadsThem() {
        register("13812345679", Ids.idCard("19800102", 123), "张三");
        try {
            // An unknown phone gives invalid_client; a known phone with a wrong password gives
            // unauthorized_client.
            authorize("13900000000", "0000");
            fail();
        } catch (RetrofitError e) {
            assertEquals("invalid_client", ParseRetrofitError.parse(e).getValue());
        }
        try {
            authorize("13812345679", "0000");
            fail();
        } catch (RetrofitError e) {
            assertEquals("unauthorized_client", ParseRetrofitError.parse(e).getValue());
        }
    }

    @Test
    public void expiredTokenIsRefused() {
        String idCard = Ids.idCard("19800103", 123);
        register("13812345670", idCard, "张三");
        // The ID card number serves as the login name here, where other tests use the phone.
        AuthToken token = authorize(idCard, "5670");
        // After the server expires its tokens, the token issued earlier must fail with HTTP 401.
        server.expireTokens();
        try {
            NetWorkService.createApi(SelbeTorRegisteredUser.class, url())
                    .getRegisteredUser(NetWorkService.bear + token.getAccess_token(), idCard);
            fail();
        } catch (RetrofitError e) {
            assertEquals(401, e.getResponse().getStatus());
        }
    }
}
