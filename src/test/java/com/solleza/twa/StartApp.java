/*
 * Runs one scripted session end to end and prints each step instead of asserting. The steps are: a
 * first launch with the permission granted, the delegation service's permission check and
 * permission-request PendingIntent for one channel, a notification delivered on that channel, and
 * a second launch. All steps share one Robolectric application. The channel remembered by the
 * check and the delivery time stored by the notification therefore appear in the second launch's
 * query parameters. The channel name comes from the system property channel.
 */
package com.solleza.twa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app in Robolectric as Android and the browser would, and prints what the
 * browser gets. Not a test (surefire's name patterns leave it out); README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        String channel = System.getProperty("channel", "Staff news");
        Context app = RuntimeEnvironment.getApplication();
        Hosts.installBrowser();

        StaffLauncher launcher = Hosts.startLauncher(null).get();
        // With no permission granted yet, the first start has just asked, so a last request is
        // present to read.
        System.out.println("First start asks for: "
            + shadowOf(launcher).getLastRequestedPermission().requestedPermissions[0]);
        // The grant lets the launcher go on to the browser; the intent is then printed with its
        // extras.
        Hosts.answer(launcher, true);
        print("Launch", Hosts.toBrowser());

        SanadDelegationService service = Hosts.service();
        Bundle args = new Bundle();
        args.putString(PermRequestActivity.EXTRA_CHANNEL, channel);
        // The whole answer Bundle is printed; the call also remembers the channel name.
        System.out.println("checkNotificationPermission(" + channel + "): "
            + service.onExtraCommand("checkNotificationPermission", args, null));
        PendingIntent pi = service.onExtraCommand(
            "getNotificationPermissionRequestPendingIntent", args, null)
            .getParcelable("notificationPermissionRequestPendingIntent");
        List<Integer> replies = new ArrayList<>();
        // The permission is already granted, so the activity answers without a dialog, as in
        // alreadyOnRepliesAtOnce.
        Hosts.sendPermissionIntent(pi, replies);
        // Delivers the queued reply into the list, because sendPermissionIntent does not idle the
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("PermRequestActivity replied permissionStatus " + replies);

        Notification n = new Notification.Builder(app, "web")
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setContentTitle("New roster").build();
        // The delivery stores the time that the next launch sends as nlast.
        System.out.println("Notification delivered: "
            + service.onNotifyNotificationWithChannel("roster", 1, n, channel));
        for (Notification posted : shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications())
            System.out.println("  posted on channel " + posted.getChannelId());

        // The second start does not ask again, and its URL reflects the remembered channel and the
        // delivery time.
        Hosts.startLauncher(null);
        print("Second launch", Hosts.toBrowser());
    }

    private static void print(String what, Intent i) {
        // A null intent means nothing was started, or what was started was not for the browser.
        System.out.println(what + ": " + (i == null ? "nothing reached the browser"
            : i.getPackage() + " <- " + i.getData()));
        if (i != null)
            for (String key : i.getExtras().keySet())
                System.out.println("  " + key + " = " + i.getExtras().get(key));
    }
}
