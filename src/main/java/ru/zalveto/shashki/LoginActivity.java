package ru.zalveto.shashki;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONObject;

public class LoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        EditText etServerUrl = findViewById(R.id.etServerUrl);
        EditText etUsername = findViewById(R.id.etUsername);
        EditText etPin = findViewById(R.id.etPin);
        TextView tvError = findViewById(R.id.tvError);
        etServerUrl.setText(getSharedPreferences("shashki_prefs", MODE_PRIVATE)
                .getString("server_url", "https://shashki.example"));

        findViewById(R.id.tvToggleServer).setOnClickListener(v -> etServerUrl.setVisibility(
                etServerUrl.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        findViewById(R.id.btnPresetAnton).setOnClickListener(v -> etUsername.setText("Антон"));
        findViewById(R.id.btnPresetOleg).setOnClickListener(v -> etUsername.setText("Олег"));
        findViewById(R.id.btnPresetPapa).setOnClickListener(v -> etUsername.setText("Папа"));

        findViewById(R.id.btnLogin).setOnClickListener(v -> {
            String serverUrl = etServerUrl.getText().toString().trim();
            String username = etUsername.getText().toString().trim();
            String pin = etPin.getText().toString().trim();
            if (username.isEmpty() || pin.isEmpty()) {
                tvError.setText("Введите имя и PIN");
                return;
            }
            tvError.setText("");
            new Thread(() -> {
                String error = login(serverUrl, username, pin);
                runOnUiThread(() -> {
                    if (error != null) {
                        tvError.setText(error);
                        return;
                    }
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                });
            }).start();
        });
    }

    /** Runs off the main thread: stores the session and returns null, or returns what went wrong. */
    private String login(String serverUrl, String username, String pin) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl + "/api/mobile/login").openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(new JSONObject().put("username", username).put("pin", pin)
                        .toString().getBytes(StandardCharsets.UTF_8));
            }
            // A refusal may come with an error status; its body still holds the message.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            JSONObject resp = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            if (!resp.optBoolean("ok", false)) return resp.optString("error", "Вход не выполнен");
            getSharedPreferences("shashki_prefs", MODE_PRIVATE).edit()
                    .putString("token", resp.getString("token"))
                    .putString("username", username)
                    .putString("server_url", serverUrl)
                    .apply();
            return null;
        } catch (Exception e) {
            return "Нет связи с сервером";
        }
    }
}
