/*
 * Shows the converted files of one output folder as a list, where the folder and behaviour depend
 * on the position passed to newInstance: 0 is treated as video and any other value as audio.
 * onCreateView reads that position, builds the adapter and calls reloadItems, which clears the
 * list, scans the folder in a background task through loadItems and posts the results back for
 * display. Tapping a row opens the file in ResultActivity for video or AudioPlayer otherwise. Each
 * row's menu button opens a popup with open, share, open-with and delete actions, and a confirmed
 * delete triggers a media rescan and a reload. The position field is state shared by all of these,
 * choosing thumbnails, MIME types and the target screen.
 */
package incredible.apps.mp3videoconverter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import incredible.apps.mp3videoconverter.conversion.AsyncTasks;
import incredible.apps.mp3videoconverter.conversion.DelayedRunner;
import incredible.apps.mp3videoconverter.conversion.MediaLibrary;
import incredible.apps.mp3videoconverter.conversion.MediaLibrary.MediaItem;
import incredible.apps.mp3videoconverter.conversion.MediaUtils;
import incredible.apps.mp3videoconverter.conversion.ThemeHelper;
import incredible.apps.mp3videoconverter.conversion.VideoRequestHandler;
import incredible.apps.mp3videoconverter.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OutputFragment extends android.support.v4.app.Fragment {
    private ListView listView;
    /**
     * Tab index read from the arguments in onCreateView, so it stays 0 until then; 0 selects video
     * handling and anything else audio.
     */
    private int position = 0;
    /**
     * Created in onCreateView, so reloadItems and openItem must not run before the view exists.
     */
    protected ItemAdapter<MediaItem> adapter;

    /**
     * The position goes into the arguments under "_position" because the system can recreate a
     * fragment through its no-argument constructor, and the arguments are kept while plain fields
     * are not.
     */
    public static OutputFragment newInstance(int position) {
        OutputFragment fragment = new OutputFragment();

        Bundle args = new Bundle();
        args.putInt("_position", position);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_output, container, false);
        // Requires the fragment to have been built through newInstance, since a fragment created
        // without setArguments gets null from getArguments.
        position = getArguments().getInt("_position");
        listView = (ListView) rootView.findViewById(R.id.listview);
        adapter = createAdapter();

        listView.setAdapter(adapter);
        // The callback's position parameter shadows the field; here it is the row index, not the
        // tab.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openItem(position);
            }
        });

        reloadItems();

        return rootView;
    }

    /**
     * Each row shows its MediaItem's display name, size and duration text, and wires its own menu
     * and click handlers to the row index it was built for.
     */
    private ItemAdapter<MediaItem> createAdapter() {
        return new ItemAdapter<MediaItem>(getActivity(), R.layout.adapter_output) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                final MediaItem item = getItem(position);

                TextView titleView = (TextView) view.findViewById(android.support.v7.viewpager.R.id.title);
                titleView.setText(item.displayName);

                TextView sizeView = (TextView) view.findViewById(R.id.size);
                sizeView.setText(item.size);

                TextView durationView = (TextView) view.findViewById(R.id.duration);
                durationView.setText(item.durationText);

                ImageButton menuButton = (ImageButton) view.findViewById(R.id.btn_more);
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showItemMenu(item, v, position);
                    }
                });

                // This listener and the list's item click listener both call openItem with the
                // same row index, so a tap opens the file whichever one handles it.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openItem(position);
                    }
                });
                // Only the video list loads thumbnails. The request key is the scheme, a colon
                // and the path, e.g. scheme + ":/dir/a.mp4".
                if (OutputFragment.this.position == 0){
                    // Inside this branch both ternaries resolve to video_thumb, which is shown
                    // while loading and on failure; fit() scales the frame to the ImageView's
                    // bounds.
                    Picasso.with(getActivity().getApplicationContext())
                            .load(VideoRequestHandler.scheme + ":" + item.path)
                            .fit().placeholder(
                            OutputFragment.this.position == 0 ? R.drawable.video_thumb : R.drawable.mp3
                    ).error(OutputFragment.this.position == 0 ? R.drawable.video_thumb : R.drawable.mp3)
                            .into((ImageView) view.findViewById(R.id.output_thumb));
                }

                return view;
            }
        };
    }

    /**
     * The item is captured for its file path, while position is the row index used when the menu's
     * open action reuses openItem.
     */
    public void showItemMenu(final MediaItem item, View view, final int position) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);

        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.menu_option, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_open:
                        openItem(position);
                        break;
                    case R.id.menu_open_share:
                        // A read grant is added so the receiving app can open the content URI from
                        // MediaUtils.getFileUri, and the MIME type follows the tab. Any exception
                        // is swallowed, so a failure just closes the menu without a message.
                        try {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            Uri contentUri = MediaUtils.getFileUri(getActivity(), new File(item.path));

                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            shareIntent.setType(OutputFragment.this.position == 0 ? "video/*" : "audio/*");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

                            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_via)));
                        } catch (Exception e) {
                            //ignore
                        }
                        break;
                    case R.id.menu_open_with:
                        try {
                            // Unlike share, this passes the content URI as the intent's data with
                            // a tab-based MIME type, letting the chooser list apps that can view
                            // it.
                            Uri contentUri = MediaUtils.getFileUri(getActivity(), new File(item.path));
                            Intent openWithIntent = new Intent(Intent.ACTION_VIEW, contentUri);

                            openWithIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            openWithIntent.setDataAndType(contentUri, OutputFragment.this.position == 0 ? "video/*" : "audio/*");

                            startActivity(Intent.createChooser(openWithIntent, getResources().getString(R.string.open_with)));
                        } catch (Exception e) {
                            //ignore
                        }
                        break;
                    // Deletion happens only after the user confirms. The media scan and reload run
                    // only when the file existed and File.delete returned true, so a failed delete
                    // leaves the list as it was.
                    case R.id.menu_open_delete:
                        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.dialog_title_delete)
                                .setMessage(R.string.dialog_msg_delete)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        File file = new File(item.path);

                                        if (file.exists() && file.delete()) {
                                            MediaScannerConnection.scanFile(getActivity(), new String[]{file.getAbsolutePath()}, null, null);

                                            reloadItems();
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null)
                                .create();
                        // getWindow can be null here, so the theme background is set only when a
                        // window exists, before the dialog is shown.
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeHelper.getBackgroundColor()));
                        }
                        dialog.show();
                        break;
                }

                // Returning true marks every click as handled, including ids that match no case.
                return true;
            }
        });

        popupMenu.show();
    }

    /**
     * Clearing first removes stale rows at once. loadItems then runs inside an AsyncTasks task,
     * and the UI update is handed to DelayedRunner with a 0 ms delay; it checks getView before
     * touching views.
     */
    public void reloadItems() {
        adapter.clear();

        AsyncTasks.execute(new AsyncTasks.Task("", 0, "") {
            @Override
            public void doInBackground() {
                final List<MediaItem> items = loadItems();

                DelayedRunner.postDelayed("", new Runnable() {
                    @Override
                    public void run() {
                        // The screen may have been left or rotated while loading.
                        if (getView() == null)
                            return;
                        getView().findViewById(R.id.loading_progress).setVisibility(View.GONE);

                        // An empty folder shows empty_text and adds nothing, and
                        // notifyDataSetChanged then redraws the list from the adapter's contents.
                        if (items.size() == 0) {
                            getView().findViewById(R.id.empty_text).setVisibility(View.VISIBLE);
                        } else {
                            adapter.addAll(items);
                        }

                        adapter.notifyDataSetChanged();
                    }
                }, 0L);
            }
        });
    }

    /**
     * For each file in the tab's media directory, a MediaLibrary lookup by absolute path is tried
     * first and reading the file directly is the fallback; files for which both return null are
     * skipped. It runs on the background task and uses listView's application context, so
     * onCreateView must have run first.
     */
    protected List<MediaItem> loadItems() {
        List<MediaItem> items = new ArrayList<>();
        File mediaDir = MediaUtils.getMediaDirectory(position);

        for (File file : mediaDir.listFiles()) {
            MediaItem item = MediaLibrary.queryMediaItemByPath(listView.getContext().getApplicationContext(), file.getAbsolutePath());
            if (item == null) {
                item = MediaLibrary.getMediaItemFromFile(listView.getContext().getApplicationContext(), file);
            }
            if (item != null) {
                items.add(item);
            }
        }

        return items;
    }

    protected void openItem(int position) {
        // this.position is the tab and the parameter is the row. Video opens ResultActivity with
        // is_video set to true, and audio opens AudioPlayer; both get the file path under
        // "result_file".
        Intent intent = this.position == 0 ? new Intent(getActivity(), ResultActivity.class).putExtra("is_video", this.position == 0) : new Intent(getActivity(),AudioPlayer.class);
        MediaItem item = adapter.getItem(position);

        startActivity(intent.putExtra("result_file", item.path));
    }
}
