/*
 * Adds item click and long-click callbacks to a RecyclerView. of() keeps at most one instance per
 * RecyclerView by storing it in the view's tag. That instance registers a child-attach listener,
 * and each child view gets the shared click handlers when it attaches, if the matching item
 * listener is set at that moment. On a click, the handler maps the child view to its adapter
 * position and passes the RecyclerView, the position and the view to the item listener.
 */
package es.talrolor.mindalia_television.utils;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import es.talrolor.mindalia_television.R;

public class ItemClickSupport {
    private final RecyclerView recyclerView;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                // getAdapterPosition() can return RecyclerView.NO_POSITION (-1) while adapter
                // changes are not yet laid out, so a listener can receive -1.
                itemClickListener.onItemClick(recyclerView, holder.getAdapterPosition(), view);
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (itemLongClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                return itemLongClickListener.onItemLongClick(recyclerView, holder.getAdapterPosition(), view);
            }
            // Returning false leaves the long press unconsumed when no listener is set.
            return false;
        }
    };

    private RecyclerView.OnChildAttachStateChangeListener attachStateListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewDetachedFromWindow(View view) {}

        @Override
        public void onChildViewAttachedToWindow(View view) {
            // Handlers are wired only at attach time. Rows already on screen when a listener is
            // set pick it up only after they detach and attach again.
            if (itemClickListener != null) {
                view.setOnClickListener(clickListener);
            }

            if (itemLongClickListener != null) {
                view.setOnLongClickListener(longClickListener);
            }
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.setTag(R.id.item_click_support, this);
        this.recyclerView.addOnChildAttachStateChangeListener(attachStateListener);
    }

    public static ItemClickSupport of(RecyclerView view) {
        // Reusing the tagged instance stops repeated calls from adding a second attach listener to
        // the same RecyclerView.
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        if (support == null) {
            support = new ItemClickSupport(view);
        }

        return support;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        // Passing null stops clicks from reaching a listener. Views already wired keep the shared
        // click handler, which then does nothing.
        itemClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView recyclerView, int i, View view);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView recyclerView, int i, View view);
    }
}
