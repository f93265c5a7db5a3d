package com.solleza.twa;

import android.app.Notification;
import android.os.Bundle;

import androidx.browser.trusted.TrustedWebActivityCallbackRemote;

import com.google.androidbrowserhelper.trusted.DelegationService;

/**
 * خدمة التفويض: تجيب عن أوامر إذن الإشعارات، وتُجهّز القناة قبل عرض كل إشعار.
 */
public class SanadDelegationService extends DelegationService {

    /**
     * يجيب عن فحص الإذن وعن طلب نية فتح شاشة الإذن؛ وما سواهما، أو أي خطأ،
     * يُترك للأب.
     */
    @Override
    public Bundle onExtraCommand(String commandName, Bundle args,
            TrustedWebActivityCallbackRemote cb) {
        try {
            String channel = args == null
                ? null : args.getString("notificationChannelName");

            // Both commands need a non-empty channel name; otherwise the parent handles them.
            if ("checkNotificationPermission".equals(commandName)
                    && channel != null && !channel.isEmpty()) {
                // تُحفظ القناة التي يستعملها الموقع
                NotifChannel.remember(this, channel);
                Bundle b = new Bundle();
                // The value is a NotifPerm status code.
                b.putInt(PermRequestActivity.KEY_STATUS,
                    NotifPerm.status(this, channel));
                b.putBoolean("success", true);
                return b;
            }

            if ("getNotificationPermissionRequestPendingIntent"
                    .equals(commandName) && channel != null && !channel.isEmpty()) {
                Bundle b = new Bundle();
                // Only the channel extra is set on the activity intent here.
                b.putParcelable("notificationPermissionRequestPendingIntent",
                    PermRequestActivity.pendingIntent(this, channel));
                b.putBoolean("success", true);
                return b;
            }
        } catch (RuntimeException refused) {
            // يُترك الأمر للأب
        }
        return super.onExtraCommand(commandName, args, cb);
    }

    @Override
    public boolean onAreNotificationsEnabled(String channel) {
        try {
            // The parent answers only if the local check throws.
            return NotifPerm.enabled(this, channel);
        } catch (RuntimeException refused) {
            return super.onAreNotificationsEnabled(channel);
        }
    }

    @Override
    public boolean onNotifyNotificationWithChannel(String platformTag, int platformId,
            Notification notification, String channelName) {
        try {
            // The channel is recorded and created before the parent posts, so the notification
            // lands on an existing channel.
            NotifChannel.remember(this, channelName);
            NotifChannel.ensure(this, channelName);
            // يُعرض الإشعار كاملاً على شاشة القفل
            if (notification != null)
                notification.visibility = Notification.VISIBILITY_PUBLIC;
        } catch (RuntimeException refused) {
            // لا يمنع الخطأ هنا عرض الإشعار
        }

        // This runs even when the preparation above failed.
        boolean delivered = super.onNotifyNotificationWithChannel(
            platformTag, platformId, notification, channelName);
        if (delivered) {
            // يُسجَّل التسليم الناجح
            try { NotifHealth.delivered(this); } catch (RuntimeException ignore) {}
        }
        return delivered;
    }

}
