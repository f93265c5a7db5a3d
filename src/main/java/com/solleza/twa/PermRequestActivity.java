package com.solleza.twa;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;

/**
 * نشاط بلا واجهة يطلب إذن الإشعارات أو يفتح إعداداتها، ثم يُرسل الحالة عبر
 * {@link Messenger} إن وصل، ويُغلق نفسه.
 */
public class PermRequestActivity extends Activity {

    static final String EXTRA_MESSENGER = "messenger";
    static final String EXTRA_CHANNEL   = "notificationChannelName";
    static final String KEY_STATUS      = "permissionStatus";

    private static final int REQ = 7302;

    private Messenger messenger;
    private String channel;

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent and
     * replaces its channel extra.
     */
    static PendingIntent pendingIntent(Context ctx, String channel) {
        Intent i = new Intent(
                ctx.getApplicationContext(), PermRequestActivity.class)
            .putExtra(EXTRA_CHANNEL, channel);
        // على API 31 فما فوق يلزم التصريح بقابلية التعديل
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flags |= PendingIntent.FLAG_MUTABLE;
        return PendingIntent.getActivity(ctx.getApplicationContext(), 0, i, flags);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Intent it = getIntent();
        channel = it.getStringExtra(EXTRA_CHANNEL);
        messenger = it.getParcelableExtra(EXTRA_MESSENGER);
        if (saved != null) {
            // أُعيد إنشاء النشاط وهو بانتظار العودة من الإعدادات
            inSettings = saved.getBoolean("inSettings");
            behind = inSettings;
            // No second request is made; behind copies inSettings, so onResume answers as soon as
            // the user is back.
            return;
        }

        // Already enabled: the reply goes out at once, with no dialog or settings screen.
        if (NotifPerm.enabled(this, channel)) { answer(); return; }

        // API 33: يُطلب الإذن من النظام أولاً
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !NotifPerm.appEnabled(this)
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            // This start time separates a shown dialog from an instant refusal by the system.
            askedAt = SystemClock.elapsedRealtime();
            requestPermissions(
                new String[] { Manifest.permission.POST_NOTIFICATIONS }, REQ);
        } else {
            settings();
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // Results for other request codes are ignored.
        if (code != REQ) return;
        if (NotifPerm.enabled(this, channel)) { answer(); return; }
        // رُفض بعد عرض النافذة: يُقبل الجواب
        long took = SystemClock.elapsedRealtime() - askedAt;
        // Under 600 ms counts as refused without a dialog. Also, a granted app switch with a muted
        // channel goes on to settings.
        if (took >= 600 && !NotifPerm.appEnabled(this)) { answer(); return; }
        // رفض فوري دون نافذة، أو القناة مكتومة: تُفتح الإعدادات
        settings();
    }

    // فُتحت الإعدادات بانتظار العودة منها
    private boolean inSettings;
    // غاب النشاط عن الواجهة بعد فتح الإعدادات
    private boolean behind;

    private boolean answered;

    // وقت طلب الإذن من النظام
    private long askedAt;

    private void settings() {
        inSettings = NotifPerm.openSettings(this, channel);
        if (!inSettings) answer(); // تعذّر فتح الإعدادات: يُجاب فوراً
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The flag is set only after settings has taken the foreground, so an onResume that comes
        // before that does not answer.
        if (inSettings) behind = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // عاد المستخدم من الإعدادات
        if (inSettings && behind) { inSettings = false; answer(); }
    }

    private void answer() {
        // Guards against a second reply and a second finish() when more than one path reaches
        // here.
        if (answered) return;
        answered = true;
        // Status is read again here, so it reflects any change made in settings.
        int status = NotifPerm.status(this, channel);

        // تُنشأ القناة بعد منح الإذن
        if (status == NotifPerm.GRANTED) {
            String name = (channel != null && !channel.isEmpty())
                ? channel : NotifChannel.name(this);
            NotifChannel.ensure(this, name);
        }

        if (messenger != null) {
            Bundle data = new Bundle();
            data.putInt(KEY_STATUS, status);
            Message m = Message.obtain();
            m.setData(data);
            try { messenger.send(m); }
            catch (RemoteException gone) { /* المستلم غائب */ }
        }
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Only inSettings is saved; behind is rebuilt from it in onCreate, and answered starts
        // false again.
        out.putBoolean("inSettings", inSettings);
    }
}
