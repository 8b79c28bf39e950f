package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Metadata;

import es.talrolor.mindalia_television.R;

import java.util.ArrayList;

/**
 * Se utiliza para listar objetos de tipo {@link Metadata} con su nombre y un icono según su tipo.
 */
public class FavoritosAdapter extends RecyclerView.Adapter<FavoritosAdapter.FavoritosViewHolder> {

    private Context context;
    private ArrayList<Metadata> favoritos;

    // data is passed into the constructor
    public FavoritosAdapter(Context context, ArrayList<Metadata> data) {
        LayoutInflater.from(context);
        this.context = context;
        this.favoritos = data;
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return favoritos.size();
    }


    // stores and recycles views as they are scrolled off screen
    public static class FavoritosViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private ImageView imageView;

        FavoritosViewHolder(View itemView) {
            super(itemView);
            final CardView cardView = itemView.findViewById(R.id.cardViewFavorito);
            titleView = itemView.findViewById(R.id.titularFavorito);
            imageView = itemView.findViewById(R.id.imgFavorito);
        }
    }

    // inflates the row layout from xml when needed
    @Override
    public FavoritosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.favoritos_card_view, parent, false);
        FavoritosViewHolder holder = new FavoritosViewHolder(view);

        return holder;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(final FavoritosViewHolder holder, final int position) {
        holder.titleView.setText(favoritos.get(position).getName());

        // The type is compared ignoring case, so "Video" and "VIDEO" match too. Any other type
        // sets no image, and the view keeps whatever it already showed: the layout default, or a
        // previous row's icon if the holder is reused.
        String tipo = favoritos.get(position).getType();
        if (tipo.equalsIgnoreCase("articulo")) {
            holder.imageView.setImageResource(R.mipmap.ic_library_azul);
        }
        if (tipo.equalsIgnoreCase("video")) {
            holder.imageView.setImageResource(R.mipmap.ic_youtube_azul);
        }

    }

}
