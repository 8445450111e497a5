package ru.zalveto.shashki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ShashkiMonitorServiceTest {
    private static final String PLAYERS = "{\"ok\":true,\"players\":[{\"username\":\"Борис\",\"isOnline\":false},"
            + "{\"username\":\"Папа\",\"isOnline\":true,\"isPlaying\":true},{\"username\":\"Гость\",\"isOnline\":true}],"
            + "\"incomingChallenges\":[{\"challengeId\":\"c1\",\"fromUsername\":\"Антон\",\"fromElo\":";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    @Test
    public void pollsStatusAndAlertsOncePerChallenge() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(PLAYERS + "1450}]}"));
        server.enqueue(new MockResponse().setBody(PLAYERS + "1500},{\"challengeId\":\"c2\",\"fromUsername\":\"Олег\"}]}"));
        app.getSharedPreferences("shashki_prefs", 0).edit().putString("token", "t1")
                .putString("server_url", "http://127.0.0.1:" + server.getPort()).commit();

        ServiceInfo declared = app.getPackageManager().getServiceInfo(new ComponentName(app, ShashkiMonitorService.class), 0);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, declared.getForegroundServiceType());
        ShashkiMonitorService service = Robolectric.buildService(ShashkiMonitorService.class).create().startCommand(0, 1).get();
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        Wait.until(() -> text(notifications.getNotification(1001)).equals("🟢 Папа ⚔️  |  🔴 Борис"));
        RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
        assertEquals("/api/mobile/status", request.getPath());
        assertEquals("Bearer t1", request.getHeader("Authorization"));
        Wait.until(() -> invites().size() == 1);
        assertEquals("Антон (1450) приглашает вас сыграть партию!", invites().get(0));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Wait.until(() -> invites().size() == 2);
        assertEquals(List.of("Антон (1450) приглашает вас сыграть партию!", "Олег (1200) приглашает вас сыграть партию!"),
                invites().stream().sorted().collect(Collectors.toList()));

        server.enqueue(new MockResponse().setBody("{\"ok\":true,\"players\":[]}").setBodyDelay(500, TimeUnit.MILLISECONDS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Wait.until(() -> server.getRequestCount() == 3);
        service.onDestroy();
        Thread.sleep(1000);
        assertNull(notifications.getNotification(1001));
        server.shutdown();
    }

    private List<String> invites() {
        return notifications.getAllNotifications().stream()
                .filter(n -> "shashki_invite_channel".equals(n.getChannelId()))
                .map(ShashkiMonitorServiceTest::text).collect(Collectors.toList());
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
