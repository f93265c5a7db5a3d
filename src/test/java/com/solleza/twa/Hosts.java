/*
 * Drives the app under Robolectric the way Android and a browser would. installBrowser registers a
 * browser package in the shadow package manager: a VIEW activity for http and https, a Custom Tabs
 * service and a signature. Run it before any launch; otherwise the launcher's intent names no
 * browser package and toBrowser gives null. The other helpers start StaffLauncher, answer
 * permission dialogs, read the next started intent, create SanadDelegationService and fire the
 * permission PendingIntent. They share the application's shadow state, and every read of its
 * started-activity queue consumes an entry.
 */
package com.solleza.twa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import androidx.browser.customtabs.CustomTabsService;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The hosts' part, for the start and the tests: Android starting the app's components, and a
 * stand-in for the browser, which is not on these machines (a package with a Custom Tabs service
 * that takes the intents the app sends it).
 */
final class Hosts {
    /**
     * Tests compare Intent.getPackage against this name to tell browser intents from all others.
     */
    static final String BROWSER = "org.example.browser";

    private Hosts() {}

    static void installBrowser() throws PackageManager.NameNotFoundException {
        ShadowPackageManager pm =
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName main = new ComponentName(BROWSER, BROWSER + ".Main");
        // A DEFAULT and BROWSABLE VIEW filter on http and https makes intent resolution treat the
        // package as a web browser.
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("http");
        view.addDataScheme("https");
        pm.addActivityIfNotPresent(main);
        pm.addIntentFilterForActivity(main, view);
        // CustomTabsClient.getPackageName picks only packages that offer a service for the Custom
        // Tabs connection action.
        ComponentName tabs = new ComponentName(BROWSER, BROWSER + ".CustomTabs");
        pm.addServiceIfNotPresent(tabs);
        pm.addIntentFilterForService(tabs,
            new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        // A browser is signed: its Token is made from the certificate.
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[] { new Signature("0a0b0c0d") });
        // The signing info is set on the package record the shadow keeps, so later package lookups
        // for BROWSER return it when the Token is made.
        pm.getInternalMutablePackageInfo(BROWSER).signingInfo = signing;
    }

    /** Android starts StaffLauncher: from the launcher when {@code link} is null, else by VIEW. */
    static ActivityController<StaffLauncher> startLauncher(String link) {
        // A null link gives a MAIN/LAUNCHER intent, so the launcher falls back to its DEFAULT_URL
        // meta-data. A link becomes the intent's data, which getLaunchingUrl prefers.
        Intent i = link == null
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // setup runs create, start and resume, so a launcher that launches in onCreate has already
        // sent its intent when this returns.
        return Robolectric.buildActivity(StaffLauncher.class, i).setup();
    }

    /** The user answers the last permission dialog that {@code a} asked for. */
    static void answer(Activity a, boolean grant) {
        // The activity must already have requested a permission; otherwise r is null.
        PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        // Granting in the shadow first makes later checkSelfPermission calls agree with the result
        // passed on.
        if (grant) shadowOf(a.getApplication()).grantPermissions(r.requestedPermissions);
        // Only one result is passed, so this fits requests for a single permission.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {
            grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
    }

    /** The next intent the app started, if it went to the browser; else null. */
    static Intent toBrowser() {
        // getNextStartedActivity removes the intent from the queue. An intent for another package
        // is therefore dropped here, and a second call sees the next one.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return i != null && BROWSER.equals(i.getPackage()) ? i : null;
    }

    /** The browser binds the delegation service. */
    static SanadDelegationService service() {
        // create() runs onCreate but binds nothing; tests call the service's methods directly.
        return Robolectric.buildService(SanadDelegationService.class).create().get();
    }

    /**
     * The browser fills in its Messenger and sends {@code pi}; Android starts the activity.
     * The replies land in {@code replies} once the main looper runs.
     */
    static ActivityController<PermRequestActivity> sendPermissionIntent(PendingIntent pi,
            List<Integer> replies) throws PendingIntent.CanceledException {
        // A status is added only when the main looper handles the message, so callers idle the
        // looper before reading the list.
        Messenger m = new Messenger(new Handler(Looper.getMainLooper(),
            msg -> replies.add(msg.getData().getInt(PermRequestActivity.KEY_STATUS))));
        // The fill-in intent adds the Messenger as an extra, which tells the activity where to
        // send its replies.
        pi.send(RuntimeEnvironment.getApplication(), 0,
            new Intent().putExtra(PermRequestActivity.EXTRA_MESSENGER, m));
        // send only queues the activity start. The queued intent, carrying the PendingIntent's
        // extras and the Messenger, is taken off the queue and the activity is built from it.
        Intent started =
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(PermRequestActivity.class, started).setup();
    }
}
