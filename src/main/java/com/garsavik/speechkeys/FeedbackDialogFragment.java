/*
 * Builds a titled feedback dialog with three choices (rate, feedback, no feedback) and reports
 * every choice to the hosting activity through FeedbackDialogListener. The caller sets dialogId
 * before showing the dialog. Each click hands back the AlertDialog, that id and the tapped
 * button's view id, and leaves dismissal and any follow-up to the host.
 */
package com.garsavik.speechkeys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.View;
import android.widget.Button;

public class FeedbackDialogFragment extends DialogFragment {
	public interface FeedbackDialogListener {
		public void onFeedbackChoice(AlertDialog dialog, int dialogId, int buttonId);
	}

	String title;
	int dialogId;
	Activity activity;
	FeedbackDialogListener listener;
	AlertDialog dialog;
	
	public FeedbackDialogFragment() {
		// The title is fixed at construction and there is no setter, so every instance shows the
		// same heading.
		title = "Rate & Feedback";
	}
	
	public void setDialogId(int id) {
		dialogId = id;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = getActivity();
		
		try {
			// If the host activity does not implement the listener, the rethrown exception names
			// that activity.
			listener = (FeedbackDialogListener) activity;
		} catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FeedbackDialogListener");
        }
		
		View promptsView = getActivity().getLayoutInflater().inflate(R.layout.feedback_dialog, null);
	
		Button rateButton = promptsView.findViewById(R.id.rate_button);
		rateButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onFeedbackChoice(dialog, dialogId, R.id.rate_button);
			}
		});
		
		Button feedbackButton = promptsView.findViewById(R.id.feedback_button);
		feedbackButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onFeedbackChoice(dialog, dialogId, R.id.feedback_button);		
			}
		});
		
		Button noFeedbackButton = promptsView.findViewById(R.id.no_feedback_button);
		noFeedbackButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Choosing no feedback is also reported rather than dismissed here, so the host
				// decides whether to close the dialog.
				listener.onFeedbackChoice(dialog, dialogId, R.id.no_feedback_button);		
			}
		});
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(title).setView(promptsView);
		
		dialog = alertDialogBuilder.create();
		
		return dialog;
	}
}
