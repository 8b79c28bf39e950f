/*
 * Fills news cards in a RecyclerView from a list of Article items. Each card shows the id as its
 * title, the HTML content as styled text, the date as day/month/year and an optional picture
 * loaded with Picasso. The adapter holds the caller's list and context, and getItemCount and
 * onBindViewHolder both index that list, so it must stay in step with what the RecyclerView was
 * told. Holders are recycled normally, so the bind step overwrites every view, the image included.
 */
package app.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Article;

import com.squareup.picasso.Picasso;

import es.talrolor.mindalia_television.R;

import java.util.ArrayList;
import java.util.Calendar;

public class NoticiasAdapter extends RecyclerView.Adapter<NoticiasAdapter.NoticiasViewHolder> {

    private Context context;
    /**
     * Shared with the caller, not copied; each bind reads the item at the given position from it.
     */
    private ArrayList<Article> noticias;

    // data is passed into the constructor
    public NoticiasAdapter(Context context, ArrayList<Article> data) {
        LayoutInflater.from(context);
        this.context = context;
        this.noticias = data;
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return noticias.size();
    }


    // stores and recycles views as they are scrolled off screen
    public static class NoticiasViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView subtitleView;
        private TextView dateView;
        private ImageView imageView;

        NoticiasViewHolder(View itemView) {
            super(itemView);
            final CardView cardView = itemView.findViewById(R.id.cardViewNoticias);
            titleView = itemView.findViewById(R.id.titularNoticia);
            subtitleView = itemView.findViewById(R.id.subtitularNoticia);
            dateView = itemView.findViewById(R.id.fechaNoticia);
            imageView = itemView.findViewById(R.id.imgNoticia);
        }
    }

    // inflates the row layout from xml when needed
    @Override
    public NoticiasViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.noticias_card_view, parent, false);
        NoticiasViewHolder holder = new NoticiasViewHolder(view);

        return holder;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(final NoticiasViewHolder holder, final int position) {
        holder.titleView.setText(noticias.get(position).getId());
        // Html.fromHtml turns the content's markup into styled text, so tags show as formatting
        // rather than literally.
        holder.subtitleView.setText(Html.fromHtml(noticias.get(position).getContent()));

        String dia = String.valueOf(noticias.get(position).getDate().get(Calendar.DAY_OF_MONTH));
        // Calendar months start at zero, hence the + 1. No padding is added, so 5 March 2021 gives
        // day 5, month index 2 and the text 5/3/2021.
        String mes = String.valueOf(noticias.get(position).getDate().get(Calendar.MONTH) + 1);
        String anyo = String.valueOf(noticias.get(position).getDate().get(Calendar.YEAR));

        holder.dateView.setText(dia + "/" + mes + "/" + anyo);
        try {
            // An empty URL skips loading and empties the image view, which a recycled row may
            // still fill with another item's picture.
            if (!noticias.get(position).getImageUrl().isEmpty()) {
                Picasso.with(context)
                        .load(noticias.get(position).getImageUrl())
                        .into(holder.imageView);
            } else {
                // Stops a load started by an earlier bind of this view, which would otherwise set
                // its picture after the clear below.
                Picasso.with(context).cancelRequest(holder.imageView);
                holder.imageView.setImageDrawable(null);
            }
        } catch (IllegalArgumentException e) {
            // Picasso rejects some paths with IllegalArgumentException; the exception is logged,
            // and the row keeps its text.
            e.printStackTrace();
        }
    }

}
