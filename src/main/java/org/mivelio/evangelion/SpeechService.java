/*
 * Runs narration as a foreground service. Each start posts an ongoing notification and takes a
 * timed wake lock. A "stop" intent tells the current MainActivity to stop and ends the service.
 * onDestroy releases the lock, removes the notification and reports back to the activity.
 */
package org.mivelio.evangelion;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

/** Foreground Bible narration; holds the notification and wake lock while reading. */
public final class SpeechService extends Service {
    private static final String CHANNEL = "reading";
    private PowerManager.WakeLock wake;
    @Override public void onCreate(){super.onCreate();getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL,"Bible narration",NotificationManager.IMPORTANCE_LOW));
        // Not reference counted, so repeated starts do not stack holds and a single release frees
        // the lock.
        wake=getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"MiveLio:Narration");wake.setReferenceCounted(false);}
    @Override public int onStartCommand(Intent intent,int flags,int id){
        // The notification's Stop action arrives here. START_NOT_STICKY keeps the system from
        // restarting the service after it is killed.
        if(intent!=null&&"stop".equals(intent.getAction())){MainActivity current=MainActivity.current.get();if(current!=null)current.stopFromNotification();stopSelf();return START_NOT_STICKY;}
        Intent open=new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending=PendingIntent.getActivity(this,0,open,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct.
        PendingIntent stop=PendingIntent.getService(this,1,new Intent(this,SpeechService.class).setAction("stop"),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n=new Notification.Builder(this,CHANNEL).setSmallIcon(R.drawable.narration_cross).setContentTitle("The Bible")
            .setContentText("Reading the Bible · tap to return").setContentIntent(pending).setOngoing(true)
            .setCategory(Notification.CATEGORY_TRANSPORT).addAction(new Notification.Action.Builder(R.drawable.narration_cross,"Stop",stop).build()).build();
        // The lock times out after 2 hours (7,200,000 ms) even if onDestroy never runs.
        startForeground(71,n);wake.acquire(2*60*60*1000L);return START_NOT_STICKY;}
    @Override public void onDestroy(){if(wake!=null&&wake.isHeld())wake.release();stopForeground(STOP_FOREGROUND_REMOVE);MainActivity current=MainActivity.current.get();if(current!=null)current.speechServiceEnded();super.onDestroy();}
    @Override public IBinder onBind(Intent intent){return null;}
}
