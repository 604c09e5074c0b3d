package incredible.apps.mp3videoconverter;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import incredible.apps.mp3videoconverter.conversion.AsyncTasks;
import incredible.apps.mp3videoconverter.conversion.DelayedRunner;
import incredible.apps.mp3videoconverter.pro.R;

import java.util.List;

/**
 * A list screen: once storage permission is granted, the items from loadItems() are loaded in the
 * background and shown through the adapter from createAdapter(). A row click calls
 * onItemSelected; a denied permission closes the screen.
 */
public abstract class ListBaseActivity<T> extends BaseLicensedActivity {

    protected ItemAdapter<T> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        findViewById(R.id.content_main).setBackgroundResource(VideoApp.lightTheme ? R.drawable.light_background : R.drawable.dark_background);
        ((TextView) findViewById(R.id.title_list)).setText(getTitle());
        findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // createAdapter may read the views (FileListActivity sets title_list), so it runs after
        // setContentView.
        adapter = createAdapter();
        ListView listView = (ListView) findViewById(R.id.list_items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemSelected(adapter.getItem(position));
            }
        });

        checkStoragePermission();
    }

    @Override
    protected void permissionGranted() {
        // Loaded off the UI thread, then applied on it, as OutputFragment.reloadItems does.
        AsyncTasks.execute(new AsyncTasks.Task("", 0, "") {
            @Override
            public void doInBackground() {
                final List<T> items = loadItems();

                DelayedRunner.postDelayed("", new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.loading_progress).setVisibility(View.GONE);

                        if (items.size() == 0) {
                            findViewById(R.id.empty_text).setVisibility(View.VISIBLE);
                        } else {
                            adapter.addAll(items);
                        }

                        adapter.notifyDataSetChanged();
                    }
                }, 0L);
            }
        });
    }

    @Override
    protected void permissionDenied() {
        finish();
    }

    /**
     * Runs on a background thread.
     */
    protected abstract List<T> loadItems();

    protected abstract void onItemSelected(T item);

    protected abstract ItemAdapter<T> createAdapter();
}
