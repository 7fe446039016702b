/*
 * Base activity that logs each subclass's creation and keeps at most one progress dialog. The
 * stored fragment marks whether a dialog is showing: showProgress does nothing while it is set,
 * and hideProgress dismisses it and clears it so that a later call can show a new dialog.
 */
package jp.elrovo.movieplayer.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import jp.elrovo.movieplayer.fragment.dialog.ProgressDialogFragment;

import timber.log.Timber;

abstract class BaseActivity extends FragmentActivity {

	ProgressDialogFragment progressDialogFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Timber.v("onCreate %s", this.getClass().getSimpleName());
	}

	protected void showProgress(){
		showProgress(ProgressDialogFragment.builder());
	}

	protected void showProgress(ProgressDialogFragment.DialogBuilder builder){
		// A second call while a dialog is up is ignored, even if it passes a different builder.
		if(progressDialogFragment != null){
			//already showing.
			return;
		}
		progressDialogFragment = builder.build();
		progressDialogFragment.show(getSupportFragmentManager(), "progress");
	}

	void hideProgress(){
		if(progressDialogFragment == null) {
			return;
		}
		progressDialogFragment.dismiss();
		// Clearing the field lets the next showProgress build a new dialog; calling hideProgress
		// with nothing shown is a no-op.
		progressDialogFragment = null;
	}
}
