/*
 * Drives LoginModel and ProfileModel against a ModelTestServer created fresh for each test and
 * stopped after it. Each model call answers with a Message whose arg1 is MobileWebApi.SUCCESS or
 * ERROR. Answers.await returns that next answer, so one Answers object serves a series of calls in
 * order.
 */
package com.al.salam.model;

import static com.al.salam.model.ModelTestServer.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Message;

import com.al.salam.connection.MobileWebApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountModelTest {
    private static final String PHONE = "13800000001";
    private ModelTestServer t;

    @Before
    public void setUp() throws Exception {
        t = new ModelTestServer();
    }

    @After
    public void tearDown() {
        t.stop();
    }

    @Test
    public void sendCodeRegisterLoginLogout() {
        // register returns the login key the server gave the new account.
        String key = t.register(PHONE);
        assertFalse(key.isEmpty());

        ModelTestServer.Answers answers = new ModelTestServer.Answers();
        LoginModel.login(t.context, answers, params("phone", PHONE, "password", ModelTestServer.PASSWORD));
        Message msg = answers.await();
        assertEquals(MobileWebApi.SUCCESS, msg.arg1);
        LoginModel.LoginInfo info = (LoginModel.LoginInfo) msg.obj;
        // Logging in with the registered password yields the same key that registration returned.
        assertEquals(key, info.loginKey);
        assertFalse(info.uid.isEmpty());

        LoginModel.logout(t.context, answers);
        assertEquals(MobileWebApi.SUCCESS, answers.await().arg1);
        // the key is gone with the logout
        LoginModel.logout(t.context, answers);
        assertEquals(MobileWebApi.ERROR, answers.await().arg1);
    }

    @Test
    public void wrongPasswordOrLoginKeyIsRefused() {
        String key = t.register(PHONE);
        ModelTestServer.Answers answers = new ModelTestServer.Answers();
        LoginModel.login(t.context, answers, params("phone", PHONE, "password", "wrong"));
        assertEquals(MobileWebApi.ERROR, answers.await().arg1);

        // With a key that differs from the registered one, the profile request is refused. With
        // the registered key, it succeeds.
        t.use(PHONE, "wrong" + key);
        ProfileModel.getMyProfile(t.context, answers);
        assertEquals(MobileWebApi.ERROR, answers.await().arg1);
        t.use(PHONE, key);
        ProfileModel.getMyProfile(t.context, answers);
        assertEquals(MobileWebApi.SUCCESS, answers.await().arg1);
    }
}
