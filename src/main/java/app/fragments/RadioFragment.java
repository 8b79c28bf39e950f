/*
 * Plays a live audio stream with ExoPlayer and keeps the play and stop buttons and a notification
 * service in step with it. The player is stored in the Persistencia application object as well as
 * in the player field, and flags there for whether radio or voz is playing decide in onCreateView
 * whether to start playback, show the running state or disable both buttons. startPlayback builds
 * a player through startPlayer, stops the voz service and starts the radio service; stopPlayback
 * only pauses. requestStop, which cancelling the connecting dialog calls, runs the teardown in
 * onStop that releases the player and stops the service. context is set in onAttach and used by
 * most methods, so they need the fragment attached.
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

public class RadioFragment extends Fragment implements View.OnClickListener {

    /**
     * Created by showConnectingDialog and dismissed by startPlayback once playback is requested.
     */
    private ProgressDialog connectingDialog;

    private Context context;
    private ImageView playButton;
    private ImageView stopButton;
    /**
     * Makes onStop tear playback down only when requestStop asked for it; an ordinary lifecycle
     * stop leaves the stream playing.
     */
    private boolean stopRequested = false;
    private SimpleExoPlayer player;
    /**
     * Taken from the radio.url system property, with a built-in default when it is not set.
     */
    private String streamUrl = System.getProperty("radio.url", "http://203.0.113.10:8020/live");
    /**
     * Parsed once when the fragment is constructed and reused by every startPlayback.
     */
    private Uri streamUri = Uri.parse(streamUrl);
    private View rootView;
    private NetworkChecker networkChecker;

    // Builds the player for the stream and stores it in the application
    private void startPlayer(Uri uri) {
        // A new track selector and load control are made per player; none is shared between calls.
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
        DefaultLoadControl loadControl = new DefaultLoadControl();
        // Each call builds a new player and replaces the one stored in the application. The one a
        // pause left in the field is released first.
        if (player != null) player.release();
        // Built with the attached context, so this needs onAttach to have run.
        player = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "exoPlayerPortalRadio"));
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // A single progressive source over the stream's URI, not an adaptive one.
        ProgressiveMediaSource audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(uri));
        // The listener only logs, so player errors never change the buttons or flags.
        player.addListener(playerListener);
        // Prepares without playing; startPlayback starts sound by setting playWhenReady
        // afterwards.
        player.prepare(audioSource);
        ((Persistencia) context.getApplicationContext()).setPlayer(player);
    }

    /**
     * Logs player events only; it changes no fragment or application state.
     */
    private Player.EventListener playerListener = new Player.EventListener() {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

            Log.i("RadioFragment", "onPlayerStateChanged: playWhenReady = " + String.valueOf(playWhenReady)
                    + " playbackState = " + playbackState);
            String stateString = null;

            // Maps the playback state numbers 1 to 4 to the names logged beside them; any other
            // value returns without the second log line.
            switch (playbackState) {
                case 1:
                    stateString = "ExoPlayer.STATE_IDLE";
                    break;

                case 2:
                    stateString = "ExoPlayer.STATE_BUFFERING";
                    break;

                case 3:
                    stateString = "ExoPlayer.STATE_READY";
                    break;

                case 4:
                    stateString = "ExoPlayer.STATE_ENDED";
                    break;

                default:
                    return;
            }

            Log.d("RadioFragment", stateString);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            Log.i("RadioFragment","onPositionDiscontinuity");
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            Log.i("RadioFragment", "onTimelineChanged");
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            Log.i("RadioFragment","onTracksChanged");
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            Log.i("RadioFragment","onLoadingChanged");
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Log.i("RadioFragment","onPlaybackError: " + error.getMessage());
        }
    };

    /**
     * Must run after rootView is inflated; the network checker uses the current activity and
     * application.
     */
    private void initViews() {
        playButton = (ImageView)rootView.findViewById(R.id.btnPlayRadio);
        stopButton = (ImageView)rootView.findViewById(R.id.btnStopRadio);
        networkChecker = new NetworkChecker(getActivity(), getActivity().getApplication());
    }

    private void setListeners() {
        playButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
    }
    /**
     * Static, so it can be called with any activity; a null activity does nothing. The voz service
     * is stopped first, with any error logged, and then the radio service is started with the
     * foreground action.
     */
    public static void startRadioService(Activity activity) {

        if (activity != null) {

            try {
                activity.stopService(new Intent(activity, NotificationServiceRadioVoz.class));
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            Intent notifIntent = new Intent(activity, NotificationServiceRadio.class);
            notifIntent.setAction("es.talrolor.mindalia_television.action.startforeground");
            activity.startService(notifIntent);
        }
    }

    /**
     * Pauses by clearing playWhenReady on the player stored in the application, which stays
     * prepared. Only the service's static foregroundStarted flag is cleared; the service itself
     * keeps running. Any exception, such as no stored player, is logged and the remaining steps
     * are skipped.
     */
    public void stopPlayback() {

        try {
            // Reassigns the field from the application, so the pause acts on the stored player
            // even if the field held another one.
            player = ((Persistencia) context.getApplicationContext()).getPlayer();
            player.setPlayWhenReady(false);
            playButton.setEnabled(true);
            stopButton.setEnabled(false);

            Snackbar snackbar = Snackbar.make(stopButton, context.getResources().getString(R.string.musica_pausada), Snackbar.LENGTH_LONG);
            snackbar.show();

            ((Persistencia) context.getApplicationContext()).setRadioPlaying(false);
            NotificationServiceRadio.foregroundStarted = false;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tracks the screen, builds a new player, stops the voz service, then enables stop, starts
     * sound, starts the radio service, shows a message and marks the radio playing. A failure in
     * any step is logged, and the steps after it do not run.
     */
    public void startPlayback() {

        try {
            AnalyticsTracker.Companion.getLazyInstance().trackScreen(getActivity(), "Portal R\u00e1dio");
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        try {
            // Replaces any earlier player, so pressing play while paused starts the stream again
            // from a fresh connection.
            startPlayer(streamUri);
            try {
                context.stopService(new Intent(context, NotificationServiceRadioVoz.class));
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            // startPlayer always assigns player unless it throws, and a throw skips this block
            // through the outer catch.
            if (player != null) {
                playButton.setEnabled(false);
                stopButton.setEnabled(true);
                player.setPlayWhenReady(true);
                startRadioService(getActivity());
                Snackbar snackbar = Snackbar.make(playButton, context.getResources().getString(R.string.musica_reproduciendo), Snackbar.LENGTH_LONG);
                snackbar.show();

                ((Persistencia) context.getApplicationContext()).setRadioPlaying(true);
                NotificationServiceRadio.foregroundStarted = true;
                // Closes the connecting dialog that onCreateView opened before calling this
                // method.
                connectingDialog.dismiss();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets the flag and then calls onStop directly so its teardown branch runs; errors are logged.
     */
    public void requestStop() {
        try {
            stopRequested = true;
            this.onStop();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With stopRequested set, it marks radio not playing, resets the buttons, stops and releases
     * the player, clears the field and stops the radio service. If the player is already null, the
     * exception is logged and the later steps are skipped, but the flag is still reset because the
     * reset sits outside the try.
     */
    @Override
    public void onStop() {

        super.onStop();

        if(stopRequested) {

            try {
                ((Persistencia) context.getApplicationContext()).setRadioPlaying(false);
                playButton.setEnabled(true);
                stopButton.setEnabled(false);
                player.stop();
                player.release();
                player = null;
                context.stopService(new Intent(context, NotificationServiceRadio.class));
                NotificationServiceRadio.foregroundStarted = false;
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            stopRequested = false;
        }
    }

    /**
     * Keeps the context that the player, the services and the messages use until the fragment
     * detaches.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reads the application's radio and voz flags, then picks one of four starts. Online with
     * nothing playing, it shows the dialog and starts playback; online with radio already playing,
     * it enables only stop; online with voz playing, it shows a message and disables both buttons.
     * Offline, it shows a message and leaves play enabled and stop disabled.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_radio, container, false);
        // Clears views already in the container before this view is added.
        if (container != null) {
            container.removeAllViews();
            container.clearDisappearingChildren();
        }
        ((Persistencia) getActivity().getApplication()).setRadioListener((RadioFragment) getActivity().getSupportFragmentManager().findFragmentByTag("RadioFragment"));
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.mindalia_radio));
        ((Persistencia) getActivity().getApplication()).setScreenName("RadioFragment");

        boolean radioPlaying = ((Persistencia) getActivity().getApplication()).isRadioPlaying();
        boolean vozPlaying = ((Persistencia) getActivity().getApplication()).isVozPlaying();

        initViews();
        setListeners();
        // Stop starts disabled; only the branches below enable it.
        stopButton.setEnabled(false);

        if (networkChecker.isConnected()) {
            if (!vozPlaying) {
                if (!radioPlaying) {
                    showConnectingDialog();
                    startPlayback();
                } else {
                    playButton.setEnabled(false);
                    stopButton.setEnabled(true);
                }
            }
            else {
                SnackbarHelper helper = new SnackbarHelper();
                helper.showMessage(stopButton, getString(R.string.radio_reproduciendo), getActivity());
                playButton.setEnabled(false);
                stopButton.setEnabled(false);
            }
        }
        else {
            Snackbar snackbar = Snackbar.make(stopButton, getActivity().getResources().getString(R.string.sin_conexion_internet), Snackbar.LENGTH_LONG);
            snackbar.show();
        }

        return rootView;
    }

    /**
     * Play starts the stream only when online and otherwise shows the offline message; stop pauses
     * without any network check.
     */
    @Override
    public void onClick(View view) {

        switch(view.getId()) {

            case R.id.btnPlayRadio:

                if (networkChecker.isConnected()) {
                    startPlayback();
                }
                else {
                    Snackbar snackbar = Snackbar.make(stopButton, getActivity().getResources().getString(R.string.sin_conexion_internet), Snackbar.LENGTH_LONG);
                    snackbar.show();
                }
            break;

            case R.id.btnStopRadio:
                stopPlayback();
                break;

            default:
        }
    }

    /**
     * Each call makes a new dialog and overwrites the field. Cancelling it with back or an outside
     * touch calls requestStop, which releases the player being connected and stops the radio
     * service.
     */
    public void showConnectingDialog() {

        connectingDialog = new ProgressDialog (getActivity());
        connectingDialog.setTitle(getActivity().getResources().getString(R.string.titulo_radio));
        connectingDialog.setMessage(getActivity().getResources().getString(R.string.conectando_radio));
        connectingDialog.setCancelable(true);
        connectingDialog.setCanceledOnTouchOutside(true);
        connectingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel (DialogInterface dialog){
                requestStop();
            }
        });
        connectingDialog.show();
    }
}
