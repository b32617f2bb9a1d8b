package com.oblezo.android.notification;

/**
 * Shows an operator's message in the status bar and keeps it for the tap on it
 * ({@link com.oblezo.android.pico.receivers.CommercialMessageReceiver}).
 */
public class CommercialMessageUtils {

    private static CommercialMessageObject lastMessage;

    public static synchronized void createCommercialMessage(CommercialMessageObject.CommercialMessageType type,
            String messageId, String imageUrl, String body, String header, String url) {
        lastMessage = new CommercialMessageObject(type, header, body, url);
        NotificationUtils.getInstance().addNotificationCommercialPopup(lastMessage);
    }

    /** @return the message shown last, or null */
    public static synchronized CommercialMessageObject getLastMessage() {
        return lastMessage;
    }
}
