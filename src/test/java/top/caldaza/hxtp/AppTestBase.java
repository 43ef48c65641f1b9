package top.caldaza.hxtp;

import android.content.SharedPreferences;
import android.os.Looper;

import com.kr.http.HttpRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.ApiServer;
import top.caldaza.hxtp.sp.ComposeSearchSPManager;
import top.caldaza.hxtp.sp.UserSPManager;
import top.caldaza.hxtp.ui.main.MainActivity;
import top.caldaza.hxtp.util.UserUtil;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a freshly seeded backend stand-in in the same JVM, with the app's stored
 * preferences emptied. The backend keeps one port, set as api.url before the app's Constant loads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    public static final String USER = "13800000001";
    public static final String OTHER = "13900000002";
    public static final String NOT_AUTHED = "13700000003";

    protected static ApiServer server;
    private static int port;

    @BeforeClass
    public static void startBackend() {
        server = ApiServer.start(port, new File("stubs/server"));
        port = server.port();
        System.setProperty("api.url", url(""));
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    @Before
    public void freshState() throws Exception {
        server.stop();
        server = ApiServer.start(port, new File("stubs/server"));
        clear(UserSPManager.class, "spLogin");
        clear(ComposeSearchSPManager.class, null);
        Field tab = MainActivity.class.getDeclaredField("cur_tab"); // a new process starts on the home tab
        tab.setAccessible(true);
        tab.setInt(null, 0);
        Field asked = HttpRequest.class.getDeclaredField("LAST_ASKED"); // nor a record of recent requests
        asked.setAccessible(true);
        ((Map<?, ?>) asked.get(null)).clear();
    }

    /** Lets this test's requests, downloads and image loads finish, so no answer lands in the next test. */
    @After
    public void finishRequests() {
        settle();
    }

    /** Idles the main looper until no request, download or image load is under way. */
    public static void settle() {
        waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(frames -> Arrays.stream(frames)
                .anyMatch(f -> f.getClassName().startsWith("com.kr.") || f.getClassName().startsWith("top.caldaza.hxtp.util.")))
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    private static void clear(Class<?> owner, String field) throws Exception {
        for (Field f : owner.getDeclaredFields()) {
            if (f.getType() == SharedPreferences.class && (field == null || f.getName().equals(field))) {
                f.setAccessible(true);
                ((SharedPreferences) f.get(null)).edit().clear().commit();
            }
        }
    }

    public static String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    /** Idles the main looper until the condition holds (HTTP answers arrive from other threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Logs in through the backend as the app's login screen does and stores the user. */
    public static void login(String phone) throws Exception {
        call("GET", "/login/getVerificationCode?phone=" + phone, null);
        JSONObject answer = call("POST", "/login/phoneLogin", "phone=" + phone + "&code=" + server.lastCode(phone) + "&userSignStr=");
        UserUtil.saveLoginJSON(answer.getString("data"));
    }

    /** One request to the backend, as the logged-in user when there is one. */
    public static JSONObject call(String method, String path, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url(path)).openConnection();
        conn.setRequestMethod(method);
        if (UserUtil.isLogin()) conn.setRequestProperty("token", UserUtil.getToken());
        if (form != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            return new JSONObject(buf.toString("UTF-8"));
        }
    }
}
