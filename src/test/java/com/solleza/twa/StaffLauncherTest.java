/*
 * Launches StaffLauncher with a browser installed and checks the intent it sends. The cases are
 * the start URL and its query parameters, a link passed through unchanged, and the first-run
 * permission request that holds the launch back until answered. Installing the browser before each
 * test lets the launcher find a Custom Tabs browser, so its intent reaches Hosts.toBrowser.
 */
package com.solleza.twa;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StaffLauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installBrowser() throws Exception {
        Hosts.installBrowser();
    }

    @Test
    public void opensThePortalWithTheNotificationStatus() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        Hosts.startLauncher(null);
        Intent twa = Hosts.toBrowser();
        Uri url = twa.getData();
        // clearQuery strips the added parameters, which leaves the start URL itself.
        assertEquals("https://staff.example.org/", url.buildUpon().clearQuery().toString());
        assertEquals("1", url.getQueryParameter("apkfix"));
        // With no site channel remembered, the launch created the channel checked below, and its
        // importance is the default.
        assertEquals(String.valueOf(NotificationManager.IMPORTANCE_DEFAULT),
            url.getQueryParameter("nch"));
        assertEquals("1", url.getQueryParameter("nok"));
        assertEquals("com.solleza.twa", url.getQueryParameter("pkg"));
        assertEquals("-1", url.getQueryParameter("nlnk"));
        assertEquals("1", url.getQueryParameter("nver_app"));
        // nlast is 0 because no notification has been delivered yet.
        assertEquals("0", url.getQueryParameter("nlast"));
        assertEquals(1, twa.getIntExtra("androidx.browser.trusted.extra.DISCLOSURE_VERSION", 0));
        assertNotNull(app.getSystemService(NotificationManager.class)
            .getNotificationChannel(NotifChannel.idFor("Staff Portal")));
    }

    @Test
    public void opensALinkUnchanged() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        Hosts.startLauncher("https://staff.example.org/rota?week=2");
        // A link given by VIEW is opened as it is, with no status parameters added.
        assertEquals("https://staff.example.org/rota?week=2", Hosts.toBrowser().getDataString());
    }

    @Test
    public void asksOnceOnFirstRunAndLaunchesAfterTheAnswer() {
        StaffLauncher first = Hosts.startLauncher(null).get();
        // On first run with no permission, the launcher asks and sends nothing until the user
        // answers.
        assertEquals(POST_NOTIFICATIONS,
            shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(Hosts.toBrowser());
        Hosts.answer(first, false);
        // A refusal still launches, and reports nok=0.
        assertEquals("0", Hosts.toBrowser().getData().getQueryParameter("nok"));

        StaffLauncher second = Hosts.startLauncher(null).get();
        // The second start does not ask again, even though the permission is still denied.
        assertNull(shadowOf(second).getLastRequestedPermission());
        assertNotNull(Hosts.toBrowser());
    }
}
