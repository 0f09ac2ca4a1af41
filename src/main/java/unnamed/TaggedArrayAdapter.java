/*
 * ArrayAdapter of AppItem that splits row setup in two steps. getView lets the base class create
 * or reuse a row view, runs initItemView the first time it sees that view, and runs bindItemView
 * on every call so the view shows the item at the current position.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lenovo.optimizer.R;

import java.util.List;

public abstract class TaggedArrayAdapter extends ArrayAdapter<AppItem> {

    public TaggedArrayAdapter(Context context, int resource, int textViewResourceId,
            List<AppItem> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        // The flag is kept under an app resource id (setTag rejects other keys), so a recycled
        // row view is initialised only once.
        Boolean initiated = (Boolean) view.getTag(R.id.row_initiated);

        AppItem item = getItem(position);

        if (initiated == null || !initiated) {
            initItemView(view, item);
            initiated = true;
            view.setTag(R.id.row_initiated, initiated);
        }

        // Runs on every call, including for reused views, because a reused view may still show a
        // different item.
        bindItemView(view, item);

        return view;
    }

    protected abstract void initItemView(View convertView, AppItem app);

    protected abstract void bindItemView(View convertView, AppItem app);

}
