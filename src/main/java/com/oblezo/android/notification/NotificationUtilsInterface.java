package com.oblezo.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;

/**
 * API-level-specific notification builders, chosen once in NotificationUtils.getInterfaceInstance.
 */
public interface NotificationUtilsInterface {

   NotificationManager getNotificationManager();

   /**
    * Same as the Class-based overload below, but the caller supplies the intent. Callers pass a
    * null image when there is no picture to show.
    */
   Notification addDefaultNotification(final Intent intent, final String title, final String text, final int icon, final Boolean ongoing, final Boolean autoCancel, final int iID, int priority,
                                              Bitmap image, boolean isVirtualNumberManagerClosed);

   /**
    * Creates the basic notification
    * @param tClass - The destination activity
    * @param title - The notification title
    * @param text - The notification text
    * @param icon - The notification icon
    * @param ongoing - Whether the notification is ongoing
    * @param autoCancel - Whether the notification is cancelled automatically
    * @param iID - The notification id
    * @param priority - The notification priority
    * @param isVirtualNumberManagerClosed
    * @return Notification object
    */
   Notification addDefaultNotification(final Class<?> tClass, final String title,
                                              final String text, final int icon,
                                              final Boolean ongoing, final Boolean autoCancel,
                                              final int iID, int priority, boolean isVirtualNumberManagerClosed);

   /**
    * Like addDefaultNotification, with an added time string for display.
    */
   Notification addCustomNotification(final Class<?> tClass, final String title, final String text,
                                      final String time, final int icon, final Boolean ongoing,
                                      final Boolean autoCancel, final int iID, boolean isVirtualNumberManagerClosed);

   /**
    * NotificationUtils passes the contact name as title, the contact number as text and
    * needVibrate as needSound.
    */
   void pushCallNotification(String title, String text, boolean needSound, int iID,
                             NotificationUtilsL.CallNotificationType callNotificationType);
}
