/*
 * Handles incoming push data messages and new push tokens. Each data message carries a JSON string
 * under "m", and its "textoMensaje" is stored as pending text and shown in a notification that
 * opens InicioActivity. Optional keys set flags on the Persistencia application object, fetch a
 * conference or reminder, fetch a news item, or record a pending video. Fetches go through
 * JsonPostTask, and their callbacks write the results into AppPreferences or Persistencia. New
 * tokens are saved as unsent.
 */
package es.talrolor.mindalia_television.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.model.Article;
import app.model.NewsDetails;

import com.google.gson.Gson;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import es.talrolor.mindalia_television.R;
import es.talrolor.mindalia_television.activities.InicioActivity;
import es.talrolor.mindalia_television.utils.AppPreferences;
import es.talrolor.mindalia_television.utils.JsonPostTask;
import es.talrolor.mindalia_television.utils.Persistencia;
import es.talrolor.mindalia_television.utils.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

  /**
   * Set only by a message whose payload parses that far. Otherwise showNotification gets the
   * previous message's text, or null on a fresh service instance.
   */
  private String messageText;
  /**
   * Each id is copied from the current message just before the matching load call reads it, and it
   * stays in the service between messages.
   */
  private String newsId = "";
  private String videoId = "";
  private String conferenceId = "";
  /**
   * The news id is appended directly to this prefix to form the request URL.
   */
  private String newsUrlPrefix = "https://portal.example/noticias/json/nc_json.php?id=";
  /**
   * Created anew in onMessageReceived and onNewToken; the fetch callbacks build their own
   * instances.
   */
  private AppPreferences preferences;

  public MyFirebaseMessagingService() {
  }

  // Fetches the conference, stores it serialized and remembers its id.
  private void loadConferenceDetails() {
    // The id is read when this call runs, so a later change to conferenceId does not affect an
    // issued request, nor the id stored with its answer.
    final String requestedId = conferenceId;
    // Posts an empty JSON object; the id travels only in the query string.
    JsonPostTask postTask = new JsonPostTask(getApplicationContext(), "https://www.streaming.example/app_android/conferencia.php?id=" + conferenceId,
      new ResponseListener() {
        @Override
        public void onResponse(String response) {
          NewsDetails newsDetails = new NewsDetails();
          try {
            JSONObject json = new JSONObject(response);
            // The keys are read in order. A missing key or a body that is not JSON stores nothing.
            newsDetails.setSource(json.getString("url_imagen"));
            // Keys land in setters with unrelated names, for example "titulo" in setAuthor and
            // "id_youtube" in setImage. Any reader of the stored detail must use the same mapping.
            newsDetails.setAuthor(json.getString("titulo"));
            newsDetails.setDate(json.getString("enlace"));
            newsDetails.setCategory(json.getString("fecha"));
            newsDetails.setTag(json.getString("fecha_hora_utc"));
            newsDetails.setSummary(json.getString("hora"));
            newsDetails.setBody(json.getString("informacion"));
            newsDetails.setImage(json.getString("id_youtube"));
          } catch (Exception e) {
            e.printStackTrace();
            return;
          }
          try {
            // Reached only when all eight keys were read. The flag, serialized details and
            // requested id are written in turn, and an exception here is only logged.
            String jsonDetalleConferencia = new Gson().toJson(newsDetails);
            AppPreferences preferences = new AppPreferences(getApplicationContext());
            preferences.setConferenceNotification(true);
            preferences.setConferenceDetail(jsonDetalleConferencia);
            preferences.setConferenceId(requestedId);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    );
    postTask.execute(new JSONObject());
  }

  // Fetches the conference for a reminder and stores it serialized, without its id.
  private void loadConferenceReminder() {
    // Reads conferenceId while building the URL and stores no id, so a conference id saved by an
    // earlier message is left unchanged.
    JsonPostTask postTask = new JsonPostTask(getApplicationContext(), "https://www.streaming.example/app_android/conferencia.php?id=" + conferenceId,
      new ResponseListener() {
        @Override
        public void onResponse(String response) {
          NewsDetails newsDetails = new NewsDetails();
          try {
            // Same key-to-setter mapping and all-or-nothing parse as loadConferenceDetails.
            JSONObject json = new JSONObject(response);
            newsDetails.setSource(json.getString("url_imagen"));
            newsDetails.setAuthor(json.getString("titulo"));
            newsDetails.setDate(json.getString("enlace"));
            newsDetails.setCategory(json.getString("fecha"));
            newsDetails.setTag(json.getString("fecha_hora_utc"));
            newsDetails.setSummary(json.getString("hora"));
            newsDetails.setBody(json.getString("informacion"));
            newsDetails.setImage(json.getString("id_youtube"));
          } catch (Exception e) {
            e.printStackTrace();
            return;
          }
          try {
            String jsonDetalleConferencia = new Gson().toJson(newsDetails);
            AppPreferences preferences = new AppPreferences(getApplicationContext());
            preferences.setConferenceNotification(true);
            preferences.setConferenceDetail(jsonDetalleConferencia);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    );
    postTask.execute(new JSONObject());
  }

  /**
   * Stores an Article in the session on every reply, even when the parse fails partway.
   */
  private void loadNewsItem() {
    JsonPostTask postTask = new JsonPostTask(getApplicationContext(), newsUrlPrefix + newsId,
      new ResponseListener() {
        @Override
        public void onResponse(String response) {
          Article article = new Article();
          try {
            JSONObject json = new JSONObject(response);
            article.setImageUrl(json.getString("url_imagen"));
            article.setUrl(json.getString("enlace"));
            // The "titulo" value is stored through setId.
            article.setId(json.getString("titulo"));
            article.setContent(json.getString("contenido"));
          } catch (Exception e) {
            e.printStackTrace();
          } finally {
            // Runs after success and after a caught parse error alike, so the session gets this
            // reply's Article, filled up to the first missing key.
            final Persistencia persistencia = (Persistencia) getApplication();
            persistencia.setSession(article);
          }
        }
      }
    );
    postTask.execute(new JSONObject());
  }

  /**
   * Stores the video id from the last message on the application object; unlike the other keys, no
   * request is made.
   */
  private void markVideoPending() {
    final Persistencia persistencia = (Persistencia) getApplication();
    persistencia.setPendingVideoId(videoId);
  }

  private void showNotification(String messageBody) {

    Intent intent = new Intent(this, InicioActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
    // The app name doubles as the channel id. On Android O and later, the channel must exist
    // before notify, and creating it again with the same values does nothing.
    String channelId = getString(R.string.app_name);
    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId)
      .setSmallIcon(R.mipmap.logo_tv)
      .setContentTitle(getString(R.string.titulo_notificacion))
      .setContentText(messageBody)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
      .setAutoCancel(true)
      .setSound(defaultSoundUri)
      .setContentIntent(pendingIntent);
    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel mChannel = new NotificationChannel(channelId, getString(R.string.channel_nombre), NotificationManager.IMPORTANCE_DEFAULT);
      notificationManager.createNotificationChannel(mChannel);
    }
    notificationManager.notify(0, mBuilder.build());
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    preferences = new AppPreferences(this.getApplicationContext());
    // A message without a data payload is ignored here, so no notification is shown for it.
    if (remoteMessage.getData().size() > 0) {
      Log.d("MyFirebaseMsgService", "Message data payload > 0: " + remoteMessage.getData());
      JSONObject json = null;
      try {
        // The "m" value is itself a JSON string. A missing "m", unparseable text or a missing
        // "textoMensaje" throws JSONException, which skips every later key but still reaches
        // showNotification.
        json = new JSONObject(remoteMessage.getData());
        JSONObject jObject = new JSONObject("" + json.getString("m") + "");
        preferences.setNotificationPending(true);
        messageText = jObject.getString("textoMensaje");
        preferences.setNotificationText(messageText);
        // Keys are checked independently, so one message can trigger several actions, for example
        // both a conference fetch and a pending video.
        if (jObject.has("listado_conferencias")) {
          final Persistencia persistencia = (Persistencia) getApplication();
          persistencia.setRadioEnabled(true);
        }
        if (jObject.has("recordatorio_conferencia")) {
          final Persistencia persistencia = (Persistencia) getApplication();
          persistencia.setVozEnabled(true);
          // loadConferenceReminder builds its URL now, so a "conferencia" key in the same message
          // does not change this request's id.
          conferenceId = jObject.getString("recordatorio_conferencia");
          loadConferenceReminder();
        }
        if (jObject.has("conferencia")) {
          conferenceId = jObject.getString("conferencia");
          loadConferenceDetails();
        }
        if (jObject.has("noticia")) {
          final Persistencia persistencia = (Persistencia) getApplication();
          persistencia.setArticlePending(true);
          newsId = jObject.getString("noticia");
          loadNewsItem();
        }
        if (jObject.has("video")) {
          final Persistencia persistencia = (Persistencia) getApplication();
          persistencia.setVideoPending(true);
          videoId = jObject.getString("video");
          markVideoPending();
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
      // Runs whenever the data map was non-empty, whether or not it parsed; a failure to build or
      // post the notification is only logged.
      try {
        showNotification(messageText);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  // Firebase hands each new token here; it is stored unsent, so StartActivity registers it.
  @Override
  public void onNewToken(String token) {
    preferences = new AppPreferences(getApplicationContext());
    preferences.setRegistrationId(token);
    preferences.setGcmIdSent(false);
  }
}
