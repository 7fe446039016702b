/*
 * Shows a modal progress dialog whose look comes from fragment arguments that the nested
 * DialogBuilder writes. Button listeners travel as fields rather than arguments. onCreateDialog
 * inflates a horizontal or a default layout and caches the progress views. It then applies the
 * title, message, buttons, indeterminate flag, max and progress from the arguments.
 * changeProgressSize and changeProgressMax update the bar after creation, and each refreshes the
 * percent and count texts through onChangeProgressBar. Instances are meant to come from builder()
 * and then build().
 */
package jp.elrovo.movieplayer.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.util.AppInfo;

public class ProgressDialogFragment extends DialogFragment {

    /**
     * These are set only by DialogBuilder.build and are not kept in the arguments. An instance
     * recreated without build still gets its button titles from the bundle, but it has null
     * listeners, so no listener runs on click.
     */
    private OnClickListener positiveButtonListener;
    private OnClickListener negativeButtonListener;

    /**
     * These are assigned in onCreateDialog. The three text views stay null with the default
     * layout, which is why onChangeProgressBar checks them.
     */
    private ProgressBar progressBar;
    private TextView percentTextView;
    private TextView progressTextView;
    private TextView horizonTitleText;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int layout;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        Bundle bundle = getArguments();
        // Only an exact STYLE_HORIZONTAL selects the horizontal layout. Any other style value, a
        // missing key or missing arguments all fall back to the default layout.
        if (bundle != null && bundle.containsKey(DialogBuilder.EXTRA_STYLE) && bundle.getInt(DialogBuilder.EXTRA_STYLE) == DialogBuilder.STYLE_HORIZONTAL) {
            layout = R.layout.dialog_progress_bar_horizontal;
        } else {
            layout = R.layout.dialog_progress_bar;
        }
        View view = LayoutInflater.from(getActivity()).inflate(layout, null, false);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        dialogBuilder.setView(view);

        // These ids are looked up only in the horizontal layout, and the default layout leaves the
        // fields null.
        if (layout == R.layout.dialog_progress_bar_horizontal) {
            percentTextView = (TextView) view.findViewById(R.id.percentText);
            progressTextView = (TextView) view.findViewById(R.id.progressText);
            horizonTitleText = (TextView) view.findViewById(R.id.title);
        }

        if (bundle != null) {
            if (bundle.containsKey(DialogBuilder.EXTRA_TITLE)) {
                String title = bundle.getString(DialogBuilder.EXTRA_TITLE);
                // With the horizontal layout the title goes into the layout's own TextView rather
                // than into the dialog's title.
                if (layout == R.layout.dialog_progress_bar_horizontal) {
                    horizonTitleText.setText(title);
                } else {
                    dialogBuilder.setTitle(title);
                }
            }

            if (bundle.containsKey(DialogBuilder.EXTRA_MESSAGE)) {
                // The message view is made visible only when a message was supplied.
                TextView messageText = (TextView) view.findViewById(R.id.messageText);
                messageText.setText(bundle.getString(DialogBuilder.EXTRA_MESSAGE));
                messageText.setVisibility(View.VISIBLE);
            }

            if (bundle.containsKey(DialogBuilder.EXTRA_POSITIVE_TITLE)) {
                dialogBuilder.setPositiveButton(bundle.getString(DialogBuilder.EXTRA_POSITIVE_TITLE), positiveButtonListener);
            }

            if (bundle.containsKey(DialogBuilder.EXTRA_NEGATIVE_TITLE)) {
                dialogBuilder.setNegativeButton(bundle.getString(DialogBuilder.EXTRA_NEGATIVE_TITLE), negativeButtonListener);
            }
        }

        Dialog dialog = dialogBuilder.create();
        // FEATURE_NO_TITLE is requested only when arguments exist but hold no title. When there
        // are no arguments at all, this step is skipped.
        if (bundle != null && !bundle.containsKey(DialogBuilder.EXTRA_TITLE)) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        if (bundle != null) {
            if (bundle.containsKey(DialogBuilder.EXTRA_IS_INDETERMINATE)) {
                progressBar.setIndeterminate(bundle.getBoolean(DialogBuilder.EXTRA_IS_INDETERMINATE));
            }

            // The max is applied before the progress, which the bar clamps to it. The text is
            // refreshed after both are applied, so it reflects the final pair.
            if (bundle.containsKey(DialogBuilder.EXTRA_MAX)) {
                progressBar.setMax(bundle.getInt(DialogBuilder.EXTRA_MAX));
                // Refreshes the texts right away with whatever progress the bar already has, which
                // could be 0 before EXTRA_PROGRESS is applied.
                onChangeProgressBar();
            }

            if (bundle.containsKey(DialogBuilder.EXTRA_PROGRESS)) {
                progressBar.setProgress(bundle.getInt(DialogBuilder.EXTRA_PROGRESS));
                onChangeProgressBar();
            }
        }

