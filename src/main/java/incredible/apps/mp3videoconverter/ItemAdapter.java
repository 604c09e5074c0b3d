package incredible.apps.mp3videoconverter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * An ArrayAdapter over a row layout whose root is not a TextView. getView only inflates (or
 * reuses) the row; subclasses fill it in.
 */
public class ItemAdapter<T> extends ArrayAdapter<T> {

    private final int layout;

    public ItemAdapter(Context context, int layout) {
        super(context, layout);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView != null) {
            return convertView;
        }
        return LayoutInflater.from(getContext()).inflate(layout, parent, false);
    }
}
