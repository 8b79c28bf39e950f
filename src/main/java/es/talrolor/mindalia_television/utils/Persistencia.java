/*
 * Application subclass that keeps process-wide values shared by screens and services: the radio
 * and voice fragments, which the two notification services read by casting getApplication() to
 * this class, plus the player, pending article and video flags, screen name and search flag. Each
 * value is a plain field reached through a getter and setter and lasts only as long as the
 * process. It also installs MultiDex and Stetho at startup.
 */
package es.talrolor.mindalia_television.utils;

import android.app.Application;
import android.content.Context;

import app.fragments.RadioFragment;
import app.fragments.RadioVozFragment;
import app.model.Article;

import androidx.multidex.MultiDex;

import com.google.android.exoplayer2.SimpleExoPlayer;

import com.facebook.stetho.Stetho;

/**
 * Application object holding process-wide state: the radio and voice fragments, playback flags,
 * screen name and player. Anything stored here outlives individual screens.
 */
public class Persistencia extends Application {
    /**
     * This class only stores and returns the player; nothing here creates or releases it.
     */
    private SimpleExoPlayer player;

    // Control de la radio
    private String pendingVideoId = "";
    /**
     * Stays null, and getSession returns null, until setSession is called.
     */
    private Article session;
    /**
     * The live radio fragment; NotificationServiceRadio hands it to stopRadio, pauseRadio and
     * playRadio, which stop the service instead when it is null.
     */
    private RadioFragment radioListener;
    private RadioVozFragment vozListener;
    /**
     * Every flag in this declaration starts false; only articlePending and videoPending say so
     * explicitly, and radioPlaying relies on the Java default.
     */
    private boolean radioPlaying, articlePending = false, videoPending = false;
    private boolean vozPaused, vozPlaying, vozStarted = false;

    /**
     * getScreenName returns an empty string, not null, until setScreenName stores another value.
     */
    private String screenName = "";
    private boolean returningFromDetail, searching;

    public String getScreenName() { return screenName; }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install runs here because attachBaseContext is the earliest application hook,
        // before onCreate and before classes from secondary dex files are loaded.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void setRadioEnabled(boolean enabled) { }

    public void setVozEnabled(boolean enabled) { }

    /**
     * Setters y getters
     */
    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Para probar y monitorizar rápido la base de datos se utiliza esta librería.
        Stetho.initializeWithDefaults(this);
    }

    public String getPendingVideoId() {
        return pendingVideoId;
    }

    public void setPendingVideoId(String pendingVideoId) {
        this.pendingVideoId = pendingVideoId;
    }

    public Article getSession() {
        return session;
    }

    public RadioFragment getRadioListener() {
        return radioListener;
    }

    /**
     * Read by NotificationServiceRadioVoz on every stop, pause and play action; a null here makes
     * that service stop itself.
     */
    public RadioVozFragment getVozListener() {
        return vozListener;
    }

    public boolean isRadioPlaying() {
        return radioPlaying;
    }

    public boolean isArticlePending() {
        return articlePending;
    }

    public boolean isVideoPending() {
        return videoPending;
    }

    public boolean isVozPaused() {
        return vozPaused;
    }

    public boolean isVozPlaying() {
        return vozPlaying;
    }

    public boolean isVozStarted() {
        return vozStarted;
    }

    public void setRadioPlaying(boolean radioPlaying) {
        this.radioPlaying = radioPlaying;
    }

    public void setArticlePending(boolean articlePending) {
        this.articlePending = articlePending;
    }

    public void setSession(Article session) {
        this.session = session;
    }

    public void setRadioListener(RadioFragment radioListener) {
        this.radioListener = radioListener;
    }

    public void setVozListener(RadioVozFragment vozListener) { this.vozListener = vozListener; }

    public void setVideoPending(boolean videoPending) {
        this.videoPending = videoPending;
    }

    public void setVozPaused(boolean vozPaused) {
        this.vozPaused = vozPaused;
    }

    public void setVozPlaying(boolean vozPlaying) {
        this.vozPlaying = vozPlaying;
    }

    public void setVozStarted(boolean vozStarted) {
        this.vozStarted = vozStarted;
    }

    public void setReturningFromDetail(boolean returningFromDetail) {
        this.returningFromDetail = returningFromDetail;
    }

    public boolean isSearching() {
        return searching;
    }

    public void setSearching(boolean searching) {
        this.searching = searching;
    }

    /**
     * Clears the restoring-state flag (vozStarted), so the next list screen loads afresh.
     */
    public void resetState() {
        vozStarted = false;
    }
}
