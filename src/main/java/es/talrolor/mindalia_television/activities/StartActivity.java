/*
 * Serves as the launch screen. onCreate shows the splash layout, runs a one-time database upgrade,
 * checks connectivity and downloads a version descriptor from the server, then posts any push
 * registration id the server has not yet accepted. A callback parses the version reply and
 * compares the installed version code with the server's latest and mandatory codes. If a non-beta
 * mandatory version is newer than the installed one, a blocking dialog appears. If a newer
 * non-beta latest version exists, it is recorded in the "MisPreferencias" preferences. Every other
 * callback path opens InicioActivity. With no connection or a failed download, a snackbar appears
 * and the activity finishes after a delay.
 */
package es.talrolor.mindalia_television.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import es.talrolor.mindalia_television.R;
import es.talrolor.mindalia_television.utils.AnalyticsTracker;
import es.talrolor.mindalia_television.utils.AppPreferences;
import es.talrolor.mindalia_television.utils.AppResources;
import es.talrolor.mindalia_television.utils.JsonPostTask;
import es.talrolor.mindalia_television.utils.NetworkChecker;
import es.talrolor.mindalia_television.utils.Persistencia;
import es.talrolor.mindalia_television.utils.PlayStoreOpener;
import es.talrolor.mindalia_television.utils.ResponseListener;
import es.talrolor.mindalia_television.utils.SnackbarHelper;
import es.talrolor.mindalia_television.utils.VersionInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class StartActivity extends AppCompatActivity {

  /**
   * Created in initViews. Every connectivity gate asks it: at start, on retry and before opening
   * the main screen. So initViews must run before any of those gates.
   */
  private NetworkChecker networkChecker;
  /**
   * Anchor view for every snackbar this activity shows; it is looked up by id in initViews after
   * setContentView.
   */
  private ImageView splashImage;
  /**
   * Holds the push registration id and whether the server accepted it; onRequestPermissionsResult
   * also writes its dialog flag.
   */
  private AppPreferences preferences;

  /**
   * Filled by the version-check callback from the installed app and the server JSON, and read only
   * within that same callback.
   */
  private int localVersionCode;
  private int latestVersionCode;
  private int mandatoryVersionCode;
  private String latestVersionType;
  private String mandatoryVersionType;


  // Downloads the version descriptor from the server and hands it to the callback.
  private class VersionCheckTask extends AsyncTask<Void, String, String> {

    /**
     * Called only when the download returned a body; a null result takes the error-snackbar path
     * in onPostExecute instead.
     */
    private ResponseListener callback = null;

    public VersionCheckTask(ResponseListener callback) {
      this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... userData) {
      HttpURLConnection connection = null;
      try {
        URL url = new URL("https://portal.example/noticias/app_android/version/version.php");
        Log.d("StartActivity", "Inicio llamada al servidor");
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        // Each read may block for at most 15000 ms; the connect step keeps its default timeout.
        connection.setReadTimeout(15000);
        connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
        connection.connect();
        InputStream inputStream = connection.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        StringBuilder builder = new StringBuilder();
        String line = "";
        while ((line = reader.readLine()) != null) {
          builder.append(line);
        }
        Log.i("StartActivity", "Mensaje de respuesta: " + builder.toString());
        return builder.toString();
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        // Releases the connection on every path; the inner catch keeps a disconnect failure from
        // escaping the finally block.
        try {
          connection.disconnect();
        } catch (Exception e2) {
          e2.printStackTrace();
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(String contenido) {
      if (contenido != null) {
        callback.onResponse(contenido);
      } else {
        SnackbarHelper snackbar = new SnackbarHelper();
        snackbar.showMessage(splashImage, getString(R.string.error), StartActivity.this);
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            finish();
          }
        }, 5000);
      }
    }
  }

  // Runs the one-time database upgrade and remembers that it was done.
  private void upgradeDatabase() {
    // The "upgradeBD" flag makes the upgrade from 1 to 2 run once per install. The flag is written
    // only after AppResources.upgradeDatabase returns, so a thrown exception leaves it false and
    // the upgrade is tried again on the next launch.
    SharedPreferences sharedPreferences = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
    boolean dbUpgrade = sharedPreferences.getBoolean("upgradeBD", false);
    if (!dbUpgrade) {
      try {
        AppResources.upgradeDatabase(this, AppResources.openDatabase(this), 1, 2);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("upgradeBD", true);
        editor.apply();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }


  public StartActivity() {
  }

  /**
   * Same gate as checkConnectionOnStart, reached from onActivityResult. Online, it runs the
   * version check. Offline, it shows the no-connection snackbar and finishes after 4000 ms.
   */
  private void retryConnectionCheck() {
    if (networkChecker.isConnected()) {
      checkLatestVersion();
    } else {
      SnackbarHelper snackbarHelper = new SnackbarHelper();
      snackbarHelper.showMessage(splashImage, getResources().getString(R.string.sin_conexion_internet), StartActivity.this);
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          finish();
        }
      }, 4000);
    }
  }

  // Compares the installed version with the server's latest and mandatory versions.
  private void checkLatestVersion() {
    // Built before the request so the callback can read the installed version when the reply
    // arrives.
    final VersionInfo versionInfo = new VersionInfo(this);
    try {
      VersionCheckTask task = new VersionCheckTask(new ResponseListener() {
        @Override
        public void onResponse(String response) {
          try {
            // These three plain-text replies are compared ignoring case, and they skip the version
            // check. Any other non-JSON body makes JSONObject throw, and the catch below skips the
            // check in the same way.
            if ((!response.equalsIgnoreCase("El fichero de versi\u00f3n está mal construido")
                && (!response.equalsIgnoreCase("No encuentro el fichero de versi\u00f3n")
                && (!response.equalsIgnoreCase("Error: fallo inesperado de fgets()"))))) {
              // getVersion(1) must return a decimal integer string. Otherwise
              // NumberFormatException is thrown and caught below.
              localVersionCode = Integer.valueOf(versionInfo.getVersion(1));
              // From here the body must be a JSON object whose "ultimaVersion" object holds an int
              // "versionCode" and a string "tipoVersion". A missing key throws JSONException and
              // lands in the catch.
              JSONObject json = new JSONObject(response);
              JSONObject jObject = new JSONObject();
              JSONObject last_version = json.getJSONObject("ultimaVersion");
              latestVersionCode = last_version.getInt("versionCode");
              latestVersionType = last_version.getString("tipoVersion");

              // The mandatory block is optional. Example: local 10 and mandatory 12 "release"
              // gives 10 < 12 and not beta, so the priority dialog shows and the main screen is
              // not opened. With mandatory 12 "beta", control falls through to the latest-version
              // check.
              if (json.has("ultimaVersionObligatoria")) {
                JSONObject mandatory_version = json.getJSONObject("ultimaVersionObligatoria");
                mandatoryVersionCode = mandatory_version.getInt("versionCode");
                mandatoryVersionType = mandatory_version.getString("tipoVersion");
                if (localVersionCode < mandatoryVersionCode && !mandatoryVersionType.equalsIgnoreCase("beta")) {
                  showPriorityUpdateDialog();
                } else {
                  // Example: local 10 with latest 11 "release" records 10, 11 and the type, sets
                  // "actualizacion" true, then opens the main screen. Latest 11 "Beta" matches
                  // ignoring case, so the main screen opens with nothing recorded.
                  if (localVersionCode < latestVersionCode && !latestVersionType.equalsIgnoreCase("beta")) {
                    SharedPreferences.Editor editor = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).edit();
                    editor.putInt("versionCode", localVersionCode);
                    editor.putInt("versionCodeUltima", latestVersionCode);
                    editor.putString("tipoVersionUltima", latestVersionType);
                    editor.putBoolean("actualizacion", true);
                    editor.apply();
                    openMainScreen();
                  } else {
                    openMainScreen();
                  }
                }
              } else {
                // Same latest-version rule as above, used when the reply has no mandatory block.
                if (localVersionCode < latestVersionCode && !latestVersionType.equalsIgnoreCase("beta")) {
                  SharedPreferences.Editor editor = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).edit();
                  editor.putInt("versionCode", localVersionCode);
                  editor.putInt("versionCodeUltima", latestVersionCode);
                  editor.putString("tipoVersionUltima", latestVersionType);
                  editor.putBoolean("actualizacion", true);
                  editor.apply();
                  openMainScreen();
                } else {
                  openMainScreen();
                }
              }
            } else {
              openMainScreen();
            }
          } catch (Exception e) {
            // On a parse failure the main screen opens, as for the server's own error replies.
            e.printStackTrace();
            openMainScreen();
          }
        }
      });
      // Starts the download; the callback is reached later through onPostExecute.
      task.execute();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The positive button opens the store through PlayStoreOpener and dismisses the dialog, and the
   * negative one finishes the activity. Neither button opens the main screen.
   */
  private void showPriorityUpdateDialog() {
    AlertDialog.Builder adb = new AlertDialog.Builder(this);
    adb.setTitle(getResources().getString(R.string.titulo_actualizacion_prioritaria));
    adb.setMessage(getResources().getString(R.string.actualizacion_prioritaria));
    adb.setPositiveButton(getResources().getString(R.string.accion_actualizacion_no_prioritaria), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        PlayStoreOpener playStoreOpener = new PlayStoreOpener(StartActivity.this);
        playStoreOpener.openPlayStore();
        dialog.dismiss();
      }
    });
    adb.setNegativeButton(getResources().getString(R.string.accion_salir), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
      }
    });
    adb.show();
  }

  private void openMainScreen() {
    // Connectivity is checked again at this point. Offline, the splash shows the snackbar and
    // finishes at once, without the 4000 ms delay used by the other gates.
    if (networkChecker.isConnected()) {
      final Intent intent = new Intent(StartActivity.this, InicioActivity.class);
      finish();
      startActivity(intent);
      // Called right after startActivity so the fade applies to this switch.
      overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    } else {
      SnackbarHelper snackbarHelper = new SnackbarHelper();
      snackbarHelper.showMessage(splashImage, getResources().getString(R.string.sin_conexion_internet), StartActivity.this);
      finish();
    }
  }

  /**
   * First gate on launch, called from onCreate; it behaves the same as retryConnectionCheck.
   */
  private void checkConnectionOnStart() {
    if (networkChecker.isConnected()) {
      checkLatestVersion();
    } else {
      SnackbarHelper snackbarHelper = new SnackbarHelper();
      snackbarHelper.showMessage(splashImage, getResources().getString(R.string.sin_conexion_internet), StartActivity.this);
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          finish();
        }
      }, 4000);
    }
  }

  /**
   * Must run after setContentView so findViewById finds the splash view. The cast requires the
   * application object to be a Persistencia, which is told this screen's name.
   */
  private void initViews() {
    networkChecker = new NetworkChecker(this, getApplication());
    preferences = new AppPreferences(this);
    splashImage = findViewById(R.id.fullscreen_content);
    final Persistencia persistencia = (Persistencia) getApplication();
    persistencia.setScreenName("StartActivity");
  }

  // Sends the push registration id to the server and records whether it was accepted.
  private void registerDeviceToken(String token) {
    JSONObject jsonObject = new JSONObject();
    // An empty token sends nothing. The "gcmregid" value is read from preferences, the same value
    // registerTokenIfNeeded passes in as token.
    if (!token.isEmpty()) {
      try {
        jsonObject.put("gcmregid", preferences.getRegistrationId());
      } catch (Exception e) {
        e.printStackTrace();
      }
      JsonPostTask postTask = new JsonPostTask(getApplicationContext(), "https://portal.example/noticias/app_android/gcm/registrar_dispositivo.php",
        new ResponseListener() {
          @Override
          public void onResponse(String response) {
            // "Dispositivo registrado." and "Ese dispositivo ya está registrado." both mark the id
            // as sent. Any other reply, compared exactly, clears the flag, so the next launch
            // posts it again.
            if (response.equals("Dispositivo registrado.")) {
              Log.d("StartActivity", "RegistroID GCM almacenado en el servidor.");
            } else if (!response.equals("Ese dispositivo ya está registrado.")) {
              preferences.setGcmIdSent(false);
              return;
            }
            preferences.setGcmIdSent(true);

          }
        });
      Log.d("StartActivity", "JSONEnviarIDServidor preparado");
      postTask.execute(jsonObject);
    }
  }

  private void registerTokenIfNeeded() {
    Log.d("StartActivity", "Token Firebase obtenido");
    // Skips the request once the server has accepted the id; the messaging service's onNewToken
    // clears this flag for each new token.
    if (!preferences.isGcmIdSent()) {
      registerDeviceToken(preferences.getRegistrationId());
    }
  }

  @Override
  protected void onActivityResult(int codeRequest, int codeResult, Intent data) {
    super.onActivityResult(codeRequest, codeResult, data);
    // Request code 1 retries the connection check whether or not the package lookup succeeds; the
    // lookup only changes which line is logged.
    if (codeRequest == 1) {
      try {
        getPackageManager().getPackageInfo("es.talrolor.mindalia_television", PackageManager.GET_ACTIVITIES);
        Log.d("StartActivity", "Aplicacion actualizada/instalada");
        retryConnectionCheck();
      } catch (PackageManager.NameNotFoundException e) {
        Log.d("StartActivity", "Aplicacion no actualizada/instalada");
        retryConnectionCheck();
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Layout comes before initViews, and initViews comes before anything that uses its fields.
    // checkConnectionOnStart only starts the version download, so the token registration does not
    // wait for it.
    super.onCreate(savedInstanceState);
    getSupportActionBar().hide();
    setContentView(R.layout.activity_start);
    initViews();
    upgradeDatabase();
    checkConnectionOnStart();
    registerTokenIfNeeded();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // For request code 0, the version check runs regardless of what was granted, and the
    // show-dialog flag is set.
    if (requestCode == 0) {
      if (grantResults.length > 0) {
        int grantResult = grantResults[0];
      }
      checkLatestVersion();
      preferences.setShowDialog(true);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Reports the screen on each resume; an analytics failure is only logged and does not stop the
    // splash.
    try {
      AnalyticsTracker.Companion.getLazyInstance().trackScreen(this, "Pantalla de Carga Inicial");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
