/*
 * Lists audio albums or video buckets from MediaLibrary, each row showing a group's title and item
 * count, and opens FileListActivity for the chosen group. The is_video extra picks both the list
 * source and the row layout.
 */
package incredible.apps.mp3videoconverter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import incredible.apps.mp3videoconverter.conversion.MediaLibrary;
import incredible.apps.mp3videoconverter.pro.R;

import java.util.List;

public class DirectoryListActivity extends ListBaseActivity<MediaLibrary.MediaGroup>{

    /**
     * Set from the intent in createAdapter. loadItems reads it, so items loaded before the adapter
     * is built would come from the album list.
     */
    private boolean isVideo = false;
    int actionType = 14;
    @SuppressLint("NewApi")
    @Override
    protected List<MediaLibrary.MediaGroup> loadItems() {
        if (isVideo) {
            return MediaLibrary.getInstance().listVideoBuckets(getApplicationContext());
        } else {
            return MediaLibrary.getInstance().listAlbums(getApplicationContext());
        }
    }

    @Override
    protected void onItemSelected(MediaLibrary.MediaGroup group) {
        Intent intent = new Intent(this, FileListActivity.class);
        intent.putExtra("_id", group.groupId);
        intent.putExtra("_title", group.title);
        // Forwards the launching intent's _action, defaulting to 14, rather than the actionType
        // field; _id and _title let the next screen load and label the group.
        intent.putExtra("_action", getIntent().getIntExtra("_action", 14));
        startActivityForResult(intent, 2);
    }

    @Override
    protected ItemAdapter<MediaLibrary.MediaGroup> createAdapter() {
        isVideo = getIntent().getBooleanExtra("is_video", false);
        actionType = getIntent().getIntExtra("_action", actionType);
        return new ItemAdapter<MediaLibrary.MediaGroup>(this, isVideo ? R.layout.adapter_directory2 : R.layout.adapter_directory) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The count is turned into text by string concatenation, so a count of 7 shows as
                // "7".
                View v = super.getView(position, convertView, parent);
                ((TextView) v.findViewById(R.id.title_directory)).setText(getItem(position).title);
                ((TextView) v.findViewById(R.id.count_directory)).setText("" + getItem(position).count);
                return v;
            }
        };
    }
}
