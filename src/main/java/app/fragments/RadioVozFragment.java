/*
 * Plays one live audio stream with ExoPlayer and keeps its state in step with the Persistencia
 * application object and two notification services. onCreateView reads the shared playing flags
 * and, when online with nothing playing, shows a connecting dialog and calls startPlayback; the
 * play and stop buttons go through onClick to startPlayback and pausePlayback. startPlayback
 * builds a fresh player in preparePlayer, stores it in the application object, stops the other
 * radio's service and starts NotificationServiceRadioVoz. pausePlayback reads the player back from
 * the application object, while full teardown happens only when requestStop sets stopRequested
 * before calling onStop, which is what cancelling the connecting dialog does.
 */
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

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import com.google.android.material.snackbar.Snackbar;

import es.talrolor.mindalia_television.R;
import es.talrolor.mindalia_television.utils.AnalyticsTracker;
import es.talrolor.mindalia_television.utils.NetworkChecker;
import es.talrolor.mindalia_television.utils.NotificationServiceRadio;
import es.talrolor.mindalia_television.utils.NotificationServiceRadioVoz;
import es.talrolor.mindalia_television.utils.Persistencia;
import es.talrolor.mindalia_television.utils.SnackbarHelper;

/**
 * Acts as the click listener for both buttons; onClick picks the action from the view id.
 */
public class RadioVozFragment extends Fragment implements View.OnClickListener {
    private ProgressDialog progressDialog;
    /**
     * Set only by requestStop and cleared at the end of onStop's teardown branch; it is what
     * separates a deliberate stop from a lifecycle onStop.
     */
    private boolean stopRequested = false;
    private String streamUrl = System.getProperty("radio.voz.url", "http://203.0.113.10:8010/live");
    /**
     * Parsed once, when the fragment is constructed, from the radio.voz.url system property or the
     * built-in default; startPlayback hands this Uri to preparePlayer on every play.
     */
    private Uri streamUri = Uri.parse(System.getProperty("radio.voz.url", "http://203.0.113.10:8010/live"));
    private ImageView playButton;
    private ImageView stopButton;
    private View rootView;
    /**
     * Captured in onAttach; preparePlayer, pausePlayback, startPlayback and onStop use it to reach
     * the Persistencia application object and to stop services, so they need the fragment to be
     * attached.
     */
    private Context context;
    /**
     * The current player: preparePlayer replaces it, pausePlayback reloads it from the application
     * object, and onStop's teardown releases it and sets it to null.
     */
    private SimpleExoPlayer player;
    private NetworkChecker networkChecker;

    /**
     * Registered on each new player in preparePlayer; every callback only writes to the log, and
     * none changes playback or the buttons.
     */
    private Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onPositionDiscontinuity(int reason) {
            Log.i("RadioVozFragment", "onPositionDiscontinuity");
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.i("RadioVozFragment", "onPlayerStateChanged: playWhenReady = " + String.valueOf(playWhenReady)
                    + " playbackState = " + playbackState);

            // The numbers match ExoPlayer's playback states as the log texts name them: 1 idle, 2
            // buffering, 3 ready, 4 ended; any other value logs nothing.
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
        public void onLoadingChanged(boolean isLoading) {
            Log.i("RadioVozFragment", "onLoadingChanged");
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            Log.i("RadioVozFragment", "onTracksChanged");
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Errors are only logged, so the buttons keep whatever state startPlayback left them
            // in.
            Log.i("RadioVozFragment", "onPlaybackError: " + error.getMessage());
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            Log.i("RadioVozFragment", "onTimelineChanged");
        }
    };

    /**
     * Prepara el cliente ExoPlayer para el stream de audio
     */
    private void preparePlayer(Uri uri) {
        // Create Exoplayer
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
        DefaultLoadControl loadControl = new DefaultLoadControl();
        // Every call builds a new player and overwrites the field, releasing the one a pause left
        // there. startPlayback calls this on each play press.
        if (player != null) player.release();
        player = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).setLoadControl(loadControl).build();

