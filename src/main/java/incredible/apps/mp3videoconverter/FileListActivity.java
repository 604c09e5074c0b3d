/*
 * Shows the media items of one group and opens the chosen item in the screen picked by the _action
 * extra. createAdapter reads that extra and sets the header from _title, and loadItems queries
 * MediaLibrary for the group given in _id. onItemSelected passes the item's path and duration on
 * as result_file and duration. Action 14 opens AudioCutterActivity, 13 opens TrimVideoActivity,
 * and any other value opens VideoMp3ConvertActivity.
 */
package incredible.apps.mp3videoconverter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import incredible.apps.mp3videoconverter.conversion.MediaLibrary;
import incredible.apps.mp3videoconverter.conversion.VideoRequestHandler;
import incredible.apps.mp3videoconverter.pro.R;

import java.util.List;

public class FileListActivity extends ListBaseActivity<MediaLibrary.MediaItem> {

    /**
     * Replaced by the intent's _action in createAdapter; loadItems and the thumbnail logic both
     * depend on that value.
     */
    private int actionType = 13;

    @Override
    protected List<MediaLibrary.MediaItem> loadItems() {

        // A missing _id falls back to group 0.
        long groupId = getIntent().getLongExtra("_id", 0l);
        // Audio files for the cutter (action 14), videos otherwise
        int type = actionType == 14 ? 0 : 1;
        return MediaLibrary.getInstance().listItems(getApplicationContext(), type, groupId);
    }

    @Override
    protected void onItemSelected(MediaLibrary.MediaItem item) {

        Intent intent = actionType == 14 ? new Intent(this, AudioCutterActivity.class) :
                actionType == 13 ? new Intent(this,
                        TrimVideoActivity.class) :
                        new Intent(this, VideoMp3ConvertActivity.class);
        intent
                .putExtra("result_file", item.path)
                .putExtra("duration", item.duration);
        startActivity(intent);
    }

    @Override
    protected ItemAdapter<MediaLibrary.MediaItem> createAdapter() {
        actionType = getIntent().getIntExtra("_action", actionType);
        String title = getIntent().getStringExtra("_title");
        ((TextView) findViewById(R.id.title_list)).setText(title);
        return new ItemAdapter<MediaLibrary.MediaItem>(this, R.layout.adapter_files) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v.findViewById(R.id.title)).setText(getItem(position).displayName);
                ((TextView) v.findViewById(R.id.size)).setText(getItem(position).size);
                ((TextView) v.findViewById(R.id.duration)).setText(getItem(position).durationText);
                // Thumbnails are requested only for non-audio actions: Picasso loads the item path
                // prefixed with VideoRequestHandler's scheme and a colon, fits it to the view, and
                // shows the fallback drawable while loading or on error.
                if (actionType != 14)
                    Picasso.with(getApplicationContext())
                            .load(VideoRequestHandler.scheme + ":" + getItem(position).path)
                            .placeholder(actionType == 14 ? R.drawable.mp3 : R.drawable.video_thumb)
                            .fit()
                            .error(actionType == 14 ? R.drawable.mp3 : R.drawable.video_thumb)
                            .into((ImageView) v.findViewById(R.id.file_thumb));
                return v;
            }
        };
    }
}
