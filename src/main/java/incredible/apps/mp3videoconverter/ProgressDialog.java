/*
 * A progress dialog with two layouts: a horizontal bar with count and percent labels when the
 * style equals HORIZONTAL, and otherwise a layout with a progress bar and its own message view.
 * Most setters check whether the bar exists yet, store the value in a pending field if it does
 * not, and onCreate inflates the chosen layout and replays those values, so setProgressStyle must
 * come before the first show. In horizontal mode, changes call scheduleUpdate, which queues one
 * message to ProgressHandler, and the handler calls updateProgress to rewrite the labels. The
 * window keeps the screen on, and an optional banner in the horizontal layout is set up after show
 * and destroyed in dismiss.
 */
package incredible.apps.mp3videoconverter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import incredible.apps.mp3videoconverter.conversion.AdSettings;
import incredible.apps.mp3videoconverter.conversion.ThemeHelper;
import incredible.apps.mp3videoconverter.pro.R;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;

public class ProgressDialog extends AlertDialog {
    /**
     * Only this style value selects the bar layout with labels; the default 0 and every other
     * value use the plain layout.
     */
    private static final int HORIZONTAL = 1;
	private NumberFormat percentFormat;
	private boolean pendingIndeterminate;
	private CharSequence pendingMessage;
	private boolean showing;
	private String progressFormat;
	private TextView progressNumberView;
	private TextView progressPercentView;
	private View buttonBackground;
    private Handler handler;
    /**
     * Holds a max set before the bar exists. getMax returns it for the horizontal style in that
     * state, and onCreate applies it only if it is above 0.
     */
    private int max = 0;
    /**
     * These pending counters are replayed in onCreate only when greater than 0, so a pending zero
     * or negative value is dropped.
     */
    private int pendingIncrement;
    private int pendingProgress;
    private int pendingSecondaryIncrement;
    private int pendingSecondaryProgress;
    private int progressStyle = 0;
    private LicenseHelper bannerAd;
    private Drawable pendingIndeterminateDrawable;
    private Drawable pendingProgressDrawable;
    private OnButtonClickListener buttonListener;
    private ProgressBar progressBar;
    private String pendingText;
    private TextView messageView;

    public ProgressDialog(Context context) {
		super(context);
        // FLAG_KEEP_SCREEN_ON keeps the display awake while this dialog's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setBackgroundDrawable(new ColorDrawable(ThemeHelper.getBackgroundColor()));
        initFormats();
    }