        // Util.getUserAgent builds the user agent sent with the stream requests from the activity
        // and this label.
        DefaultDataSourceFactory baseDataSourceFactory = new DefaultDataSourceFactory(context,
                Util.getUserAgent(getActivity(), "exoPlayerSolvanaRadioVoz"));
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

        // A progressive source reads the URI as one continuous stream, which fits a live audio
        // feed with no manifest; the extractors factory detects the container format.
        ProgressiveMediaSource audioSource = new ProgressiveMediaSource.Factory(baseDataSourceFactory,
                extractorsFactory).createMediaSource(MediaItem.fromUri(uri));
        // Set listener
        player.addListener(playerListener);
        // Prepare the player with the source.
        player.prepare(audioSource);

        ((Persistencia) context.getApplicationContext()).setPlayer(player);
    }

    private void initViews() {
        playButton = (ImageView) rootView.findViewById(R.id.btnPlayRadio);
        stopButton = (ImageView) rootView.findViewById(R.id.btnStopRadio);
        // NetworkChecker is created here, so initViews must run before onCreateView or onClick
        // call isConnected.
        networkChecker = new NetworkChecker(getActivity(), getActivity().getApplication());
    }

    private void setListeners() {
        playButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
    }

    /**
     * Arrancamos el servicio de notificación
     */
    public static void startRadioService(Activity activity) {
        // When the fragment is detached, getActivity returns null and the call does nothing.
        if (activity != null) {
            // Paramos el servicio de la radio
            try {
                Intent stopIntent = new Intent(activity, NotificationServiceRadio.class);
                // Stopping the other radio's service before starting this one keeps both
                // notification services from running together; a failure here is only logged, and
                // the start below still happens.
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
            // The player is read back from the application object, so the pause acts on the player
            // startPlayback registered there; if getPlayer returns null, the exception is caught
            // and the buttons stay as they were.
            player = ((Persistencia) context.getApplicationContext()).getPlayer();
            // Pausing keeps the player prepared rather than releasing it; the buttons then flip so
            // only play is enabled.
            player.setPlayWhenReady(false);
            playButton.setEnabled(true);
            stopButton.setEnabled(false);
            Snackbar.make(stopButton, context.getResources().getString(R.string.musica_pausada), Snackbar.LENGTH_LONG).show();
            // Informamos de que la voz ya no está sonando
            ((Persistencia) context.getApplicationContext()).setVozPlaying(false);
            NotificationServiceRadioVoz.foregroundStarted = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startPlayback() {
        try {
            // Analytics failures are logged and never stop playback from starting.
            AnalyticsTracker.Companion.getLazyInstance().trackScreen(getActivity(), "Solvana Rádio Voz");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // An exception from here on skips every remaining step, leaving the buttons and flags
            // unchanged even though a new player may already exist.
            preparePlayer(streamUri);
            // Paramos el servicio de la radio
            try {
                Intent stopIntent = new Intent(context, NotificationServiceRadio.class);
                context.stopService(stopIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // build() returns a player, so this branch runs whenever preparePlayer finished
            // without throwing.
            if (player != null) {
                playButton.setEnabled(false);
                stopButton.setEnabled(true);
                // With playWhenReady set, audio starts as soon as the player reaches the ready
                // state.
                player.setPlayWhenReady(true);
                startRadioService(getActivity());
                Snackbar.make(playButton, getActivity().getResources().getString(R.string.musica_reproduciendo), Snackbar.LENGTH_LONG).show();
                // Informar a los listeners de que está sonando la voz
                ((Persistencia) context.getApplicationContext()).setVozPlaying(true);
                // Both flags are set together so the application object and the service class
                // agree that the voice stream is playing.
                NotificationServiceRadioVoz.foregroundStarted = true;
                // Dismissing last keeps the connecting dialog up until every earlier step has
                // succeeded.
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used as the connecting dialog's cancel handler; teardown runs through onStop rather than
     * through a separate method.
     */
    public void requestStop() {
        try {
            // The flag must be set before onStop so the teardown branch runs. onStop clears it again.
            stopRequested = true;
            onStop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Teardown happens only after requestStop. A plain onStop call leaves the player and services
        // running.
        if (stopRequested) {
            try {
                // Informamos de que la voz ya no está sonando
                ((Persistencia) context.getApplicationContext()).setVozPlaying(false);
                playButton.setEnabled(true);
                stopButton.setEnabled(false);
                // Paramos el player
                player.stop();
                player.release();
                // Clearing the field after release keeps preparePlayer's release check from
                // releasing this player a second time on the next play.
                player = null;
                // Eliminamos la notificación
                Intent stopIntent = new Intent(getActivity(), NotificationServiceRadioVoz.class);
                context.stopService(stopIntent);
                NotificationServiceRadioVoz.foregroundStarted = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reset outside the try so a failed teardown does not leave every later onStop call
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, then returned at the end so the container adds it after its
        // old children are removed below.
        rootView = inflater.inflate(R.layout.fragment_radio_voz, container, false);
        if (container != null) {
            container.removeAllViews();
            container.clearDisappearingChildren();
        }
        // Registramos el fragmento en la aplicación
        Persistencia persistencia = ((Persistencia) getActivity().getApplication());
        // The cast requires the fragment under tag "RadioVozFragment" to be a RadioVozFragment or
        // null.
        persistencia.setVozListener((RadioVozFragment) getActivity().getSupportFragmentManager().findFragmentByTag("RadioVozFragment"));
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.mindalia_radio_voz));
        // Guardamos la pantalla actual
        ((Persistencia) getActivity().getApplication()).setScreenName("RadioVozFragment");
        // This is the other radio's playing flag. When it is true, both
        // buttons are disabled so the two streams never play together.
        boolean radioPlaying = ((Persistencia) getActivity().getApplication()).isRadioPlaying();
        // Both flags live in the application object, so they outlast this fragment; coming back to
        // this screen while the stream plays does not restart it.
        boolean vozPlaying = ((Persistencia) getActivity().getApplication()).isVozPlaying();
        initViews();
        setListeners();
        // Stop starts disabled; only the branch that finds this stream playing, or a successful
        // startPlayback, enables it.
        stopButton.setEnabled(false);
        // Comprobamos si hay red
        if (networkChecker.isConnected()) {
            if (!radioPlaying) {
                if (!vozPlaying) {
                    // The dialog must exist before startPlayback, whose success path dismisses it.
                    showConnectingDialog();
                    startPlayback();
                } else {
                    playButton.setEnabled(false);
                    stopButton.setEnabled(true);
                }
            } else {
                new SnackbarHelper().showMessage(stopButton, this.getString(R.string.radio_reproduciendo), getActivity());
                playButton.setEnabled(false);
                // With the other radio playing, both buttons stay off, so neither can be pressed
                // on this view.
                stopButton.setEnabled(false);
            }
        } else {
            // Offline, nothing starts and play stays enabled, so the user can retry through
            // onClick once connected.
            Snackbar.make(stopButton, getActivity().getResources().getString(R.string.sin_conexion_internet), Snackbar.LENGTH_LONG).show();
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPlayRadio:
                // Connectivity is checked again at click time because it may have changed since
                // the view was built.
                if (networkChecker.isConnected()) {
                    startPlayback();
                } else {
                    Snackbar.make(stopButton, getActivity().getResources().getString(R.string.sin_conexion_internet), Snackbar.LENGTH_LONG).show();
                }
                break;
            case R.id.btnStopRadio:
                // Stop only pauses; releasing the player and stopping the notification service
                // happen only through requestStop.
                pausePlayback();
                break;
        }
    }

    /**
     * Mostramos un diálogo indicando que se está conectando con el stream de audio
     */
    public void showConnectingDialog() {
        // Each call replaces the field with a new dialog, and startPlayback dismisses whichever
        // one is current.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getActivity().getResources().getString(R.string.titulo_radio));
        progressDialog.setMessage(getActivity().getResources().getString(R.string.conectando_radio));
        // Back or a touch outside cancels the dialog, and cancelling calls requestStop, so giving
        // up on the connection also tears down the player and the service.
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
