package jp.elrovo.movieplayer.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment {

    private AlertDialog content;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // content is held only in a field, not in the arguments. An instance that the framework
        // recreates through the no-argument constructor has no content, so it shows no dialog and
        // is removed.
        if (content == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
        return content;
    }

    public static AlertDialogFragment create(AlertDialog content) {
        AlertDialogFragment instance = new AlertDialogFragment();
        instance.content = content;
        return instance;
    }
}