	public static ProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
		return show(context, title, message, indeterminate, cancelable, null);
	}

	public static ProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
		return dialog;
	}

    private void initFormats() {
		progressFormat = "%1d/%2d";
		// With no fraction digits, a ratio of 0.25 (progress 50 of max 200) formats as 25% in an
		// English locale.
		percentFormat = NumberFormat.getPercentInstance();
		percentFormat.setMaximumFractionDigits(0);
	}

	/**
	 * Nothing is queued for the plain style, before onCreate creates the handler, or while a
	 * message is already pending, so many setter calls in a row cause a single label refresh.
	 */
	private void scheduleUpdate() {
		if (progressStyle != HORIZONTAL || handler == null || handler.hasMessages(0)) {
			return;
		}
        handler.sendEmptyMessage(0);
	}

	public int getMax() {
		if (progressBar != null && progressStyle == HORIZONTAL) {
			return progressBar.getMax();
		}
        return progressStyle != HORIZONTAL ? 0 : max;
	}

	/**
	 * The bar is updated directly only between onStart and onStop in horizontal style; in any
	 * other state the value is kept as pendingProgress, which onCreate replays only when above 0.
	 */
	public void setProgress(int value) {
        if (showing && progressStyle == HORIZONTAL) {
            progressBar.setProgress(value);
            scheduleUpdate();
        } else {
            pendingProgress = value;
        }
	}

	/**
	 * The text replaces the count label on every later refresh until a call passes null.
	 */
	public void setProgressWithText(int value, String name) {
		pendingText = name;
		setProgress(value);
	}

	public void setProgressDrawable(Drawable d) {
		if (progressBar != null) {
			progressBar.setProgressDrawable(d);
		} else {
			pendingProgressDrawable = d;
		}
	}

	/**
	 * Reads the values back from the bar rather than the pending fields. For progress 50 and max
	 * 200, the number label becomes 50/200 unless pendingText is set, and the percent label shows
	 * 25% in bold across the whole string.
	 */
	public void updateProgress(Message m) {
		int progress = progressBar.getProgress();
		int max = progressBar.getMax();

        if (pendingText != null) {
            progressNumberView.setText(pendingText);
        } else if (progressFormat != null) {
			progressNumberView.setText(String.format(progressFormat, progress, max));
		} else {
			progressNumberView.setText("");
		}
		if (percentFormat != null) {
			double percent = (double) progress / (double) max;
			SpannableString percentText = new SpannableString(percentFormat.format(percent));
            percentText.setSpan(new StyleSpan(Typeface.BOLD), 0, percentText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            progressPercentView.setText(percentText);
		} else {
			progressPercentView.setText("");
		}
	}

	/**
	 * A non-null listener reveals the button if the view already exists. Before creation, onCreate
	 * sets the button's visibility from whether a listener is present.
	 */
	public void setOnButtonClickListener(OnButtonClickListener listener) {
		if (listener != null && buttonBackground != null) {
			buttonBackground.setVisibility(View.VISIBLE);
		}
		this.buttonListener = listener;
	}

	public void setIndeterminate(boolean indeterminate) {
		if (progressBar != null) {
			progressBar.setIndeterminate(indeterminate);
		} else {
			pendingIndeterminate = indeterminate;
		}
	}

	/**
	 * Sets the bar without queuing a label refresh and also records the value as pending. An
	 * exception, such as one from a horizontal-style call before the bar exists, is swallowed
	 * after the pending value is stored.
	 */
	public void setProgressQuietly(int progress) {
        try {
            pendingProgress = progress;
            if (progressStyle == HORIZONTAL) {
                progressBar.setProgress(progress);
            }
        } catch (Exception e) {
            //ignore;
        }
	}

	public void setIndeterminateDrawable(Drawable d) {
		if (progressBar != null) {
			progressBar.setIndeterminateDrawable(d);
		} else {
			pendingIndeterminateDrawable = d;
		}
	}

	public void setSecondaryProgress(int secondaryProgress) {
		if (progressBar != null) {
			progressBar.setSecondaryProgress(secondaryProgress);
			scheduleUpdate();
		} else {
			pendingSecondaryProgress = secondaryProgress;
		}
	}

	public void setMax(int max) {
		if (progressBar != null) {
			progressBar.setMax(max);
			scheduleUpdate();
		} else {
			this.max = max;
		}
	}

    /**
     * The banner is destroyed before the window closes.
     */
    public void dismiss() {
		if (bannerAd != null) {
            bannerAd.destroy();
        }
        super.dismiss();
    }

    public void incrementProgressBy(int diff) {
		if (progressBar != null) {
            progressBar.incrementProgressBy(diff);
            scheduleUpdate();
        } else {
            pendingIncrement += diff;
        }
    }

	public void incrementSecondaryProgressBy(int diff) {
		if (progressBar != null) {
            progressBar.incrementSecondaryProgressBy(diff);
            scheduleUpdate();
        } else {
			pendingSecondaryIncrement += diff;
		}
	}

	/**
	 * Read in onCreate to choose the layout and in the setters to choose a path, so changing it
	 * after creation changes the setters' branches but not the layout.
	 */
	public void setProgressStyle(int style) {
		progressStyle = style;
	}

	/**
	 * Order matters here: the layout is inflated and the bar assigned first, so the replayed
	 * setters take their direct path. setView comes before super.onCreate so AlertDialog builds
	 * its content from this view.
	 */
	protected void onCreate(Bundle state) {
		int layout;
		LayoutInflater inflater = LayoutInflater.from(getContext());
		if (progressStyle == HORIZONTAL) {
			handler = new ProgressHandler(this);
			layout = R.layout.alert_dialog_progress;
			View view = inflater.inflate(layout, null);
			progressBar = (ProgressBar) view.findViewById(R.id.progress);
            if (progressBar != null && progressBar.getProgressDrawable() != null) {
                progressBar.getProgressDrawable().setColorFilter(ThemeHelper.getAccentColor(getContext()), PorterDuff.Mode.MULTIPLY);
            }
            progressNumberView = (TextView) view.findViewById(R.id.progress_number);
			progressPercentView = (TextView) view.findViewById(R.id.progress_percent);
            buttonBackground = view.findViewById(R.id.btn_background);

			// The banner exists only in the horizontal layout and only when ads are enabled;
			// otherwise its container is hidden.
			LinearLayout bannerContainer = (LinearLayout) view.findViewById(R.id.banner_container);
			if (bannerContainer != null) {
				if (AdSettings.isAdsEnabled(getContext())) {
					bannerAd = new LicenseHelper(bannerContainer);
				} else {
					bannerContainer.setVisibility(View.GONE);
				}
			}
			setView(view);
		} else {
			layout = R.layout.progress_dialog;
            View view = inflater.inflate(layout, null);

            progressBar = (ProgressBar) view.findViewById(R.id.progress);
            if (progressBar != null && progressBar.getProgressDrawable() != null) {
                progressBar.getProgressDrawable().setColorFilter(ThemeHelper.getAccentColor(getContext()), PorterDuff.Mode.MULTIPLY);
            }

            messageView = (TextView) view.findViewById(R.id.message);

            buttonBackground = view.findViewById(R.id.btn_background);
			setView(view);
		}
        if (max > 0) {
			setMax(max);
		}
        if (pendingProgress > 0) {
			setProgressQuietly(pendingProgress);
		}
        if (pendingSecondaryProgress > 0) {
			setSecondaryProgress(pendingSecondaryProgress);
		}
        if (pendingIncrement > 0) {
			incrementProgressBy(pendingIncrement);
		}
        if (pendingSecondaryIncrement > 0) {
			incrementSecondaryProgressBy(pendingSecondaryIncrement);
		}
        if (pendingProgressDrawable != null) {
			setProgressDrawable(pendingProgressDrawable);
		}
        if (pendingIndeterminateDrawable != null) {
			setIndeterminateDrawable(pendingIndeterminateDrawable);
		}
        if (pendingMessage != null) {
            setMessage(pendingMessage);
        }
		// Button visibility is decided here from whether a listener was set before creation, and
		// the click handler checks for null on each tap.
		if (buttonBackground != null) {
			buttonBackground.setVisibility(buttonListener != null ? View.VISIBLE : View.GONE);
			buttonBackground.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (buttonListener != null) {
						buttonListener.onButtonClick();
					}
				}
			});
		}
		// Applied even when false, so the bar always ends with the requested mode.
		setIndeterminate(pendingIndeterminate);
		// Queues the first label refresh in horizontal mode so the count and percent show right
		// after creation.
		scheduleUpdate();
		super.onCreate(state);
	}

	public void onStart() {
		super.onStart();
		// The showing flag gates whether setProgress writes to the bar directly.
		showing = true;
	}

	protected void onStop() {
		super.onStop();
		showing = false;
	}

	public void setCancelable(boolean flag) {
		super.setCancelable(false);
	}

	/**
	 * Horizontal style uses AlertDialog's own message area, and the plain style writes to its
	 * layout's message view. Before the bar exists, the message is kept and applied in onCreate.
	 */
	public void setMessage(CharSequence message) {
		if (progressBar != null) {
			if (progressStyle == HORIZONTAL) {
				super.setMessage(message);
			} else {
                messageView.setText(message);
			}
		} else {
			pendingMessage = message;
		}
	}

	/**
	 * onCreate runs during the first show and creates bannerAd, so the banner is set up only after
	 * super.show.
	 */
	public void show() {
		super.show();
		if (bannerAd != null) {
            bannerAd.setup(getContext());
        }
	}

    public interface OnButtonClickListener {
        void onButtonClick();
    }

    /**
     * Holds the dialog weakly, so a queued message does not keep a closed dialog in memory; it is
     * bound to the looper of the thread that runs onCreate.
     */
    private static class ProgressHandler extends Handler {
        final WeakReference<ProgressDialog> dialogRef;

        ProgressHandler(ProgressDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (dialogRef != null && dialogRef.get() != null) {
                dialogRef.get().updateProgress(msg);
            }
        }
    }
}
