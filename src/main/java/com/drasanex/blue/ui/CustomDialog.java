/*
 * Builder.create assembles the dialog's content in code: a vertical layout holding the optional
 * title, message and content view, followed by a right-aligned row of buttons. Each part appears
 * only if its builder field is non-null. create stores the positive button on the dialog, and
 * setOKEnable relies on it, so setOKEnable needs a dialog built with positive text.
 */
package com.drasanex.blue.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog with a title, a message or a content view, and up to two buttons, made by
 * {@link Builder}. The positive button has the id android.R.id.button1, the negative one
 * android.R.id.button2; the title and message are android.R.id.title and android.R.id.message.
 * A button with a listener calls it with (dialog, BUTTON_POSITIVE or BUTTON_NEGATIVE) and leaves
 * dismissing to the listener; a button without a listener only dismisses the dialog.
 */
public class CustomDialog extends Dialog {

	/**
	 * Set only by Builder.create, and only when positive text was given.
	 */
	private Button positiveButton;

	public CustomDialog(Context context) {
		super(context);
		// Must run before a content view is set; create calls setContentView only after this
		// constructor has returned.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/** Enables or disables the positive button. */
	public void setOKEnable(boolean enable) {
		positiveButton.setEnabled(enable);
	}

	/**
	 * Collects the parts of a CustomDialog; every setter returns this builder.
	 */
	public static class Builder {

		private Context context;
		private CharSequence title;
		private CharSequence message;
		private View contentView;
		private CharSequence positiveText;
		private CharSequence negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String t) {
			title = t;
			return this;
		}

		/**
		 * The resource-id overloads resolve the text at once with the builder's context.
		 */
		public Builder setTitle(int t) {
			title = context.getText(t);
			return this;
		}

		public Builder setMessage(String m) {
			message = m;
			return this;
		}

		public Builder setMessage(int m) {
			message = context.getText(m);
			return this;
		}

		/** A view shown below the title, in place of or after the message. */
		public Builder setContentView(View v) {
			contentView = v;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener l) {
			positiveText = text;
			positiveListener = l;
			return this;
		}

		/**
		 * Resolves the string now and delegates to the String overload; a null listener leaves the
		 * button only dismissing the dialog.
		 */
		public Builder setPositiveButton(int text, DialogInterface.OnClickListener l) {
			return setPositiveButton(context.getString(text), l);
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener l) {
			negativeText = text;
			negativeListener = l;
			return this;
		}

		public Builder setNegativeButton(int text, DialogInterface.OnClickListener l) {
			return setNegativeButton(context.getString(text), l);
		}

		/** Builds the dialog; only the parts that were set are shown. */
		public CustomDialog create() {
			CustomDialog dialog = new CustomDialog(context);
			// 16 dp in pixels: on a density-2 screen that is 32 px, with 16 px at the bottom.
			int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
			LinearLayout root = new LinearLayout(context);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setPadding(padding, padding, padding, padding / 2);
			if (title != null) {
				TextView titleView = text(dialog, android.R.id.title, title, 20);
				titleView.setTypeface(Typeface.DEFAULT_BOLD);
				root.addView(titleView);
			}
			if (message != null) {
				root.addView(text(dialog, android.R.id.message, message, 16));
			}
			if (contentView != null) {
				root.addView(contentView);
			}
			LinearLayout buttons = new LinearLayout(context);
			buttons.setGravity(Gravity.END);
			// The negative button is added first, so with END gravity it sits to the left of the
			// positive button.
			if (negativeText != null) {
				buttons.addView(button(dialog, android.R.id.button2, negativeText, negativeListener,
						DialogInterface.BUTTON_NEGATIVE));
			}
			if (positiveText != null) {
				// Kept on the dialog so setOKEnable can reach it.
				dialog.positiveButton = button(dialog, android.R.id.button1, positiveText,
						positiveListener, DialogInterface.BUTTON_POSITIVE);
				buttons.addView(dialog.positiveButton);
			}
			root.addView(buttons);
			dialog.setContentView(root);
			return dialog;
		}

		/** A text in the dialog's own theme, light on its dark window. */
		private TextView text(CustomDialog dialog, int id, CharSequence s, float size) {
			// Built on the dialog's context so the text takes the dialog theme, while the padding
			// uses the builder context's density.
			TextView view = new TextView(dialog.getContext());
			view.setId(id);
			view.setText(s);
			view.setTextSize(size);
			// Leaves a 12 dp gap below each text.
			view.setPadding(0, 0, 0, (int) (12 * context.getResources().getDisplayMetrics().density));
			return view;
		}

		private Button button(final CustomDialog dialog, int id, CharSequence text,
				final DialogInterface.OnClickListener l, final int which) {
			Button button = new Button(dialog.getContext());
			button.setId(id);
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A listener decides for itself whether to dismiss, and the which value lets
					// one listener serve both buttons.
					if (l != null) {
						l.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
			return button;
		}
	}
}
