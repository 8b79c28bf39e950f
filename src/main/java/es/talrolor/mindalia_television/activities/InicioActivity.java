/*
 * Hosts the main screen: a toolbar, a navigation drawer and a content frame into which one
 * fragment at a time is placed. Drawer selections go through selectDrawerItem, which checks
 * connectivity, logs the screen, then either opens an external page in a custom tab, starts the
 * settings activity, or replaces the content fragment and pushes it on the back stack. It keeps
 * the two radio stations apart by refusing to open one while the other is playing, and registers
 * radio fragments with the application as listeners. Back handling reads the screen name that
 * fragments store in the application to decide between returning to a list, popping the stack and
 * confirming exit. Leaving the screen starts notification services for playing stations, and
 * destroying it stops them.
 */
package es.talrolor.mindalia_television.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.exoplayer2.ExoPlayer;

import com.google.android.material.navigation.NavigationView;

import app.fragments.ConferenceFragment;
import app.fragments.CongressFragment;
import app.fragments.FavoritesFragment;
import app.fragments.MailFragment;
import app.fragments.NewsFragment;
import app.fragments.RadioFragment;
import app.fragments.RadioVozFragment;
import app.fragments.VideosFragment;
import app.fragments.VolunteerFragment;
import app.fragments.WorkshopsFragment;

import es.talrolor.mindalia_television.R;
import es.talrolor.mindalia_television.utils.AnalyticsTracker;
import es.talrolor.mindalia_television.utils.CustomTabsLauncher;
import es.talrolor.mindalia_television.utils.NetworkChecker;
import es.talrolor.mindalia_television.utils.NotificationServiceRadio;
import es.talrolor.mindalia_television.utils.NotificationServiceRadioVoz;
import es.talrolor.mindalia_television.utils.Persistencia;
import es.talrolor.mindalia_television.utils.SnackbarHelper;

