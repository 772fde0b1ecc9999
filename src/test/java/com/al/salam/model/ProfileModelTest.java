/*
 * Edits the profile in three separate calls: the description and the gender through ProfileModel,
 * and the nickname through RegisterModel. It then reads the profile back with getMyProfile and
 * checks that every change is present and that a user with no avatar gets an empty avatar string.
 */
package com.al.salam.model;

import static com.al.salam.model.ModelTestServer.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Message;

import com.al.salam.connection.MobileWebApi;
import com.al.salam.ui.profile.PeopleProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileModelTest {
    private static final String ME = "13800000001";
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
    public void editAndReadBack() {
        t.register(ME);
        ModelTestServer.Answers answers = new ModelTestServer.Answers();
        // Each edit sends a single field, so the later assertions also show that an edit leaves
        // the fields it does not name unchanged.
        ProfileModel.editUserProfile(t.context, answers, params("brief", "你好，世界"));
        assertEquals(MobileWebApi.SUCCESS, answers.await().arg1);
        ProfileModel.editUserProfile(t.context, answers, params("gender", "female"));
        assertEquals(MobileWebApi.SUCCESS, answers.await().arg1);
        RegisterModel.updateNickName(t.context, answers, params("nick_name", "小明", "phone", ME));
        assertEquals(MobileWebApi.SUCCESS, answers.await().arg1);

        ProfileModel.getMyProfile(t.context, answers);
        Message msg = answers.await();
        assertEquals(MobileWebApi.SUCCESS, msg.arg1);
        PeopleProfile profile = (PeopleProfile) msg.obj;
        assertEquals("你好，世界", profile.description);
        assertEquals("小明", profile.nickName);
        // The gender sent as "female" is reported through the boolean isMale.
        assertFalse(profile.isMale);
        assertEquals(ME, profile.userName);
        // no avatar set: no avatar address
        assertEquals("", profile.avatar);
    }
}
