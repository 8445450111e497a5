/*
 * Runs as a foreground service that asks the server for a status snapshot about every five
 * seconds, keeps a sticky low-importance notification showing whether three fixed players are
 * online or playing, and raises a loud, vibrating alert for each new incoming challenge.
 * onStartCommand makes the service foreground and posts pollRunnable once. That runnable, on the
 * main looper, calls fetchMobileStatus, which does the HTTP request and JSON parsing on a new
 * thread, and then reschedules itself. The main thread and the worker threads share isRunning,
 * lastStatusText and notifiedChallenges.
 */
package ru.zalveto.shashki;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShashkiMonitorService extends Service {
    private static final String CHANNEL_STATUS = "shashki_status_channel";
    private static final String CHANNEL_INVITE = "shashki_invite_channel";
    /**
     * The same id is passed to startForeground and to later notify calls, so status updates
     * replace the foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_STATUS_ID = 1001;
    /**
     * Each fetch runs on its own thread, so this delay counts from when a request starts, not when
     * it ends. A request can take up to 5 s to connect plus 5 s to read, so two polls can be in
     * flight at once.
     */
    private static final int POLL_INTERVAL_MS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the challenge ids already alerted on. add() returns false for a repeat, so each id
     * alerts at most once while this instance lives. It is synchronized because overlapping worker
     * threads may touch it.
     */
    private final Set<String> notifiedChallenges = Collections.synchronizedSet(new HashSet<>());
    /**
     * Starts empty, so the first successful poll always posts its text.
     */
    private volatile String lastStatusText = "";
    private volatile boolean isRunning = false;

    /**
     * It only launches a fetch and reschedules, so a failed fetch never breaks the loop. The
     * isRunning check ends the chain if a callback fires after onDestroy.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isRunning) return;
            fetchMobileStatus();
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // On API 26+, a notification needs its channel to exist before it is posted, so channels
        // are created here, before onStartCommand calls startForeground.
        createNotificationChannels();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every start command, not only the first, so the service is foreground as
        // soon as it is started.
        Notification initial = buildStatusNotification("Подключение к серверу шашек...");
        startForeground(NOTIFICATION_STATUS_ID, initial);

        // Without this guard, a repeated start command would post the runnable a second time and
        // double the poll rate.
        if (!isRunning) {
            isRunning = true;
            handler.post(pollRunnable);
        }
        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, and this method never reads it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The flag is cleared first, so a worker thread still in flight sees it after parsing and
        // drops its result.
        isRunning = false;
        handler.removeCallbacks(pollRunnable);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can start the service but cannot bind to it.
        return null;
    }

    private void createNotificationChannels() {
        // Channels exist only from API 26. On older versions, the builder's priority, sound and
        // vibrate settings in showInviteNotification take their place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            NotificationChannel statusChannel = new NotificationChannel(
                    CHANNEL_STATUS,
                    "Статус игроков онлайн",
                    NotificationManager.IMPORTANCE_LOW // Не мешает звукам
            );
            statusChannel.setDescription("Постоянно показывает, кто из игроков онлайн или играет");
            statusChannel.setShowBadge(false);
            nm.createNotificationChannel(statusChannel);

            NotificationChannel inviteChannel = new NotificationChannel(
                    CHANNEL_INVITE,
                    "Приглашения в игру",
                    NotificationManager.IMPORTANCE_HIGH // Громкий звук + всплытие поверх игры
            );
            inviteChannel.setDescription("Звук и вибрация при приглашении сыграть партию");
            inviteChannel.enableVibration(true);
            // Times in milliseconds: wait 0, vibrate 350, pause 200, vibrate 350.
            inviteChannel.setVibrationPattern(new long[]{0, 350, 200, 350});
            nm.createNotificationChannel(inviteChannel);
        }
    }

    private Notification buildStatusNotification(String statusText) {
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every status notification reuse one
        // PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_STATUS)
                .setSmallIcon(R.drawable.ic_stat_checkers)
                .setContentTitle("Русские шашки • Кто в сети")
                .setContentText(statusText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(statusText))
                .setOngoing(true) // Липкое уведомление, нельзя смахнуть
                .setOnlyAlertOnce(true) // Не звенит при каждом обновлении текста статуса
                .setContentIntent(pi)
                .build();
    }

    private void showInviteNotification(String fromUsername, int fromElo, String challengeId) {
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using the challenge id's hash as the request code gives each invite its own
        // PendingIntent. The same hash is the notification id, so two ids with equal hashes would
        // share one slot.
        PendingIntent pi = PendingIntent.getActivity(this, challengeId.hashCode(), openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification inviteNotif = new NotificationCompat.Builder(this, CHANNEL_INVITE)
                .setSmallIcon(R.drawable.ic_stat_checkers)
                .setContentTitle("⚔️ Приглашение в шашки!")
                .setContentText(fromUsername + " (" + fromElo + ") приглашает вас сыграть партию!")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setSound(soundUri)
                .setVibrate(new long[]{0, 350, 200, 350})
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build();

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(challengeId.hashCode(), inviteNotif);
        
        // Vibrates explicitly on top of the notification's own settings. Any exception is
        // swallowed so that vibration cannot abort the poll that called it.
        triggerVibration();
    }

    private void triggerVibration() {
        try {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // A repeat index of -1 plays the pattern once.
                    vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 350, 200, 350}, -1));
                } else {
                    vibrator.vibrate(new long[]{0, 350, 200, 350}, -1);
                }
            }
        } catch (Exception ignored) {}
    }

    private void fetchMobileStatus() {
        // The network call cannot run on the main thread, so each poll spawns a thread. Everything
        // below runs off the main thread.
        new Thread(() -> {
            try {
                SharedPreferences prefs = getSharedPreferences("shashki_prefs", Context.MODE_PRIVATE);
                // Both values are read on every poll, so a changed token or server takes effect on
                // the next cycle without a restart.
                String token = prefs.getString("token", null);
                String serverUrl = prefs.getString("server_url", "https://shashki.example");

                if (token == null || token.isEmpty()) {
                    return;
                }

                URL url = new URL(serverUrl + "/api/mobile/status");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                int responseCode = conn.getResponseCode();
                // Any non-200 response ends this poll and leaves the notifications unchanged. For
                // example, a 401 keeps the last status shown.
                if (responseCode != 200) { conn.disconnect(); return; }

                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                // Closes the reader when the loop ends. Lines are joined without separators, which
                // still parses as JSON.
                try (br) {
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                }
                JSONObject resp = new JSONObject(sb.toString());
                // isRunning is checked again because the service may have been destroyed during
                // the request. A missing or false "ok" also drops the response.
                if (!isRunning || !resp.optBoolean("ok", false)) return;

                // 1. Парсим и формируем строку статуса
                JSONArray players = resp.optJSONArray("players");
                if (players != null) {
                    // Maps each username to its player entry, so with duplicate usernames the
                    // later entry wins. A player without "username" makes getString throw, which
                    // skips the challenge step of this poll too.
                    Map<String, JSONObject> map = new HashMap<>();
                    for (int i = 0; i < players.length(); i++) {
                        JSONObject p = players.getJSONObject(i);
                        map.put(p.getString("username"), p);
                    }
                    // Only these three names appear, in this order, and other players are ignored.
                    // Example: if the first is online and playing, the second is offline and the
                    // third is absent, the text is a green dot, the first name and swords, the
                    // separator, then a red dot and the second name.
                    String[] priorityNames = {"Папа", "Борис", "Виктор"};
                    StringBuilder statusBuilder = new StringBuilder();
                    for (String name : priorityNames) {
                        JSONObject p = map.get(name);
                        if (p != null) {
                            if (statusBuilder.length() > 0) statusBuilder.append("  |  ");
                            boolean online = p.optBoolean("isOnline", false);
                            boolean playing = p.optBoolean("isPlaying", false);
                            statusBuilder.append(online ? "🟢 " : "🔴 ").append(name);
                            if (playing) statusBuilder.append(" ⚔️");
                        }
                    }

                    // The fallback is used when none of the three is present. If "players" is
                    // absent, the status is not touched at all.
                    String finalStatus = statusBuilder.length() > 0 ? statusBuilder.toString() : "Нет данных об игроках";
                    // Unchanged text is not reposted, and setOnlyAlertOnce keeps changed updates
                    // silent.
                    if (!finalStatus.equals(lastStatusText)) {
                        lastStatusText = finalStatus;
                        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        nm.notify(NOTIFICATION_STATUS_ID, buildStatusNotification(finalStatus));
                    }
                }

                // 2. Парсим входящие приглашения
                JSONArray challenges = resp.optJSONArray("incomingChallenges");
                if (challenges != null) {
                    for (int i = 0; i < challenges.length(); i++) {
                        JSONObject ch = challenges.getJSONObject(i);
                        String cid = ch.getString("challengeId");
                        // An id seen once never alerts again, even if the server keeps listing it.
                        if (notifiedChallenges.add(cid)) {
                            String fromUser = ch.getString("fromUsername");
                            // Falls back to 1200 when "fromElo" is missing or not a number.
                            int fromElo = ch.optInt("fromElo", 1200);
                            showInviteNotification(fromUser, fromElo, cid);
                        }
                    }
                }

            } catch (Exception ignored) {
                // Ошибки сети и разбора ответа молча пропускаются
            }
        }).start();
    }
}
