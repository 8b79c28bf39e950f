package app.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import c.a.a.b.r;
import c.a.a.b.s;

import com.google.android.material.snackbar.Snackbar;

import es.talrolor.mindalia_television.R;
import es.talrolor.mindalia_television.utils.AnalyticsTracker;
import es.talrolor.mindalia_television.utils.NetworkChecker;
import es.talrolor.mindalia_television.utils.NotificationServiceRadio;
import es.talrolor.mindalia_television.utils.NotificationServiceRadioVoz;
import es.talrolor.mindalia_television.utils.Persistencia;
import es.talrolor.mindalia_television.utils.SnackbarHelper;

/**
 * Plays the live audio stream and keeps the shared playback flags in Persistencia in step with the
 * buttons and notification services.
 */
public class RadioFragment2 extends Fragment implements View.OnClickListener {
    private ProgressDialog progressDialog;
    private boolean stopRequested = false;
    private String streamUrl = "http://203.0.113.10:8010/live";
    private Uri streamUri = Uri.parse("http://203.0.113.10:8010/live");
    private ImageView playButton;
    private ImageView stopButton;
    private View rootView;
    private Context context;
    private r player;
    private NetworkChecker networkChecker;

    /**
     * Only logs player callbacks. Errors are logged too, so the buttons keep whatever state
     * startPlayback or pausePlayback set.
     */
    private c.a.a.b.e_2.a_2 playerListener = new c.a.a.b.e_2.a_2() {
        @Override
        public void a() {
            Log.i("RadioVozFragment", "onPositionDiscontinuity");
        }

        @Override
        public void b(boolean playWhenReady, int playbackState) {
            Log.i("RadioVozFragment", "onPlayerStateChanged: playWhenReady = " + String.valueOf(playWhenReady)
                    + " playbackState = " + playbackState);

            // Codes 1 to 4 are logged under the names shown; any other value logs nothing.
            switch (playbackState) {
                case 1:
                    Log.d("RadioVozFragment", "ExoPlayer.STATE_IDLE");
                    break;
                case 4:
                    Log.d("RadioVozFragment", "ExoPlayer.STATE_ENDED");
                    break;
                case 3:
                    Log.d("RadioVozFragment", "ExoPlayer.STATE_READY");
                    break;
                case 2:
                    Log.d("RadioVozFragment", "ExoPlayer.STATE_BUFFERING");
                    break;
            }
        }

        @Override
        public void c(boolean isLoading) {
            Log.i("RadioVozFragment", "onLoadingChanged");
        }

        @Override
        public void d(c.a.a.b.z.i trackGroups, c.a.a.b.b0.f_2 trackSelections) {
            Log.i("RadioVozFragment", "onTracksChanged");
        }

        @Override
        public void e(c.a.a.b.d_2 error) {
            Log.i("RadioVozFragment", "onPlaybackError: " + error.getMessage());
        }

        @Override
        public void f(s timeline, Object manifest) {
            Log.i("RadioVozFragment", "onTimelineChanged");
        }
    };

    /**
     * Prepara el cliente ExoPlayer para el stream de audio
     */
    private void preparePlayer(Uri uri) {
        // Create Exoplayer
        c.a.a.b.b0.b_2 trackSelector = new c.a.a.b.b0.b_2();
        c.a.a.b.c_2 loadControl = new c.a.a.b.c_2();
        // Every call builds a new player and overwrites the field. startPlayback calls this on
        // each play press.
        player = c.a.a.b.f_2.a(context, trackSelector, loadControl);

        c.a.a.b.c0.j baseDataSourceFactory = new c.a.a.b.c0.j(context,
                c.a.a.b.d0.s.l(j(), "exoPlayerSolvanaRadioVoz"));
        c.a.a.b.w.c_2 extractorsFactory = new c.a.a.b.w.c_2();

        c.a.a.b.z.b_2 audioSource = new c.a.a.b.z.b_2(uri, baseDataSourceFactory,
                extractorsFactory, null, null);
        // Set listener
        player.c(playerListener);
        // Prepare the player with the source.
        player.g(audioSource);

        ((Persistencia) context.getApplicationContext()).setDataStore(player);
    }

    private void initViews() {
        playButton = (ImageView) rootView.findViewById(R.id.btnPlayRadio);
        stopButton = (ImageView) rootView.findViewById(R.id.btnStopRadio);
        networkChecker = new NetworkChecker(j(), j().getApplication());
    }

    private void setListeners() {
        playButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
    }

