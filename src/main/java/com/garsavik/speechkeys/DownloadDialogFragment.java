/*
 * Builds a two-button download dialog and forwards each click to the hosting activity, which must
 * implement DownloadDialogListener. The host sets an id with setDialogId before showing the
 * dialog. Each click passes back that id, the dialog and the pressed button's view id, so one
 * callback can serve several dialogs. The fragment never dismisses the dialog itself.
 */
package com.garsavik.speechkeys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.View;
import android.widget.Button;

public class DownloadDialogFragment extends DialogFragment {
	public interface DownloadDialogListener {
		public void onDownloadClick(AlertDialog dialog, int dialogId, int buttonId);
	}

	int dialogId;
	Activity activity;
	DownloadDialogListener listener;
	AlertDialog dialog;
	
	public void setDialogId(int id) {
		dialogId = id;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = getActivity();
		
		try {
			// A host that does not implement the listener fails here, when the dialog is created,
			// rather than at the first click.
			listener = (DownloadDialogListener) activity;
		} catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement DownloadDialogListener");
        }
		
		View promptsView = getActivity().getLayoutInflater().inflate(R.layout.download_dialog, null);
	
		Button downloadButton = promptsView.findViewById(R.id.download_button);
		downloadButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the dialog field assigned at the end of onCreateDialog, which is set
				// before the dialog can be shown and clicked.
				listener.onDownloadClick(dialog, dialogId, R.id.download_button);
			}
		});
		
		Button cancelDownloadButton = promptsView.findViewById(R.id.cancel_download_button);
		cancelDownloadButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onDownloadClick(dialog, dialogId, R.id.cancel_download_button);		
			}
		});
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setView(promptsView);

		dialog = alertDialogBuilder.create();
		
		return dialog;
	}
}
