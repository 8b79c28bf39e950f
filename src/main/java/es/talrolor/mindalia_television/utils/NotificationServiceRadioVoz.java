/*
 * Started service that runs the voice radio's foreground notification and feeds its button taps
 * back to playback. The startforeground action builds the _voz collapsed and expanded RemoteViews,
 * binds play, pause and close to PendingIntents that start this same service again with those
 * actions, and calls startForeground. Every other action goes to the RadioVozFragment held by
 * Persistencia; with none held, the helpers stop the service. The static foregroundStarted flag,
 * separate from the one in NotificationServiceRadio, marks that the notification is up and gates
 * the play action.
 */
package es.talrolor.mindalia_television.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import app.fragments.RadioVozFragment;
import es.talrolor.mindalia_television.R;
import es.talrolor.mindalia_television.activities.InicioActivity;

public class NotificationServiceRadioVoz extends Service {
    /**
     * Static and process-wide, so it persists across service restarts; in this class only
     * showForegroundNotification sets it, once startForeground has returned.
     */
    public static boolean foregroundStarted = false;

    private void showForegroundNotification() {
        // Failures while building or posting are printed and swallowed, so foregroundStarted keeps
        // its prior value.
        try {
            // Construye vistas de notificación
            RemoteViews statusView = new RemoteViews(getPackageName(), R.layout.status_bar_radio_voz);
            RemoteViews statusViewExpanded = new RemoteViews(getPackageName(), R.layout.status_bar_radio_expanded_voz);
            Notification.Builder builder;
            Notification status;

            // The collapsed layout shows its icon and hides its album-art view; the expanded
            // layout's album-art view receives the logo bitmap.
            statusView.setViewVisibility(R.id.status_bar_icon_voz, View.VISIBLE);
            statusView.setViewVisibility(R.id.status_bar_album_art_voz, View.GONE);
            statusViewExpanded.setImageViewBitmap(R.id.status_bar_album_art, AppResources.loadLogoBitmap(this));

            // Pasos para que al hacer click en la notificación se abra la app
            Intent notificationIntent = new Intent(this, InicioActivity.class);
            notificationIntent.setAction("es.talrolor.mindalia_television.action.main");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            // Pulsar el botón play
            Intent playIntent = new Intent(this, NotificationServiceRadioVoz.class);
            playIntent.setAction("es.talrolor.mindalia_television.action.play");
            // Play, pause and close PendingIntents share request code 0; they remain separate
            // entries only because each intent carries a different action, which the system
            // compares along with the target.
            PendingIntent playPending = PendingIntent.getService(this, 0, playIntent, 0);

            // Pulsar el botón pause
            Intent pauseIntent = new Intent(this, NotificationServiceRadioVoz.class);
            pauseIntent.setAction("es.talrolor.mindalia_television.action.pause");
            PendingIntent pausePending = PendingIntent.getService(this, 0, pauseIntent, 0);

            // Pulsar el botón close
            Intent closeIntent = new Intent(this, NotificationServiceRadioVoz.class);
            closeIntent.setAction("es.talrolor.mindalia_television.action.stopforeground");
            PendingIntent closePending = PendingIntent.getService(this, 0, closeIntent, 0);

            // Click listeners de los botones de la notificación: Play, Pause, Close
            statusView.setOnClickPendingIntent(R.id.status_bar_play, playPending);
            statusViewExpanded.setOnClickPendingIntent(R.id.status_bar_play, playPending);

            statusView.setOnClickPendingIntent(R.id.status_bar_pause, pausePending);
            statusViewExpanded.setOnClickPendingIntent(R.id.status_bar_pause, pausePending);

            statusView.setOnClickPendingIntent(R.id.status_bar_collapse, closePending);
            statusViewExpanded.setOnClickPendingIntent(R.id.status_bar_collapse, closePending);

            // Canal
            if (Build.VERSION.SDK_INT >= 26) {
                // Needed from API 26; the id is the same one NotificationServiceRadio registers,
                // so both services post into one channel.
                NotificationChannel mChannel =
                        new NotificationChannel("es.pp.mindalia_television",
                                "Lumora Radio Voz", NotificationManager.IMPORTANCE_LOW);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.createNotificationChannel(mChannel);

                androidx.core.app.NotificationCompat.Builder notificationBuilder = new androidx.core.app.NotificationCompat.Builder(this, "es.pp.mindalia_television");

                notificationBuilder.setOngoing(true);
                // Only ongoing comes from the builder; the content views, icon and tap intent are
                // set on the built object's fields.
                status = notificationBuilder.build();

                status.contentView = statusView;
                status.bigContentView = statusViewExpanded;
                // Overwrites every flag build() set, keeping just FLAG_ONGOING_EVENT so the user
                // cannot clear it.
                status.flags = Notification.FLAG_ONGOING_EVENT;
                status.icon = R.mipmap.logo_tv;
                status.contentIntent = contentIntent;
            } else {
                builder = new Notification.Builder(this);
                status = builder.build();

                status.contentView = statusView;
                status.bigContentView = statusViewExpanded;
                status.flags = Notification.FLAG_ONGOING_EVENT;
                status.icon = R.mipmap.logo_tv;
                status.contentIntent = contentIntent;
            }

            // Notification id 101; starting foreground again with the same id replaces the
            // notification rather than stacking another.
            startForeground(101, status);

            foregroundStarted = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and destroys the fragment directly; with no fragment held it destroys this service.
     * Errors are only printed.
     */
    public void stopVoz(RadioVozFragment currentFrag) {
        try {
            if (currentFrag != null) {
                currentFrag.requestStop();
                currentFrag.onDestroy();
            } else
                onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses rather than stops the fragment's playback; a null fragment ends the service instead.
     */
    public void pauseVoz(RadioVozFragment currentFrag) {
        try {
            if (currentFrag != null)
                currentFrag.pausePlayback();
            else
                onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void playVoz(RadioVozFragment currentFrag) {
        try {
            if (currentFrag != null)
                currentFrag.startPlayback();
            else
                onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Besides the normal teardown it drops the notification and calls stopSelf, the path taken
        // when no fragment is held.
        super.onDestroy();

        stopForeground(true);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Null intents, which a START_STICKY restart can deliver, and intents without an
            // action skip the switch.
            if (intent != null && intent.getAction() != null)
                switch (intent.getAction()) {
                    case "es.talrolor.mindalia_television.action.startforeground":
                        // Start notification
                        showForegroundNotification();
                        break;
                    case "es.talrolor.mindalia_television.action.stopforeground":
                        // Detiene el servicio
                        stopVoz(((Persistencia) getApplication()).getVozListener());

                        // These run after stopVoz either way; with a fragment present, they are
                        // what removes the notification and ends the service.
                        stopForeground(true);
                        stopSelf();
                        break;
                    case "es.talrolor.mindalia_television.action.play":
                        // The play tap only reaches the fragment while foregroundStarted is false;
                        // once the notification has set it, play does nothing here.
                        if (!foregroundStarted)
                            // Play
                            playVoz(((Persistencia) getApplication()).getVozListener());
                        break;
                    case "es.talrolor.mindalia_television.action.pause":
                        // Pausa el streaming
                        pauseVoz(((Persistencia) getApplication()).getVozListener());
                        break;
                    default:
                }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // START_STICKY asks the system to recreate the service after killing it, calling this
        // again with a null intent.
        return START_STICKY;
    }
}
