package es.talrolor.mindalia_television.activities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import es.talrolor.mindalia_television.R;
import es.talrolor.mindalia_television.utils.AppResources;
import es.talrolor.mindalia_television.utils.Persistencia;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Reproduce un vídeo de YouTube con su página de inserción en un WebView. El vídeo llega en los
 * extras "titulo", "id", "descripcion" y "fecha" (VideosFragment), o sin extras como vídeo pendiente:
 * Persistencia.isVideoPending() con el id en getPendingVideoId() (favoritos, notificaciones).
 * La estrella del menú guarda o borra el vídeo en la tabla favoritos (tipo "video").
 */
public class ReproductorActivity extends AppCompatActivity {

    private String videoId;
    private String titulo;
    private SQLiteDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reproductor);

        Bundle extras = getIntent().getExtras();
        String fecha = null;
        String descripcion = null;
        if (extras != null) {
            videoId = extras.getString("id");
            titulo = extras.getString("titulo");
            fecha = extras.getString("fecha");
            descripcion = extras.getString("descripcion");
        } else {
            Persistencia persistencia = (Persistencia) getApplication();
            if (persistencia.isVideoPending()) {
                // Vídeo pendiente: se consume el aviso
                videoId = persistencia.getPendingVideoId();
                persistencia.setVideoPending(false);
            }
        }

        WebView webView = findViewById(R.id.webViewReproductor);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://www.youtube.com/embed/" + videoId);

        // Sin título en los extras se usa el que guardó favoritos, si lo hay
        if (titulo == null) {
            titulo = readFavoriteTitle();
        }
        ((TextView) findViewById(R.id.lblTituloReproductor)).setText(titulo);
        if (fecha != null) {
            // Misma forma que en el listado: dd-MM-yyyy
            try {
                fecha = new SimpleDateFormat("dd-MM-yyyy").format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(fecha));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        ((TextView) findViewById(R.id.lblFechaReproductor)).setText(fecha);
        ((TextView) findViewById(R.id.lblDescripcionReproductor)).setText(descripcion);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reproductor, menu);
        MenuItem videoFav = menu.findItem(R.id.favoritoVideo);
        if (isFavorite()) {
            videoFav.setIcon(R.mipmap.ic_star);
            videoFav.setTitle(R.string.favorito_borrar);
        } else {
            videoFav.setIcon(R.mipmap.ic_star_outline);
            videoFav.setTitle(R.string.favorito_guardar);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.favoritoVideo) {
            if (item.getTitle().toString().equals(getString(R.string.favorito_guardar))) {
                if (saveFavorite()) {
                    item.setIcon(R.mipmap.ic_star);
                    item.setTitle(R.string.favorito_borrar);
                }
            } else if (deleteFavorite()) {
                item.setIcon(R.mipmap.ic_star_outline);
                item.setTitle(R.string.favorito_guardar);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean saveFavorite() {
        try {
            db = AppResources.openDatabase(this);
            ContentValues values = new ContentValues();
            values.put("id", videoId);
            // Un vídeo pendiente sin título se guarda con su id como título
            values.put("titulo", titulo != null ? titulo : videoId);
            values.put("tipo", "video");
            return db.insert("favoritos", null, values) > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.close();
        }
    }

    public boolean deleteFavorite() {
        try {
            db = AppResources.openDatabase(this);
            return db.delete("favoritos", "id = ? AND tipo = ?", new String[]{videoId, "video"}) > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.close();
        }
    }

    public boolean isFavorite() {
        return readFavoriteTitle() != null;
    }

    /**
     * Título de la fila de favoritos de este vídeo, o null si no está guardado.
     */
    private String readFavoriteTitle() {
        String favoriteTitle = null;
        try {
            db = AppResources.openDatabase(this);
            Cursor c = db.query("favoritos", new String[]{"titulo"}, "id = ? AND tipo = ?",
                    new String[]{videoId, "video"}, null, null, null);
            if (c.moveToFirst()) {
                favoriteTitle = c.getString(0);
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return favoriteTitle;
    }
}
