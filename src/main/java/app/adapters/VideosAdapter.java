package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.model.Publication;

import es.talrolor.mindalia_television.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class VideosAdapter extends RecyclerView.Adapter<VideosAdapter.VideosViewHolder> {

    private Context context;
    LayoutInflater inflater;
    private List<Publication> videos;

    // data is passed into the constructor
    public VideosAdapter(Context context, List<Publication> data) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.videos = data;
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return videos.size();
    }


    // stores and recycles views as they are scrolled off screen
    public static class VideosViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView dateView;
        private ImageView imageView;

        VideosViewHolder(View itemView) {
            super(itemView);
            final CardView cardView = itemView.findViewById(R.id.cardViewVideos);
            titleView = itemView.findViewById(R.id.lblTituloVideo);
            dateView = itemView.findViewById(R.id.lblFechaVideo);
            imageView = itemView.findViewById(R.id.imgVideo);
        }
    }

    // inflates the row layout from xml when needed
    @Override
    public VideosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.videos_card_view, parent, false);
        VideosViewHolder holder = new VideosViewHolder(view);

        return holder;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(final VideosViewHolder holder, final int position) {
        holder.titleView.setText(videos.get(position).getId());

        // New formatters on each bind, because SimpleDateFormat keeps mutable state and must not
        // be shared across threads. The pattern names no zone, so the default time zone applies.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy");
        // Cleared first, so a recycled row whose date can't be read shows none rather than another's.
        holder.dateView.setText("");
        try {
            // Parsing reads only the leading "yyyy-MM-ddTHH:mm:ss" part and ignores anything after
            // it. Only day, month and year are shown.
            Date date = inputFormat.parse(videos.get(position).getAuthor());
            String formattedDate = outputFormat.format(date);
            holder.dateView.setText(formattedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // An empty path is loaded as none, which shows the placeholder.
        RequestCreator rp = Picasso.with(context)
                .load(videos.get(position).getSummary().isEmpty() ? null : videos.get(position).getSummary());
        rp.placeholder(R.mipmap.ic_television);
        rp.into(holder.imageView);

    }

}
