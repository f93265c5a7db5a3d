/*
 * Checks how PermRequestActivity answers a permission request for the channel "Rota". Each test
 * fires the PendingIntent through Hosts, drives the activity's lifecycle and the permission
 * dialog, and reads the statuses sent back through the Messenger. Replies arrive only once the
 * main looper runs, so replies() idles it before every read. An empty list means no answer yet,
 * and each test expects at most one reply. The cases are: a grant in the dialog, a permission
 * already held, a refusal after the dialog showed, an instant refusal, a muted channel, recreation
 * while in settings, and a device with no settings screen.
 */
package com.solleza.twa;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PermRequestActivityTest {
    private static final List<Integer> NONE = List.of();
    private static final List<Integer> ASK = List.of(NotifPerm.ASK);
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * JUnit builds a new instance for each test, so this list starts empty every time.
     */
    private final List<Integer> replies = new ArrayList<>();

    private ActivityController<PermRequestActivity> start() throws Exception {
        return Hosts.sendPermissionIntent(PermRequestActivity.pendingIntent(app, "Rota"), replies);
    }

    private List<Integer> replies() {
        // idle runs only messages already due; it does not advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
        return replies;
    }

    @Test
    public void grantedInTheDialogRepliesGrantedAndCreatesTheChannel() throws Exception {
        ActivityController<PermRequestActivity> c = start();
        assertEquals(NONE, replies());
        Hosts.answer(c.get(), true);
        assertEquals(List.of(NotifPerm.GRANTED), replies());
        // The grant also creates the channel the request named, under the id idFor("Rota").
        assertNotNull(nm.getNotificationChannel(NotifChannel.idFor("Rota")));
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void alreadyOnRepliesAtOnce() throws Exception {
        // The permission is held before start, so the activity replies without a dialog and no
        // answer call is needed.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        start();
        assertEquals(List.of(NotifPerm.GRANTED), replies());
    }

    @Test
    public void refusedAfterTheDialogShowedRepliesAsk() throws Exception {
        ActivityController<PermRequestActivity> c = start();
        // A second passes on the clock before the denial, which marks it as given after the dialog
        // showed. It gets ASK, while the instant refusal below opens settings instead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Hosts.answer(c.get(), false);
        assertEquals(ASK, replies());
    }

    @Test
    public void instantRefusalOpensAppSettingsAndRepliesOnReturn() throws Exception {
        ActivityController<PermRequestActivity> c = start();
        // A denial with no time passed makes the activity send the user to the app's notification
        // settings rather than reply.
        Hosts.answer(c.get(), false);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            shadowOf(app).getNextStartedActivity().getAction());
        // Pause and resume without a stop does not count as a return from settings, so nothing is
        // sent yet.
        c.pause().resume();
        assertEquals(NONE, replies());
        // A full stop and restart counts as the return. Only then is the status sent, and it is
        // ASK because the permission is still denied.
        c.pause().stop().restart().start().resume();
        assertEquals(ASK, replies());
    }

    @Test
    public void mutedChannelOpensItsSettingsAndRepliesOnReturn() throws Exception {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        nm.createNotificationChannel(new NotificationChannel(
            NotifChannel.idFor("Rota"), "Rota", NotificationManager.IMPORTANCE_NONE));
        // With the permission held but the channel at IMPORTANCE_NONE, the activity opens that
        // channel's own settings instead of asking.
        ActivityController<PermRequestActivity> c = start();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(NotifChannel.idFor("Rota"), settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        c.pause().stop();
        assertEquals(NONE, replies());
        nm.deleteNotificationChannel(NotifChannel.idFor("Rota")); // the user turns it back on
        // With the muted channel gone, the return from settings replies GRANTED.
        c.restart().start().resume();
        assertEquals(List.of(NotifPerm.GRANTED), replies());
    }

    @Test
    public void recreatedInSettingsRepliesOnReturn() throws Exception {
        ActivityController<PermRequestActivity> c = start();
        Hosts.answer(c.get(), false);
        c.pause().stop();
        Bundle saved = new Bundle();
        // Saving state and then destroying the activity mimics the system killing it while
        // settings is in front. The new instance gets the saved bundle and the same intent,
        // Messenger included.
        c.saveInstanceState(saved).destroy();
        ActivityController<PermRequestActivity> again = Robolectric
            .buildActivity(PermRequestActivity.class, c.get().getIntent()).create(saved).start();
        // Created and started but not yet resumed: restoring state alone sends nothing, and resume
        // is what answers.
        assertEquals(NONE, replies());
        again.resume();
        assertEquals(ASK, replies());
    }

    @Test
    public void noSettingsScreenRepliesAtOnce() throws Exception {
        ActivityController<PermRequestActivity> c = start();
        // With checkActivities on, starting an activity that nothing resolves throws, as on a
        // device without the settings screen. The activity then replies at once instead of
        // waiting.
        shadowOf(app).checkActivities(true);
        Hosts.answer(c.get(), false);
        assertEquals(ASK, replies());
    }
}
