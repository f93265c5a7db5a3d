/*
 * Calls SanadDelegationService directly, as a bound browser would. It checks the
 * checkNotificationPermission command, the PendingIntent handed out for a permission request,
 * whether notifications count as enabled, and posting on the site's channel. Two tests then launch
 * StaffLauncher with a browser installed and read nch and nlast. This shows that the channel name
 * and delivery time the service stores are what the launch reports. Each test gets a new service
 * and, under Robolectric, a fresh application.
 */
package com.solleza.twa;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SanadDelegationServiceTest {
    private static final String CHECK = "checkNotificationPermission";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final SanadDelegationService service = Hosts.service();

    /**
     * Passes the channel under EXTRA_CHANNEL with no callback. The returned Bundle, which may be
     * null, is the command's direct answer.
     */
    private Bundle command(String name, String channel) {
        Bundle args = new Bundle();
        args.putString(PermRequestActivity.EXTRA_CHANNEL, channel);
        return service.onExtraCommand(name, args, null);
    }

    @Test
    public void checkNotificationPermissionAnswersAndRemembersTheChannel() {
        // Before any grant the status is ASK, and the call stores "Rota" as the name
        // NotifChannel.name now returns.
        assertEquals(NotifPerm.ASK, command(CHECK, "Rota").getInt(PermRequestActivity.KEY_STATUS));
        assertEquals("Rota", NotifChannel.name(app));
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        Bundle granted = command(CHECK, "Rota");
        assertEquals(NotifPerm.GRANTED, granted.getInt(PermRequestActivity.KEY_STATUS));
        // The granted answer also carries success set to true.
        assertTrue(granted.getBoolean("success"));
        // A null or empty channel gets no answer Bundle at all.
        assertNull(command(CHECK, null));
        assertNull(command(CHECK, ""));
    }

    @Test
    public void handsOutAPermissionRequestForTheChannel() throws Exception {
        PendingIntent pi = command("getNotificationPermissionRequestPendingIntent", "Rota")
            .getParcelable("notificationPermissionRequestPendingIntent");
        // Sending with no fill-in starts the activity; its intent names PermRequestActivity and
        // carries the channel.
        pi.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PermRequestActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Rota", started.getStringExtra(PermRequestActivity.EXTRA_CHANNEL));
    }

    @Test
    public void notificationsAreEnabledOnceGranted() {
        // Without POST_NOTIFICATIONS, notifications count as disabled whatever the channel.
        assertFalse(service.onAreNotificationsEnabled("Rota"));
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        assertTrue(service.onAreNotificationsEnabled("Rota"));
    }

    @Test
    public void aMutedChannelAsksWhileTheAppSwitchIsOnAndTheLaunchReportsIt() throws Exception {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        // The channel is muted while the app-level permission stays granted. The service then
        // answers ASK and reports notifications off.
        nm.createNotificationChannel(new NotificationChannel(
            NotifChannel.idFor("Rota"), "Rota", NotificationManager.IMPORTANCE_NONE));
        assertEquals(NotifPerm.ASK, command(CHECK, "Rota").getInt(PermRequestActivity.KEY_STATUS));
        assertFalse(service.onAreNotificationsEnabled("Rota"));

        Hosts.installBrowser();
        Hosts.startLauncher(null);
        // The check above remembered "Rota", so the launch reads that muted channel's importance
        // and sends nch=0.
        assertEquals("0", Hosts.toBrowser().getData().getQueryParameter("nch"));
    }

    @Test
    public void postsPublicOnTheSitesChannelAndTheNextLaunchReportsIt() throws Exception {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        // The notification is built for a channel "web" that is never created; the service posts
        // it on the channel derived from the site's name.
        Notification n = new Notification.Builder(app, "web")
            .setSmallIcon(R.drawable.ic_notification_icon).build();
        // These bounds bracket the call, so the stored delivery time can be checked without a
        // fixed clock.
        long before = System.currentTimeMillis();
        assertTrue(service.onNotifyNotificationWithChannel("tag", 1, n, "Staff News"));
        long after = System.currentTimeMillis();

        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        // "Staff News" maps through idFor to staff_news_channel_id. Only that one channel exists
        // afterwards, so "web" was never created.
        assertEquals("staff_news_channel_id", posted.get(0).getChannelId());
        // Public visibility lets the notification's content show on the lock screen.
        assertEquals(Notification.VISIBILITY_PUBLIC, posted.get(0).visibility);
        assertEquals(1, nm.getNotificationChannels().size());

        Hosts.installBrowser();
        Hosts.startLauncher(null);
        // The delivery time was stored during the call, so nlast lies between before and after.
        long nlast = Long.parseLong(Hosts.toBrowser().getData().getQueryParameter("nlast"));
        assertTrue(nlast >= before && nlast <= after);
    }
}
