/*
 * Builds a purchase dialog with two options that can be shown from an activity or from an input
 * method service over its keyboard. The constructor chooses the host and the message text. Call
 * setOptions and setListener before createDialog, because it reads options[0] and options[1] and
 * the buttons call listener. Buy reports the checked radio button's view id and cancel reports -1,
 * both through onUpgradeChoice with requestId, and the listener decides whether to dismiss.
 */
package com.garsavik.speechkeys;

import android.app.Activity;
import android.app.AlertDialog;
import android.inputmethodservice.InputMethodService;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class UpgradeDialog {
	public interface UpgradeDialogListener {
		public void onUpgradeChoice(AlertDialog dialog, int requestId, int buttonId);
	}
	
	InputMethodService inputService;
	Activity activity;
	View anchorView;
	String[] options;
	UpgradeDialogListener listener;
	boolean upgradeNeeded = true;
	String title;
	int selectedId;
	String message;
	int requestId;
	AlertDialog dialog;
	RadioGroup radioGroup;
	
	public UpgradeDialog(Activity a, boolean upgrade) {
		selectedId = 0;
		title = "Purchase Speechkeys";
		activity = a;
		// A null inputService is what sends createDialog down the activity path.
		inputService = null;
		upgradeNeeded = upgrade;
		// The upgrade flag only chooses the text: the sales pitch when true, a thank-you when
		// false.
		message = (upgrade ? "Save time & money!\nDon't let regular typing waste your time and energy. Upgrade now so you can focus on being productive. Creative. Empower yourself." : "Thanks for choosing to purchase. This will support our hard-working development team and is much appreciated!");
	}
	
	public UpgradeDialog(InputMethodService input, View v, boolean upgrade) {
		selectedId = 0;
		title = "Purchase Speechkeys";
		inputService = input;
		anchorView = v;
		upgradeNeeded = upgrade;
		message = (upgrade ? "Trial period expired - but it doesn't have to end!\nDon't let regular typing waste your time and energy. Upgrade now so you can focus on being productive. Creative. Empower yourself." : "Thanks for choosing to purchase. This will support our hard-working development team and is much appreciated!");
	}

	public AlertDialog createDialog() {
		View promptsView;
		
		if (inputService != null)
			promptsView = inputService.getLayoutInflater().inflate(R.layout.upgrade_dialog, null);
		else
			promptsView = activity.getLayoutInflater().inflate(R.layout.upgrade_dialog, null);
		
		radioGroup = promptsView.findViewById(R.id.radio_group);
		TextView messageTextView = promptsView.findViewById(R.id.upgrade_message);
		messageTextView.setText(message);
		RadioButton radioItem = promptsView.findViewById(R.id.item_radio_button);
		// options needs at least two entries; a shorter array throws
		// ArrayIndexOutOfBoundsException and a null one throws NullPointerException.
		radioItem.setText(options[0]);
		RadioButton radioSubscription = promptsView.findViewById(R.id.subscription_radio_button);
		radioSubscription.setText(options[1]);
		
		Button buyButton = promptsView.findViewById(R.id.buy_upgrade_button);
		buyButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getCheckedRadioButtonId returns -1 when nothing is checked, so the listener
				// cannot tell that case from a cancel press.
				selectedId = radioGroup.getCheckedRadioButtonId();
				listener.onUpgradeChoice(dialog, requestId, selectedId);		
			}
		});
		
		Button cancelButton = promptsView.findViewById(R.id.cancel_upgrade_button);
		cancelButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedId = -1;
				listener.onUpgradeChoice(dialog, requestId, selectedId);
			}
		});
		
		if (inputService != null) {
			// The keyboard path builds the dialog from the application context because a service
			// has no activity to own it.
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(inputService.getApplicationContext());
			dialogBuilder.setView(promptsView);
			
			dialog = dialogBuilder.create();
			// Attach the dialog to the keyboard's window so it can be shown from the input method
			Window window = dialog.getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			
			// anchorView must be attached to the keyboard window by this point, or its token is
			// null.
			lp.token = anchorView.getWindowToken();
			lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
			window.setAttributes(lp);
			window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		}
		else {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
			dialogBuilder.setView(promptsView);
			
			dialog = dialogBuilder.create();
		}
		
		return dialog;
	}

	public UpgradeDialog setListener(UpgradeDialogListener l) {
		listener = l;
		return this;
	}
	
	/**
	 * The array is stored by reference, so changes made to it before createDialog appear in the
	 * radio labels.
	 */
	public UpgradeDialog setOptions(String[] opt) {
		options = opt;
		return this;
	}
}
