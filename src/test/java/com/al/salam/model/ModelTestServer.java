package com.al.salam.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.al.salam.connection.MobileWebApi;
import com.al.salam.map.MyLocationHelper;
import com.al.salam.stub.server.StubServer;
import com.al.salam.utils.SalamReference;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The stand-in server started in-process on a free port, accounts made through the models, and a Handler
 * that keeps the Messages the models send, waited for by idling the main looper. Shared by the job tests.
 */
public class ModelTestServer {
    public static final String PASSWORD = "secret1";

    public final StubServer server;
    public final Context context;
    private final String setting = System.getProperty("salam.server");

    public ModelTestServer() throws IOException {
        server = StubServer.start(0);
        System.setProperty("salam.server", server.url());
        context = RuntimeEnvironment.getApplication();
        // SalamReference keeps the first context it is given: give it this test's application
        ReflectionHelpers.setStaticField(SalamReference.class, "instance", null);
        ReflectionHelpers.setStaticField(MyLocationHelper.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MobileWebApi.class, "sRequestQueue", null);
    }

    /** The location fix that the device reports from now on. */
    public void setLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Runs the main looper, its clock keeping pace with real time, until the condition holds (at most 10 s). */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10 * 1000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end)
                    fail("condition not met within 10 s");
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void stop() {
        server.stop();
        if (setting == null)
            System.clearProperty("salam.server");
        else
            System.setProperty("salam.server", setting);
    }

    public SalamReference reference() {
        return SalamReference.getInstance(context);
    }

    /** Sends a code, registers with it and signs in as this phone; returns the login key. */
    public String register(String phone) {
        Answers answers = new Answers();
        RegisterModel.retrieveIdentifyCode(context, answers, params("phone", phone));
        assertEquals(MobileWebApi.SUCCESS, answers.await().arg1);
        RegisterModel.register(context, answers, params("phone", phone, "verify_code", server.lastCode(phone),
                "password", PASSWORD, "passwordRepeat", PASSWORD, "agreeTerms", "1",
                "coordinate_x", "39.9", "coordinate_y", "116.4"));
        assertEquals(MobileWebApi.SUCCESS, answers.await().arg1);
        reference().restorePhone(phone);
        return reference().getLoginKey();
    }

    /** Registers this phone and stores what LoginActivity stores after a login: phone, login key, uid, avatar. */
    public void signIn(String phone) {
        register(phone);
        Answers answers = new Answers();
        LoginModel.login(context, answers, params("phone", phone, "password", PASSWORD));
        LoginModel.LoginInfo info = (LoginModel.LoginInfo) answers.await().obj;
        reference().restoreLoginKey(info.loginKey);
        reference().restoreUid(info.uid);
        reference().restoreAvatar(info.avatar);
    }

    /** Acts as this user from now on. */
    public void use(String phone, String loginKey) {
        reference().restorePhone(phone);
        reference().restoreLoginKey(loginKey);
    }

    public static Map<String, String> params(String... kv) {
        Map<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2)
            params.put(kv[i], kv[i + 1]);
        return params;
    }

    /** A main-thread Handler keeping a copy of each Message it gets. */
    public static class Answers extends Handler {
        private final List<Message> messages = new ArrayList<Message>();
        private int taken;

        public Answers() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            messages.add(Message.obtain(msg));
        }

        /** The next Message, running the main looper while Volley works (at most 10 s). */
        public Message await() {
            waitFor(() -> messages.size() != taken);
            return messages.get(taken++);
        }
    }
}
