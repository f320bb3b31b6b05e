/*
 * Creates a purchase prompt that an input method service can show over its keyboard, and opens a
 * store link when the user accepts. The constructor needs a Context that is actually an
 * InputMethodService and a view inside the keyboard window, because createDialog borrows that
 * view's window token. Both buttons dismiss the dialog themselves rather than reporting to a
 * listener.
 */
package com.garsavik.speechkeys;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

public class ImePurchaseDialog {
	AlertDialog dialog;
	Context appContext;
	InputMethodService inputService;
	View anchorView;
	String title = "Purchase Speechkeys";
	int purchaseState = 0;
	
	public ImePurchaseDialog(Context context, View v) {
		appContext = context.getApplicationContext();
		// Passing any other kind of Context, such as an activity, throws ClassCastException here.
		inputService = (InputMethodService) context;
		anchorView = v;
	}

	public AlertDialog createDialog() {
		View promptsView = inputService.getLayoutInflater().inflate(R.layout.download_dialog_ime, null);
	
		Button downloadButton = promptsView.findViewById(R.id.download_button);
		downloadButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				openUrl("market://details?id=com.google.android.googlequicksearchbox");
			}
		});
		
		Button cancelDownloadButton = promptsView.findViewById(R.id.cancel_download_button);
		cancelDownloadButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(appContext);
		dialogBuilder.setView(promptsView);

		dialog = dialogBuilder.create();
		// Attach the dialog to the keyboard's window so it can be shown from the input method
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// The window token exists only while anchorView is attached, so call createDialog after
		// the keyboard view is on screen.
		lp.token = anchorView.getWindowToken();
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.setAttributes(lp);
		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		
		return dialog;
	}
	
	public void openUrl(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		// NEW_TASK is needed because a service, not an activity, starts the intent.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			inputService.startActivity(i);
		} catch (Exception e) {
			// Any failure, such as no app handling the market URI, produces only a short toast.
			Toast.makeText(inputService, "Couldn't open", Toast.LENGTH_SHORT).show();
		}
	}
}
