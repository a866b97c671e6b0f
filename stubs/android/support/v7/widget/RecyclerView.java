// Replaces the support library's RecyclerView (android.support.v7.widget): a vertical list whose
// rows come from an Adapter of ViewHolders. Here a ListView lays out the rows and recycles them.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

public class RecyclerView extends FrameLayout {

    public static final int NO_POSITION = -1;

    final ListView list;
    private Adapter adapter;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new ListView(context);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // Only a layout shortcut in the real one; the ListView measures its rows either way.
    }

    public void setLayoutManager(LayoutManager layout) {
        // A null manager throws here and an attached one is simply moved; the library accepts null
        // and throws for an attached one.
        layout.recyclerView = this;
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.rows = null;
        }
        this.adapter = adapter;
        Rows rows = adapter == null ? null : new Rows(adapter);
        if (adapter != null) {
            adapter.rows = rows;
        }
        list.setAdapter(rows);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        // The list adapter that shows this one; told when the data changes.
        BaseAdapter rows;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (rows != null) {
                rows.notifyDataSetChanged();
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
        // The view this manager lays out, set by setLayoutManager.
        RecyclerView recyclerView;
    }

    // Wraps the Adapter for the ListView: a row view is created with its holder once, then rebound.
    private static final class Rows extends BaseAdapter {

        private final Adapter<ViewHolder> adapter;
        // Holders by row view; the row's own tag stays free for the app.
        private final Map<View, ViewHolder> holders = new HashMap<>();

        Rows(Adapter<ViewHolder> adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return adapter.getItemCount();
        }

        // A row is bound by its position, which is all the Adapter knows of an item.
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = convertView == null ? null : holders.get(convertView);
            if (holder == null) {
                // Always view type 0; the library asks getItemViewType, whose default is also 0.
                holder = adapter.onCreateViewHolder(parent, 0);
                holders.put(holder.itemView, holder);
            }
            adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }
}