        // Together with setCancelable(false) in build, this stops the dialog from closing by an
        // outside touch or by the back key. Only a button can close it.
        dialog.setCanceledOnTouchOutside(false);//タッチアウト禁止
        return dialog;
    }

    /**
     * Needs onCreateDialog to have run already, because progressBar is assigned there.
     */
    public void changeProgressSize(int size) {
        progressBar.setProgress(size);
        onChangeProgressBar();
    }

    // 更新時に表示も更新する View のパーセントテキストとかも
    private void onChangeProgressBar() {
        // Returns early before the dialog has been created, so the texts are not touched while the
        // bar is missing.
        if (progressBar == null) return;

        int val = progressBar.getProgress();
        int max = progressBar.getMax();

        if (percentTextView != null) {
            // The percent comes from float division that is then rounded. For example, progress 30
            // and max 120 give 0.25, which becomes 25. For progress 0 and max 0 the division gives
            // NaN, and Math.round(NaN) yields 0.
            percentTextView.setText(getString(R.string.format_percent, Math.round((val / (float) max) * 100)));
        }

        if (progressTextView != null) {
            progressTextView.setText(getString(R.string.format_progress, val, max));
        }
    }

    /**
     * Has the same precondition as changeProgressSize, since progressBar must already exist. The
     * bar itself clamps the current progress to the new max.
     */
    public void changeProgressMax(int max) {
        progressBar.setMax(max);
        onChangeProgressBar();
    }

    /**
     * Collects settings into one Bundle that becomes the fragment's arguments, while the two
     * listeners are kept apart and copied into fields by build.
     */
    public static class DialogBuilder {

        /**
         * These keys are private to this nested class, but onCreateDialog in the outer class reads
         * them directly.
         */
        private static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
        private static final String EXTRA_TITLE = "EXTRA_TITLE";
        private static final String EXTRA_IS_INDETERMINATE = "EXTRA_IS_INDETERMINATE";
        private static final String EXTRA_POSITIVE_TITLE = "EXTRA_POSITIVE_TITLE";
        private static final String EXTRA_NEGATIVE_TITLE = "EXTRA_NEGATIVE_TITLE";
        private static final String EXTRA_STYLE = "EXTRA_STYLE";
        private static final String EXTRA_MAX = "EXTRA_MAX";
        private static final String EXTRA_PROGRESS = "EXTRA_PROGRESS";

        /**
         * This is the only style value that onCreateDialog tests.
         */
        public static final int STYLE_HORIZONTAL = 1;

        /**
         * Each setter writes one key, so calling the same setter twice keeps only the last value.
         */
        private final Bundle bundle = new Bundle();
        private OnClickListener positiveButtonListener;
        private OnClickListener negativeButtoneListener;

        public DialogBuilder setTitle(String title) {
            bundle.putString(EXTRA_TITLE, title);
            return this;
        }

        /**
         * The resource id is resolved to text right away through AppInfo.getStringValue, so the
         * bundle stores the string and not the id.
         */
        public DialogBuilder setMessage(int resIId) {
            return setMessage(AppInfo.getStringValue(resIId));
        }

        public DialogBuilder setMessage(String message) {
            bundle.putString(EXTRA_MESSAGE, message);
            return this;
        }

        public DialogBuilder setPositiveTitle(String positive) {
            bundle.putString(EXTRA_POSITIVE_TITLE, positive);
            return this;
        }

        public DialogBuilder setPositiveTitle(int resId) {
            return setPositiveTitle(AppInfo.getStringValue(resId));
        }

        public DialogBuilder setPositiveButtonListener(OnClickListener positiveListener) {
            this.positiveButtonListener = positiveListener;
            return this;
        }

        public DialogBuilder setNegativeTitle(String negative) {
            bundle.putString(EXTRA_NEGATIVE_TITLE, negative);
            return this;
        }

        public DialogBuilder setNegativeTitle(int resId) {
            return setNegativeTitle(AppInfo.getStringValue(resId));
        }

        public DialogBuilder setNegativeButtoneListener(OnClickListener negativeButtonListener) {
            this.negativeButtoneListener = negativeButtonListener;
            return this;
        }

        public DialogBuilder setIndeterminate(boolean indeterminate) {
            bundle.putBoolean(EXTRA_IS_INDETERMINATE, indeterminate);
            return this;
        }

        /**
         * Any int is stored here, but only STYLE_HORIZONTAL changes the layout.
         */
        public DialogBuilder setProgresStyle(int style) {
            bundle.putInt(EXTRA_STYLE, style);
            return this;
        }

        public DialogBuilder setMax(int max) {
            bundle.putInt(EXTRA_MAX, max);
            return this;
        }

        public DialogBuilder setProgress(int progress) {
            bundle.putInt(EXTRA_PROGRESS, progress);
            return this;
        }

        /**
         * Hands the bundle to the new fragment as its arguments and copies both listeners into it.
         * It also makes the fragment non-cancelable.
         */
        public ProgressDialogFragment build() {
            ProgressDialogFragment instance = new ProgressDialogFragment();
            instance.setArguments(bundle);
            instance.negativeButtonListener = this.negativeButtoneListener;
            instance.positiveButtonListener = this.positiveButtonListener;
            instance.setCancelable(false);
            return instance;
        }

    }

    /**
     * Entry point that returns a fresh DialogBuilder with an empty Bundle.
     */
    public static DialogBuilder builder() { return new DialogBuilder(); }

}
