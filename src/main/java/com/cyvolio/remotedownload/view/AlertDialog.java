/*
 * A Dialog on the app's alert_dialog layout, filled by a Builder with an optional message, a
 * custom view and up to two buttons given as string resource ids. Any part left unset is hidden,
 * so a builder with only a view yields a bare panel.
 */
package com.cyvolio.remotedownload.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyvolio.remotedownload.R;

/**
 * 应用自己样式的对话框（布局 alert_dialog），用法同系统的 AlertDialog.Builder
 */
public class AlertDialog extends Dialog {

	public AlertDialog(Context context) {
		super(context);
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alert_dialog);
	}

	public static class Builder {
		private final Context context;
		/**
		 * Resource ids, where 0 means not set and hides the matching view.
		 */
		private int message;
		private int positiveText;
		private int negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;
		private View view;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(int message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		public AlertDialog create() {
			AlertDialog dialog = new AlertDialog(context);
			TextView messageView = (TextView) dialog.findViewById(R.id.message);
			if (message != 0) {
				messageView.setText(message);
			} else {
				messageView.setVisibility(View.GONE);
			}
			// The view is added to the custom frame, so it must not already have a parent; passing
			// one view to two create calls fails.
			if (view != null) {
				((FrameLayout) dialog.findViewById(R.id.custom)).addView(view);
			}
			bindButton(dialog, R.id.button1, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
			bindButton(dialog, R.id.button2, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
			// Hides the whole panel when neither button is set, not only the two buttons.
			if (positiveText == 0 && negativeText == 0) {
				dialog.findViewById(R.id.buttonPanel).setVisibility(View.GONE);
			}
			return dialog;
		}

		private void bindButton(final AlertDialog dialog, int id, int text,
				final DialogInterface.OnClickListener listener, final int which) {
			Button button = (Button) dialog.findViewById(id);
			if (text == 0) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With a listener the dialog stays open unless the listener dismisses it;
					// without one, a click simply dismisses it.
					if (listener != null) {
						listener.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
		}
	}
}
