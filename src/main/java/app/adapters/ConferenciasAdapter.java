/*
 * Shows a list of SourceInfo items as cards in a RecyclerView, each with two text lines and a
 * picture fetched with Picasso. The adapter keeps the caller's list and context. getItemCount
 * reads the list's current size, and onBindViewHolder reads the item at the given position, so the
 * list must stay in step with what the RecyclerView was told. Holders are built from the card
 * layout and marked not recyclable, and images skip Picasso's memory cache.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.model.SourceInfo;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import es.talrolor.mindalia_television.R;

import java.util.ArrayList;

public class ConferenciasAdapter extends RecyclerView.Adapter<ConferenciasAdapter.ConferenciasViewHolder> {

    private Context context;
    /**
     * The caller's list itself, not a copy; a null list makes getItemCount throw.
     */
    private ArrayList<SourceInfo> conferencias;

    // data is passed into the constructor
    public ConferenciasAdapter(Context context, ArrayList<SourceInfo> data) {
        LayoutInflater.from(context);
        this.context = context;
        this.conferencias = data;
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return conferencias.size();
    }


    // stores and recycles views as they are scrolled off screen
    public static class ConferenciasViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView dateView;
        private ImageView imageView;


        ConferenciasViewHolder(View itemView) {
            super(itemView);
            final CardView cardView = itemView.findViewById(R.id.cardViewConferencias);
            titleView = itemView.findViewById(R.id.titularConferencia);
            dateView = itemView.findViewById(R.id.lblFechaConferencia);
            imageView = itemView.findViewById(R.id.imgConferencia);
            
        }
    }

    // inflates the row layout from xml when needed
    @Override
    public ConferenciasViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.conferencias_card_view, parent, false);
        ConferenciasViewHolder holder = new ConferenciasViewHolder(view);
        // Keeps this holder out of the recycled pool, so a card is not handed to a different item;
        // the bind step leaves the image untouched when the source is empty.
        holder.setIsRecyclable(false);

        return holder;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(final ConferenciasViewHolder holder, final int position) {
        // The title view gets the item's URL, and the date view gets its title.
        holder.titleView.setText(conferencias.get(position).getUrl());
        holder.dateView.setText(conferencias.get(position).getTitle());
        try {
            // A null source is not caught here: the NullPointerException from isEmpty propagates.
            if (!conferencias.get(position).getSource().isEmpty()) {
                RequestCreator rp = Picasso.with(context)
                        .load(conferencias.get(position).getSource());
                // Picasso neither reads nor stores this image in memory, so each bind loads it
                // again.
                rp.memoryPolicy(MemoryPolicy.NO_CACHE);
                rp.into(holder.imageView);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

}
