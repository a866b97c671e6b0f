// Replaces the support library's LinearLayoutManager (android.support.v7.widget): scrolling and
// the first fully visible row of the RecyclerView it is set on.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
        // Vertical, the real one's default, is the only orientation here; nothing to read from the context.
    }

    public void scrollToPosition(int position) {
        // Dropped before attachment; the library applies it at the first layout.
        if (recyclerView != null) {
            recyclerView.list.setSelection(position);
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        ListView list = recyclerView.list;
        int bottom = list.getHeight() - list.getPaddingBottom();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= list.getPaddingTop() && child.getBottom() <= bottom) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
