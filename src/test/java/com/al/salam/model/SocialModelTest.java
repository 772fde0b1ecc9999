/*
 * Tests follow and friend requests between two registered users through FriendModel and CareModel
 * against the in-process StubServer. The first test follows, reads the fan list as the followed
 * user, befriends, lists local friends and then repeats the friend request twice: once through
 * beFriend and once as a raw MobileWebApi request, to see the server's own answer. The second test
 * checks that inviting an unregistered phone reports ERROR with that phone as the Message object.
 */
package com.al.salam.model;

import static com.al.salam.model.ModelTestServer.params;
import static org.junit.Assert.assertEquals;

import android.os.Message;

import com.al.salam.connection.MobileWebApi;
import com.al.salam.ui.profile.PeopleProfile;
import com.android.volley.Request;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SocialModelTest {
    private static final String ME = "13800000001";
    private static final String OTHER = "13800000002";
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
    @SuppressWarnings("unchecked")
    public void followFansAndBecomeFriendOnce() {
        String otherKey = t.register(OTHER);
        String myKey = t.register(ME);
        ModelTestServer.Answers answers = new ModelTestServer.Answers();
        // ME follows OTHER. The fan list has to be read as OTHER, hence the t.use switch below.
        FriendModel.followUser(t.context, answers, params("phone", OTHER));
        assertEquals(MobileWebApi.SUCCESS, answers.await().arg1);

        t.use(OTHER, otherKey);
        CareModel.getMyFans(t.context, answers);
        Message msg = answers.await();
        assertEquals(MobileWebApi.SUCCESS, msg.arg1);
        ArrayList<PeopleProfile> fans = (ArrayList<PeopleProfile>) msg.obj;
        assertEquals(1, fans.size());
        assertEquals(ME, fans.get(0).userName);

        t.use(ME, myKey);
        FriendModel.beFriend(t.context, answers, params("phone", OTHER));
        assertEquals(MobileWebApi.SUCCESS, answers.await().arg1);
        FriendModel.getLocalFriends(t.context, answers);
        // After beFriend succeeds, the local friend list holds exactly OTHER.
        ArrayList<ProfileModel.SimplePeopleProfile> friends = (ArrayList<ProfileModel.SimplePeopleProfile>) answers.await().obj;
        assertEquals(1, friends.size());
        assertEquals(OTHER, friends.get(0).userName);

        // a second time the server answers can_not_add_firend_twice, which beFriend takes as done
        FriendModel.beFriend(t.context, answers, params("phone", OTHER));
        assertEquals(MobileWebApi.SUCCESS, answers.await().arg1);
        // A separate Answers and a listener that forwards the raw JSON bypass FriendModel's
        // handling of the reply, so the server's actual refusal, success 0 with its error code,
        // can be asserted.
        final ModelTestServer.Answers raw = new ModelTestServer.Answers();
        // phone and login_key are appended by hand to BE_FRIEND_URL to name ME as the sender,
        // while the body names OTHER as the target.
        new MobileWebApi(false, 0, t.context, raw).requestJSONObject(Request.Method.POST,
                FriendModel.BE_FRIEND_URL + "phone=" + ME + "&login_key=" + myKey, params("phone", OTHER), null,
                new MobileWebApi.JSONObjectResponseListener(raw) {
                    @Override
                    public void onResponse(JSONObject json, long requestTime) {
                        MobileWebApi.sendSuccessMessage(raw, json);
                    }
                });
        JSONObject answer = (JSONObject) raw.await().obj;
        assertEquals(0, answer.optInt("success"));
        assertEquals("can_not_add_firend_twice", answer.optString("error_code"));
    }

    @Test
    public void inviteOfAnUnknownPhoneNamesThePhone() {
        t.register(ME);
        ModelTestServer.Answers answers = new ModelTestServer.Answers();
        FriendModel.inviteFriend(t.context, answers, params("phone", "13999999999"));
        Message msg = answers.await();
        // FriendModel sends the phone only when the server answers user_not_exsit
        assertEquals(MobileWebApi.ERROR, msg.arg1);
        assertEquals("13999999999", msg.obj);
    }
}
