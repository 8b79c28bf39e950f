package app.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.model.NewsDetails;

import com.squareup.picasso.Picasso;

import es.talrolor.mindalia_television.R;
import es.talrolor.mindalia_television.utils.JsonPostTask;
import es.talrolor.mindalia_television.utils.Persistencia;
import es.talrolor.mindalia_television.utils.ResponseListener;

import org.json.JSONObject;

/**
 * Detalle de una conferencia. ConferenceFragment la abre con los argumentos "id" y "titulo"; el
 * detalle se pide a conferencia.php y se lee en un NewsDetails igual que en
 * MyFirebaseMessagingService.
 */
public class ConferenciaDetalleFragment extends Fragment {

    private View rootView;
    private NewsDetails conference;
    /**
     * NewsDetails.setSource no guarda nada, así que la url de la imagen se guarda aquí.
     */
    private String imageUrl;
    private TextView titleView, dateView, hourView, infoView;
    private ImageView imageView;

    public ConferenciaDetalleFragment() {
        // Constructor vacío requerido
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_conferencia_detalle, container, false);
        //Limpiar siempre
        if(container != null) {
            container.removeAllViews();
            container.clearDisappearingChildren();
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getArguments().getString("titulo"));
        // InicioActivity lee este nombre al pulsar atrás para volver a crear el listado de conferencias.
        ((Persistencia) getActivity().getApplication()).setScreenName("ConferenciaDetalleFragment");
        bindViews();
        loadConference("https://www.streaming.example/app_android/conferencia.php?id=" + getArguments().getSerializable("id"));
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Como ArticleFragment: al salir se quita su entrada de la pila, que InicioActivity no saca
        // al volver a crear el listado.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    public void bindViews() {
        imageView = rootView.findViewById(R.id.imgConferenciaDetalle);
        titleView = rootView.findViewById(R.id.lblTituloConferenciaDetalle);
        dateView = rootView.findViewById(R.id.lblFechaConferenciaDetalle);
        hourView = rootView.findViewById(R.id.lblHoraConferenciaDetalle);
        infoView = rootView.findViewById(R.id.lblInformacionConferenciaDetalle);
    }

    //carga del detalle de la conferencia vía json
    public void loadConference(String JSON_URL) {
        new JsonPostTask(getActivity().getApplicationContext(), JSON_URL, new ResponseListener() {
            @Override
            public void onResponse(String response) {
                conference = new NewsDetails();
                try {
                    JSONObject json = new JSONObject(response);
                    // Mismas claves y mismos campos que MyFirebaseMessagingService: una clave que
                    // falta deja sin leer las siguientes.
                    imageUrl = json.getString("url_imagen");
                    conference.setSource(imageUrl);
                    conference.setAuthor(json.getString("titulo"));
                    conference.setDate(json.getString("enlace"));
                    conference.setCategory(json.getString("fecha"));
                    conference.setTag(json.getString("fecha_hora_utc"));
                    conference.setSummary(json.getString("hora"));
                    conference.setBody(json.getString("informacion"));
                    conference.setImage(json.getString("id_youtube"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A partial reply still shows what was read; the fields left null end the display
                // at that point.
                try {
                    titleView.setText(conference.getAuthor());
                    dateView.setText(conference.getCategory());
                    hourView.setText(conference.getSummary());
                    // La información llega en HTML, como el contenido de los artículos.
                    infoView.setText(Html.fromHtml(conference.getBody()));
                    Picasso.with(imageView.getContext()).load(imageUrl).into(imageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).execute(new JSONObject[] {new JSONObject()});
    }
}
