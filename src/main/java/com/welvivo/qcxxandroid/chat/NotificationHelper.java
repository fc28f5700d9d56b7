/*
 * Posts one status-bar notification from a background thread and, in the hiding mode, removes it
 * again after three seconds. A caller builds the helper with a context, the activity class to open
 * on tap and an icon resource, then calls start with ticker, title and text. That stores the texts
 * and starts the thread, whose run posts the notification. Every notification uses id 0, so a new
 * one replaces the last, and since a Thread starts only once, each instance shows one
 * notification.
 */
package com.welvivo.qcxxandroid.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class NotificationHelper extends Thread {
    public static final int Notify_Type_HIDE = 1;
    public static final int Notify_Type_SIMPLE = 2;
    private int mDrawableSourse;
    private Context mContext;
    private NotificationManager nm;
    PendingIntent pi;
    Notification notify;
    String tickerText, title, content;
    private Class clazz;
    /**
     * Notify_Type_HIDE cancels after three seconds; any other value leaves the notification until
     * the user taps or clears it.
     */
    private volatile int type;
    /**
     * @param context
     */
    public NotificationHelper(Context context, Class clazz, int drawableSourse, int type) {
        mContext = context;
        this.clazz = clazz;
        mDrawableSourse = drawableSourse;
        this.type=type;
        nm = getNotificationManager();
    }
    /**
     * 自动消失
     * @param context
     */
    public NotificationHelper(Context context,Class clazz, int drawableSourse) {
        mContext = context;
        this.clazz=clazz;
        mDrawableSourse = drawableSourse;
        type=Notify_Type_HIDE;
        nm = getNotificationManager();
    }
    public synchronized void start(String tickerText,String title,String content) {
        this.tickerText = tickerText;
        this.title = title;
        this.content = content;
        start();
    }

    @Override
    public void run() {
        Thread thread = currentThread();
        // run is public, so the check makes a direct call from another thread do nothing; only the
        // started helper thread posts.
        if (thread == this) {
            showNotify(tickerText, title, content);
        }
    }

    private synchronized NotificationManager getNotificationManager() {
        if (nm == null) {
            nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return nm;
    }

    private PendingIntent getPi() {
        Intent intent = new Intent(mContext, clazz);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("tabHostValue", 0);// 打开收到的纸条
        // FLAG_CANCEL_CURRENT with request code 0 replaces an earlier pending intent for the same
        // target, so the extras are current.
        return PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private synchronized void showNotify(String tickerText, String title, String content) {
        if (nm == null) nm = getNotificationManager();
        notify = getNotification();
        nm.notify(0, notify);
        if(type==Notify_Type_HIDE)
            try {
                // The sleep holds both the helper thread and this object's lock for three seconds
                // before the cancel.
                Thread.sleep(3000L);
                nm.cancel(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

    }

    private Notification getNotification() {
        int icon = mDrawableSourse;
        long when = System.currentTimeMillis();
        // The pending intent is built once per helper and reused.
        if(pi==null)pi = getPi();
        Notification notify = new Notification.Builder(mContext).setSmallIcon(icon).setTicker(tickerText)
                .setWhen(when).setContentTitle(title).setContentText(content).setContentIntent(pi).getNotification();
        // Plain assignment replaces all flags with FLAG_AUTO_CANCEL, so tapping dismisses the
        // notification; lights are then added to the defaults.
        notify.flags = Notification.FLAG_AUTO_CANCEL;
        notify.defaults |= Notification.DEFAULT_LIGHTS;
        return notify;
    }


}