    /**
     * Arrancamos el servicio de notificación
     */
    public static void startRadioService(Activity activity) {
        if (activity != null) {
            // Paramos el servicio de la radio
            try {
                Intent stopIntent = new Intent(activity, NotificationServiceRadio.class);
                activity.stopService(stopIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent serviceIntent = new Intent(activity, NotificationServiceRadioVoz.class);
            serviceIntent.setAction("es.talrolor.mindalia_television.action.startforeground");
            activity.startService(serviceIntent);
        }
    }

    public void pausePlayback() {
        try {
            // Taken from Persistencia rather than the field, since onCreateView does not prepare a
            // player when voice is already playing.
            player = ((Persistencia) context.getApplicationContext()).getDataStore();
            player.b(false);
            playButton.setEnabled(true);
            stopButton.setEnabled(false);
            Snackbar.make(stopButton, context.getResources().getString(R.string.musica_pausada), Snackbar.LENGTH_LONG).N();
            // Informamos de que la voz ya no está sonando
            ((Persistencia) context.getApplicationContext()).setVozPlaying(false);
            NotificationServiceRadioVoz.foregroundStarted = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startPlayback() {
        // Tracking sits in its own try so an analytics failure cannot block playback.
        try {
            AnalyticsTracker.Companion.getLazyInstance().trackScreen(j(), "Solvana Rádio Voz");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            preparePlayer(streamUri);
            // Paramos el servicio de la radio
            try {
                Intent stopIntent = new Intent(context, NotificationServiceRadio.class);
                context.stopService(stopIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // preparePlayer always assigns player, so this only skips when that call threw. In
            // that case the outer catch has already been taken.
            if (player != null) {
                playButton.setEnabled(false);
                stopButton.setEnabled(true);
                player.b(true);
                startRadioService(j());
                Snackbar.make(playButton, j().getResources().getString(R.string.musica_reproduciendo), Snackbar.LENGTH_LONG).N();
                // Informar a los listeners de que está sonando la voz
                ((Persistencia) context.getApplicationContext()).setVozPlaying(true);
                NotificationServiceRadioVoz.foregroundStarted = true;
                // Kept last: if it throws, the button, service and flag updates above have already
                // been applied.
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestStop() {
        try {
            // The flag must be set before E0 so the teardown branch runs. E0 clears it again.
            stopRequested = true;
            E0();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void E0() {
        super.E0();
        // Teardown happens only after requestStop. A plain E0 call leaves the player and services
        // running.
        if (stopRequested) {
            try {
                // Informamos de que la voz ya no está sonando
                ((Persistencia) context.getApplicationContext()).setVozPlaying(false);
                playButton.setEnabled(true);
                stopButton.setEnabled(false);
                // Paramos el player
                player.stop();
                player.a();
                // Cleared so the old instance is not reused. The next startPlayback builds a fresh
                // one.
                player = null;
                // Eliminamos la notificación
                Intent stopIntent = new Intent(j(), NotificationServiceRadio.class);
                context.stopService(stopIntent);
                NotificationServiceRadio.foregroundStarted = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reset outside the try so a failed teardown does not leave every later E0 call
            // stopping playback.
            stopRequested = false;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void g0(Bundle savedInstanceState) {
        super.g0(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_radio_voz, container, false);
        if (container != null) {
            // Removes views that earlier fragments left in the same container before this layout
            // is shown.
            container.removeAllViews();
            container.clearDisappearingChildren();
        }
        // Registramos el fragmento en la aplicación
        Persistencia persistencia = ((Persistencia) j().getApplication());
        // The cast requires the fragment under tag "RadioVozFragment" to be a RadioFragment2 or
        // null.
        persistencia.setVozListener((RadioFragment2) j().r().Y("RadioVozFragment"));
        ((AppCompatActivity) j()).A().x(j().getResources().getString(R.string.mindalia_radio_voz));
        // Guardamos la pantalla actual
        ((Persistencia) j().getApplication()).setScreenName("RadioVozFragment");
        // Despite the variable name, this is the other radio's playing flag. When it is true, both
        // buttons are disabled so the two streams never play together.
        boolean pausado = ((Persistencia) j().getApplication()).isRadioPlaying();
        boolean reproduciendo = ((Persistencia) j().getApplication()).isVozPlaying();
        initViews();
        setListeners();
        stopButton.setEnabled(false);
        // Comprobamos si hay red
        if (networkChecker.isConnected()) {
            if (!pausado) {
                // Starts automatically only when nothing is playing. If voice is already playing,
                // only the buttons are restored.
                if (!reproduciendo) {
                    showConnectingDialog();
                    startPlayback();
                } else {
                    playButton.setEnabled(false);
                    stopButton.setEnabled(true);
                }
            } else {
                new SnackbarHelper().showMessage(stopButton, this.K(R.string.radio_reproduciendo), j());
                playButton.setEnabled(false);
                stopButton.setEnabled(false);
            }
        } else {
            // Offline leaves play enabled, so the user can retry. onClick checks the network
            // again.
            Snackbar.make(stopButton, j().getResources().getString(R.string.sin_conexion_internet), Snackbar.LENGTH_LONG).N();
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPlayRadio:
                if (networkChecker.isConnected()) {
                    startPlayback();
                } else {
                    Snackbar.make(stopButton, j().getResources().getString(R.string.sin_conexion_internet), Snackbar.LENGTH_LONG).N();
                }
                break;
            case R.id.btnStopRadio:
                pausePlayback();
                break;
        }
    }

    /**
     * Mostramos un diálogo indicando que se está conectando con el stream de audio
     */
    public void showConnectingDialog() {
        progressDialog = new ProgressDialog(j());
        progressDialog.setTitle(j().getResources().getString(R.string.titulo_radio));
        progressDialog.setMessage(j().getResources().getString(R.string.conectando_radio));
        // Back or an outside touch cancels the dialog. That goes through requestStop and tears
        // down the player that startPlayback just prepared.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                requestStop();
            }
        });
        progressDialog.show();
    }
}
