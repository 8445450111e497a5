package ru.zalveto.shashki;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test
    public void logsInAtServerAndShowsWhatWentWrong() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"ok\":false,\"error\":\"Неверный PIN\"}"));
        server.enqueue(new MockResponse().setBody("{\"ok\":true,\"token\":\"t1\"}"));
        String serverUrl = "http://127.0.0.1:" + server.getPort();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText etServerUrl = activity.findViewById(R.id.etServerUrl);
        EditText etPin = activity.findViewById(R.id.etPin);
        TextView tvError = activity.findViewById(R.id.tvError);
        View btnLogin = activity.findViewById(R.id.btnLogin);

        assertEquals(View.GONE, etServerUrl.getVisibility());
        activity.findViewById(R.id.tvToggleServer).performClick();
        assertEquals(View.VISIBLE, etServerUrl.getVisibility());
        activity.findViewById(R.id.btnPresetPapa).performClick();
        btnLogin.performClick();
        assertEquals("Введите имя и PIN", tvError.getText().toString());

        etPin.setText("1234");
        etServerUrl.setText("http://127.0.0.1:1");
        btnLogin.performClick();
        Wait.until(() -> tvError.getText().toString().equals("Нет связи с сервером"));
        assertEquals(0, server.getRequestCount());

        etServerUrl.setText(serverUrl);
        btnLogin.performClick();
        Wait.until(() -> tvError.getText().toString().equals("Неверный PIN"));
        btnLogin.performClick();
        Wait.until(activity::isFinishing);

        server.takeRequest();
        RecordedRequest request = server.takeRequest();
        assertEquals("POST /api/mobile/login HTTP/1.1", request.getRequestLine());
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("Папа", body.getString("username"));
        assertEquals("1234", body.getString("pin"));
        SharedPreferences prefs = activity.getSharedPreferences("shashki_prefs", 0);
        assertEquals("t1", prefs.getString("token", null));
        assertEquals("Папа", prefs.getString("username", null));
        assertEquals(serverUrl, prefs.getString("server_url", null));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        server.shutdown();
    }
}