public class InicioActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Tag of the last fragment chosen; it persists between calls, so a selection that opens no
     * fragment leaves the previous tag in place.
     */
    private String currentFragmentTag;
    /**
     * Created in onCreate; selectDrawerItem needs it before any navigation can happen.
     */
    private NetworkChecker connectivityChecker;

    /**
     * Every selection is reported as handled, so the tapped item is shown as checked.
     */
    private void setupNavigationView(NavigationView nv) {
        nv.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                selectDrawerItem(menuItem);
                return true;
            }
        });
    }

    /**
     * Passing false locks the drawer shut and turns the toolbar icon into an up arrow that
     * triggers onBackPressed; onBackPressed in turn calls this with true, so leaving such a screen
     * restores the drawer.
     */
    public void setDrawerEnabled(boolean enabled) {
        if (!enabled) {
            // Disable the drawer
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            drawerToggle.setDrawerIndicatorEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Needed because with the drawer indicator off the toggle no longer opens the drawer
            // on a navigation click.
            drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            // Enabled
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            drawerToggle.setDrawerIndicatorEnabled(true);
        }
    }

    /**
     * With no connection nothing is opened and a no-connection message is shown instead. Otherwise
     * the switch picks a fragment class and tag; cases that open a custom tab, start settings or
     * are blocked by a playing station leave the class null, so no transaction runs. The drawer is
     * closed in every case.
     */
    public void selectDrawerItem(MenuItem menuItem) {
        if (connectivityChecker.isConnected()) {
            Class fragmentClass = null;

            // Read once up front from the application's shared state; the two radio cases use them
            // to keep both stations from being opened at the same time.
            boolean radioPlaying = ((Persistencia) getApplication()).isRadioPlaying();
            boolean vozPlaying = ((Persistencia) getApplication()).isVozPlaying();

            switch (menuItem.getItemId()) {
                case R.id.nav_noticias:
                    try {
                        AnalyticsTracker.Companion.getLazyInstance().trackScreen(this, "Listado de Noticias");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    fragmentClass = NewsFragment.class;
                    currentFragmentTag = "NoticiasFragment";
                    break;
                case R.id.nav_conferencias:
                    try {
                        AnalyticsTracker.Companion.getLazyInstance().trackScreen(this, "Listado de Conferencias");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    fragmentClass = ConferenceFragment.class;
                    currentFragmentTag = "ConferenciasFragment";
                    break;
                case R.id.nav_congresos:
                    try {
                        AnalyticsTracker.Companion.getLazyInstance().trackScreen(this, "Congresos");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // When custom tabs are available the site opens in the browser tab and no
                    // fragment is created; otherwise an in-app fragment is used.
                    if (CustomTabsLauncher.Companion.getInstance().isAvailable(this)) {
                        CustomTabsLauncher.Companion.getInstance().launch(this, "https://www.aurora-congress.example/");
                    } else {
                        fragmentClass = CongressFragment.class;
                        currentFragmentTag = "CongresosFragment";
                    }
                    break;
                case R.id.nav_editorial:
                    try {
                        AnalyticsTracker.Companion.getLazyInstance().trackScreen(this, "Editorial");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (CustomTabsLauncher.Companion.getInstance().isAvailable(this)) {
                        CustomTabsLauncher.Companion.getInstance().launch(this, "https://www.aurora-books.example/");
                    } else {
                        // Falls back to the same fragment class as the workshops item, but under
                        // its own tag.
                        fragmentClass = WorkshopsFragment.class;
                        currentFragmentTag = "EditorialFragment";
                    }
                    break;
                case R.id.nav_talleres:
                    try {
                        AnalyticsTracker.Companion.getLazyInstance().trackScreen(this, "Talleres");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (CustomTabsLauncher.Companion.getInstance().isAvailable(this)) {
                        CustomTabsLauncher.Companion.getInstance().launch(this, "https://www.aurora-workshops.example/");
                    } else {
                        fragmentClass = WorkshopsFragment.class;
                        currentFragmentTag = "TalleresFragment";
                    }
                    break;
                case R.id.nav_radio:
                    try {
                        AnalyticsTracker.Companion.getLazyInstance().trackScreen(this, "Aurora Rádio");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Opening this station is allowed only while the other one is silent;
                    // otherwise a message is shown and no fragment opens. The next case mirrors
                    // this check for the other station.
                    if (!vozPlaying) {
                        fragmentClass = RadioFragment.class;
                        currentFragmentTag = "RadioFragment";
                    } else {
                        new SnackbarHelper().showMessage(toolbar, getString(R.string.radio_reproduciendo), InicioActivity.this);
                    }
                    break;
                case R.id.nav_radio_voz:
                    try {
                        AnalyticsTracker.Companion.getLazyInstance().trackScreen(this, "Aurora Rádio Voz");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (!radioPlaying) {
                        fragmentClass = RadioVozFragment.class;
                        currentFragmentTag = "RadioVozFragment";
                    } else {
                        new SnackbarHelper().showMessage(toolbar, getString(R.string.radio_reproduciendo), InicioActivity.this);
                    }
                    break;
                case R.id.nav_favoritos:
                    try {
                        AnalyticsTracker.Companion.getLazyInstance().trackScreen(this, "Favoritos");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    fragmentClass = FavoritesFragment.class;
                    currentFragmentTag = "FavoritosFragment";
                    break;
                case R.id.nav_correo:
                    try {
                        AnalyticsTracker.Companion.getLazyInstance().trackScreen(this, "Correo");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    fragmentClass = MailFragment.class;
                    currentFragmentTag = "CorreoFragment";
                    break;
                case R.id.nav_colabora:
                    try {
                        AnalyticsTracker.Companion.getLazyInstance().trackScreen(this, "Volutariado");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    fragmentClass = VolunteerFragment.class;
                    currentFragmentTag = "VoluntariadoFragment";
                    break;
                case R.id.nav_videos:
                    try {
                        AnalyticsTracker.Companion.getLazyInstance().trackScreen(this, "Vídeos de Aurora Media");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    fragmentClass = VideosFragment.class;
                    currentFragmentTag = "VideosFragment";
                    break;
                case R.id.nav_configuracion:
                    try {
                        AnalyticsTracker.Companion.getLazyInstance().trackScreen(this, "Pantalla de Ajustes");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Settings is started by class name, so that activity class must exist under
                    // this exact name and be declared in the manifest.
                    Intent intent = new Intent();
                    intent.setClassName(InicioActivity.this, "es.talrolor.mindalia_television.preferences.PreferenciasActivity");
                    startActivity(intent);
                    fragmentClass = null;
                    break;
            }

            Fragment fragment = null;
            try {
                // When no class was chosen, calling newInstance on the null class throws; the
                // exception is caught and fragment stays null, which skips the transaction below.
                fragment = (Fragment) fragmentClass.newInstance();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (fragment != null) {
                try {
                    // Register the radio fragments with the application
                    if (currentFragmentTag.equals("RadioFragment")) {
                        try {
                            ((Persistencia) getApplication()).setRadioListener((RadioFragment) fragment);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // Registration happens before the transaction so the fragment is already known
                    // to the application when its views are created.
                    if (currentFragmentTag.equals("RadioVozFragment")) {
                        try {
                            ((Persistencia) getApplication()).setVozListener((RadioVozFragment) fragment);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // Insert the fragment by replacing any existing fragment
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.content_frame, fragment, currentFragmentTag);
                    // Each drawer selection is pushed on the back stack under its tag, which makes
                    // getBackStackEntryCount in onBackPressed greater than zero once the user has
                    // navigated.
                    ft.addToBackStack(currentFragmentTag);
                    ft.commit();
                    // Runs the commit immediately so the new fragment exists before the title is
                    // set and the drawer closes.
                    fragmentManager.executePendingTransactions();

                    // Set action bar title
                    setTitle(menuItem.getTitle());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            SnackbarHelper snackbarHelper = new SnackbarHelper();
            snackbarHelper.showMessage(InicioActivity.this.drawerLayout, getString(R.string.sin_conexion_internet), InicioActivity.this);
        }

        // Close the navigation drawer
        if (currentFragmentTag != null && currentFragmentTag.equalsIgnoreCase("VoluntariadoFragment")) {
            // Only for the volunteer screen the drawer closes after a 30 ms delay; every other
            // result closes it at once. The tag checked is the last one set, which may come from
            // an earlier selection.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    drawerLayout.closeDrawers();
                }
            }, 30);
        } else {
            drawerLayout.closeDrawers();
        }
    }

    // Handle back: close the drawer, return from detail screens or confirm exit
    @Override
    public void onBackPressed() {
        // Enable the drawer
        this.setDrawerEnabled(true);

        // Looks up the same drawer view held in drawerLayout.
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            Fragment fragment = null;
            // The screen name is written by the fragments themselves, for example in
            // VolunteerFragment's onCreateView; a fragment that never sets one would make this
            // value depend on what the application holds.
            String tagFragmentName = ((Persistencia) getApplication()).getScreenName();

            // The flag is set for both detail screens before any branch below, so the rebuilt list
            // fragment can read it when it is created.
            if (tagFragmentName.equalsIgnoreCase("ArticuloFragment") || tagFragmentName.equalsIgnoreCase("ConferenciaDetalleFragment")) {
                ((Persistencia) getApplication()).setReturningFromDetail(true);
            } else {
                ((Persistencia) getApplication()).setReturningFromDetail(false);
            }


            // With a count above zero, leaving an article rebuilds the news list and leaving a
            // conference detail rebuilds the conference list. Any other screen is handed to
            // popBackStack(). With a count of zero, the exit dialog is shown.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                if (tagFragmentName.equalsIgnoreCase("ArticuloFragment")) {
                    currentFragmentTag = "NoticiasFragment";

                    try {
                        Class fragmentClass = NewsFragment.class;
                        fragment = (Fragment) fragmentClass.newInstance();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // If the list fragment cannot be created, back does nothing at all.
                    if (fragment == null) {
                        return;
                    }
                } else {
                    if (tagFragmentName.equalsIgnoreCase("ConferenciaDetalleFragment")) {
                        currentFragmentTag = "ConferenciasFragment";

                        try {
                            Class fragmentClass = ConferenceFragment.class;
                            fragment = (Fragment) fragmentClass.newInstance();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        if (fragment == null) {
                            return;
                        }
                    } else {
                        // Returns early, so the shared replace at the end of this method is
                        // skipped for ordinary screens.
                        getSupportFragmentManager().popBackStack();
                        return;
                    }
                }
            } else {
                // Reached when the back stack is empty, which is the case on the initial
                // conference screen because onCreate does not add it to the stack.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.app_name));
                builder.setMessage(getString(R.string.message_exit_app));

                builder.setPositiveButton(getString(R.string.btn_salir), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            dialog.dismiss();

                            // Both notification services and the shared player are stopped before
                            // leaving, so no playback continues after exit.
                            stopService(new Intent(InicioActivity.this, NotificationServiceRadio.class));
                            stopService(new Intent(InicioActivity.this, NotificationServiceRadioVoz.class));

                            ((Persistencia) getApplication()).getPlayer().stop();

                            ((Persistencia) getApplication()).getPlayer().setPlayWhenReady(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // In finally, so the activity is closed even if stopping a service or
                            // the player throws.
                            InicioActivity.super.onBackPressed();
                        }
                    }
                });
                // Continuing only dismisses the dialog and keeps the current screen.
                builder.setNegativeButton(getString(R.string.btn_continuar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                builder.show();
                return;
            }

            // Insert the fragment by replacing any existing fragment
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Replaces the detail screen with its rebuilt list without adding to the back stack,
            // so the entry count is not raised by going back.
            ft.replace(R.id.content_frame, fragment, currentFragmentTag);
            ft.commit();
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggles
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inicio);

        // Set a Toolbar to replace the ActionBar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Find our drawer view
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's navigation icon to opening and closing the drawer, using
        // the two strings as accessibility descriptions.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);

        // Sync the toggle state
        drawerToggle.syncState();

        // Find our navigation view
        NavigationView nvDrawer = (NavigationView) findViewById(R.id.nav_view);
        // Setup drawer view
        setupNavigationView(nvDrawer);

        // Set connectivityChecker
        connectivityChecker = new NetworkChecker(InicioActivity.this, InicioActivity.this.getApplication());

        // Add our initial fragment if no being restored
        if (savedInstanceState == null) {
            // Only on a fresh start; on recreation the fragment manager restores the previous
            // fragment, and adding another here would duplicate it.
            Fragment fragment = null;

            // Set initial title action bar
            setTitle(getResources().getString(R.string.conferencias_directo));

            // Close the navigation drawer
            this.drawerLayout.closeDrawers();

            try {
                Class initialFragmentClass = ConferenceFragment.class;
                fragment = (Fragment) initialFragmentClass.newInstance();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (fragment != null) {
                // Insert the fragment by replacing any existing fragment
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                // Uses the same tag as the conference drawer item, but is not put on the back
                // stack, so back from here shows the exit dialog.
                ft.replace(R.id.content_frame, fragment, "ConferenciasFragment");
                ft.commit();
                fragmentManager.executePendingTransactions();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated here; the menu is filled by the visible fragment, such as the
        // volunteer form's send and clear items.
        return true;
    }

    @Override
    protected void onDestroy() {
        try {
            // Pairs with onPause: services started when the activity went to the background are
            // stopped once it is destroyed. Failures are printed and do not block destruction.
            this.stopService(new Intent(this, NotificationServiceRadio.class));
            this.stopService(new Intent(this, NotificationServiceRadioVoz.class));
        } catch (Exception ie) {
            ie.printStackTrace();
        }


        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle handle the toolbar's drawer icon first; any other item goes to the
        // superclass and from there to fragments.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        ExoPlayer mp = ((Persistencia) getApplication()).getPlayer();
        // Only when a player exists and mp.getPlayWhenReady() holds, starts the service for each station whose
        // flag is set. Both services can start.
        if (mp != null && mp.getPlayWhenReady()) {
            boolean radioPlaying = ((Persistencia) getApplication()).isRadioPlaying();
            boolean vozPlaying = ((Persistencia) getApplication()).isVozPlaying();

            if (radioPlaying) {
                RadioFragment.startRadioService(InicioActivity.this);
            }

            if (vozPlaying) {
                RadioVozFragment.startRadioService(InicioActivity.this);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Logged on every resume, including returns from the settings activity or a custom
            // tab.
            AnalyticsTracker.Companion.getLazyInstance().trackScreen(this, "Pantalla de Inicio");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
