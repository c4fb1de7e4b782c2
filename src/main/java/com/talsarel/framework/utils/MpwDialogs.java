/*
 * Builds and shows Android AlertDialog and ProgressDialog variants. Each family has a core method
 * taking CharSequence texts. Its int overloads resolve string resource ids through ctx.getText,
 * and its short overloads fill in default button labels from R.string before delegating. Every
 * method shows the dialog before returning. The non-void ones return it so the caller can dismiss
 * or update it. Where one listener is attached to several buttons, it must tell them apart by its
 * which argument.
 */
package com.talsarel.framework.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Build;
import android.text.InputType;
import android.widget.EditText;

import com.talsarel.framework.R;

public class MpwDialogs {

	/**
	 * Both buttons share listener, which sees BUTTON_POSITIVE or BUTTON_NEGATIVE as which. The
	 * back key still cancels, but touching outside does not. No dialog is returned, so the caller
	 * cannot dismiss it in code.
	 */
	public static void YesNo(Context ctx, CharSequence dialogText, CharSequence dialogTitle, CharSequence positiveFlavor, CharSequence negativeFlavor, OnClickListener listener) {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ctx); 
		
		dlgAlert.setMessage(dialogText); 
		dlgAlert.setTitle(dialogTitle);
		dlgAlert.setPositiveButton(positiveFlavor, listener);
		dlgAlert.setNegativeButton(negativeFlavor, listener);
		dlgAlert.setCancelable(true); 

		// show() returns the created AlertDialog, and the touch-outside rule is set on it because
		// the builder has no such setter.
		dlgAlert.show().setCanceledOnTouchOutside(false);
	}

	/**
	 * Labels come from dialog_yes_button and dialog_no_button.
	 */
	public static void YesNo(Context ctx, CharSequence dialogText, CharSequence dialogTitle, OnClickListener listener) {
		YesNo(ctx, dialogText, dialogTitle, ctx.getText(R.string.dialog_yes_button), ctx.getText(R.string.dialog_no_button), listener);
	}

	/**
	 * Every int is a string resource id; an unknown id makes getText throw
	 * Resources.NotFoundException.
	 */
	public static void YesNo(Context ctx, int dialogText, int dialogTitle, int positiveFlavor, int negativeFlavor, OnClickListener listener) {
		YesNo(ctx, ctx.getText(dialogText), ctx.getText(dialogTitle), ctx.getText(positiveFlavor), ctx.getText(negativeFlavor), listener);
	}	

	public static void YesNo(Context ctx, int dialogText, int dialogTitle, OnClickListener listener) {
		YesNo(ctx, ctx.getText(dialogText), ctx.getText(dialogTitle), ctx.getText(R.string.dialog_yes_button), ctx.getText(R.string.dialog_no_button), listener);
	}

	/**
	 * Like YesNo, but can add a neutral third button on the same listener (which is
	 * BUTTON_NEUTRAL), and returns the dialog.
	 */
	public static AlertDialog YesNoLater(Context ctx, CharSequence dialogText, CharSequence dialogTitle, CharSequence positiveFlavor, CharSequence negativeFlavor, CharSequence neutralFlavor, OnClickListener listener) {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ctx); 

		dlgAlert.setMessage(dialogText); 
		dlgAlert.setTitle(dialogTitle);
		dlgAlert.setPositiveButton(positiveFlavor, listener);
		dlgAlert.setNegativeButton(negativeFlavor, listener);
		// Passing null here gives a two-button dialog.
		if (neutralFlavor != null) {
			dlgAlert.setNeutralButton(neutralFlavor, listener);
		}
		dlgAlert.setCancelable(true); 
		final AlertDialog dialog = dlgAlert.show();
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	public static AlertDialog YesNoLater(Context ctx, CharSequence dialogText, CharSequence dialogTitle, OnClickListener listener) {
		return YesNoLater(ctx, dialogText, dialogTitle, ctx.getText(R.string.dialog_yes_button), ctx.getText(R.string.dialog_no_button), ctx.getText(R.string.dialog_later_button), listener);
	}

	public static AlertDialog YesNoLater(Context ctx, int dialogText, int dialogTitle, int positiveFlavor, int negativeFlavor, int neutralFlavor, OnClickListener listener) {
		return YesNoLater(ctx, ctx.getText(dialogText), ctx.getText(dialogTitle), ctx.getText(positiveFlavor), ctx.getText(negativeFlavor), ctx.getText(neutralFlavor), listener);
	}	

	public static AlertDialog YesNoLater(Context ctx, int dialogText, int dialogTitle, OnClickListener listener) {
		return YesNoLater(ctx, ctx.getText(dialogText), ctx.getText(dialogTitle), ctx.getText(R.string.dialog_yes_button), ctx.getText(R.string.dialog_no_button), ctx.getText(R.string.dialog_later_button), listener);
	}

	/**
	 * Only the positive button reaches listener. The negative button has no listener, so it just
	 * dismisses. create() and show() are split so the dialog can be returned.
	 */
	public static AlertDialog Confirm(Context ctx, CharSequence dialogText, CharSequence dialogTitle, CharSequence positiveFlavor, CharSequence negativeFlavor, OnClickListener listener) {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ctx); 

		dlgAlert.setMessage(dialogText); 
		dlgAlert.setTitle(dialogTitle);
		dlgAlert.setPositiveButton(positiveFlavor, listener);
		dlgAlert.setNegativeButton(negativeFlavor, null);
		dlgAlert.setCancelable(true); 

		AlertDialog dlg = dlgAlert.create();
		dlg.show();
		
		return dlg;
	}

	/**
	 * Labels come from dialog_ok_button and dialog_cancel_button.
	 */
	public static AlertDialog Confirm(Context ctx, CharSequence dialogText, CharSequence dialogTitle, OnClickListener listener) {
		return Confirm(ctx, dialogText, dialogTitle, ctx.getText(R.string.dialog_ok_button), ctx.getText(R.string.dialog_cancel_button), listener);
	}
	
	public static AlertDialog Confirm(Context ctx, int dialogText, int dialogTitle, int positiveFlavor, int negativeFlavor, OnClickListener listener) {
		return Confirm(ctx, ctx.getText(dialogText), ctx.getText(dialogTitle), ctx.getText(positiveFlavor), ctx.getText(negativeFlavor), listener);
	}	

	public static AlertDialog Confirm(Context ctx, int dialogText, int dialogTitle, OnClickListener listener) {
		return Confirm(ctx, ctx.getText(dialogText), ctx.getText(dialogTitle), ctx.getText(R.string.dialog_ok_button), ctx.getText(R.string.dialog_cancel_button), listener);
	}
	
	public static AlertDialog Choose(Context ctx, int dialogText, int dialogTitle, int positiveFlavor, int negativeFlavor, OnClickListener listener) {
		return Choose(ctx, ctx.getText(dialogText), ctx.getText(dialogTitle), ctx.getText(positiveFlavor), ctx.getText(negativeFlavor), listener);
	}	

	/**
	 * Same as Confirm except that both buttons call listener, which must switch on which.
	 */
	public static AlertDialog Choose(Context ctx, CharSequence dialogText, CharSequence dialogTitle, CharSequence positiveFlavor, CharSequence negativeFlavor, OnClickListener listener) {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ctx); 

		dlgAlert.setMessage(dialogText); 
		dlgAlert.setTitle(dialogTitle);
		dlgAlert.setPositiveButton(positiveFlavor, listener);
		dlgAlert.setNegativeButton(negativeFlavor, listener);
		dlgAlert.setCancelable(true); 

		AlertDialog dlg = dlgAlert.create();
		dlg.show();

		return dlg;
	}	
	
	/**
	 * The title is fixed to dialog_error_title and there is a single OK button. With a null
	 * listener, OK only dismisses.
	 */
	public static void Error(Context ctx, CharSequence text, OnClickListener listener) {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ctx); 

		dlgAlert.setMessage(text); 
		dlgAlert.setTitle(ctx.getText(R.string.dialog_error_title));
		dlgAlert.setPositiveButton(ctx.getText(R.string.dialog_ok_button), listener);
		dlgAlert.setCancelable(true); 

		dlgAlert.show();
	}
	
	public static void Error(Context ctx, CharSequence text) {
		Error(ctx, text, null); 
	}
	
	public static void Error(Context ctx, int text, OnClickListener listener) {
		Error(ctx, ctx.getText(text), listener); 
	}
	
	public static void Error(Context ctx, int text) {
		Error(ctx, ctx.getText(text)); 
	}

	/**
	 * Not cancelable, so the back key and outside touches are ignored. The user can leave only
	 * through the button. The call itself returns right after show().
	 */
	public static void MessageBlocking(Context ctx, CharSequence text, CharSequence title, CharSequence   buttonText, OnClickListener listener) {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ctx); 

		dlgAlert.setMessage(text); 
		dlgAlert.setTitle(title);
		dlgAlert.setPositiveButton(buttonText, listener);
		dlgAlert.setCancelable(false); 

		dlgAlert.show();
	}
	
	public static void MessageBlocking(Context ctx, CharSequence text, CharSequence title, OnClickListener listener) {
		MessageBlocking(ctx, text, title, ctx.getText(R.string.dialog_ok_button),listener); 
	}
	
	/**
	 * Cancelable variant with the OK label from dialog_ok_button.
	 */
	public static void Message(Context ctx, CharSequence text, CharSequence title, OnClickListener listener) {
		Message(ctx, text, title, ctx.getText(R.string.dialog_ok_button),listener);		
	}

	public static void Message(Context ctx, CharSequence text, CharSequence title, CharSequence   buttonText, OnClickListener listener) {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ctx); 

		dlgAlert.setMessage(text); 
		dlgAlert.setTitle(title);
		dlgAlert.setPositiveButton(buttonText, listener);
		dlgAlert.setCancelable(true); 

		dlgAlert.show();
	}
	
	public static void Message(Context ctx, int text, int title, int   buttonText, OnClickListener listener) {
		Message(ctx, ctx.getText(text), ctx.getText(title), ctx.getText(buttonText), listener); 
	}
	
	public static void Message(Context ctx, int text, int title, OnClickListener listener) {
		Message(ctx, ctx.getText(text), ctx.getText(title), listener); 
	}
	
	/**
	 * Indeterminate ProgressDialog. When cancellable is true, the back key works and a Cancel
	 * button calling cancel() is added. That triggers any OnCancelListener the caller sets on the
	 * returned dialog. Outside touches never dismiss it.
	 */
	public static ProgressDialog Busy(Context ctx, CharSequence text, boolean cancellable) {
		ProgressDialog dialog = new ProgressDialog(ctx);
		
		dialog.setMessage(text);
		
		dialog.setCancelable(cancellable);
		dialog.setCanceledOnTouchOutside(false);
		
		if (cancellable) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getText(R.string.dialog_cancel_button), new DialogInterface.OnClickListener() {
			   @Override
			   public void onClick(DialogInterface dialog, int whichButton) {
			       dialog.cancel();
			   }
			});
		}		
		
		dialog.show();

		return dialog;
	}	

	public static ProgressDialog Busy(Context ctx, int text, boolean cancellable) {
		return Busy(ctx, ctx.getText(text), cancellable);
	}

	/**
	 * Sets a null number format, which hides the current/max count beside the bar. The version
	 * check skips platforms below API 11, where the method does not exist.
	 */
	@SuppressLint("NewApi")
	private static void setProgressNumberFormat(ProgressDialog dialog, String format) {
		if (Build.VERSION.SDK_INT >= 11) {
			dialog.setProgressNumberFormat(null);
		}
	}

	/**
	 * Horizontal bar variant of Busy. The caller drives it through setProgress and setMax on the
	 * returned dialog.
	 */
	public static ProgressDialog Progress(Context ctx, CharSequence text, boolean cancellable) {
		ProgressDialog dialog = new ProgressDialog(ctx);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		setProgressNumberFormat(dialog, null);

		dialog.setMessage(text);
		dialog.setCancelable(cancellable);
		dialog.setCanceledOnTouchOutside(false);
		if (cancellable) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getText(R.string.dialog_cancel_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
		}
		dialog.show();

		return dialog;
	}

	public static ProgressDialog Progress(Context ctx, int text, boolean cancellable) {
		return Progress(ctx, ctx.getText(text), cancellable);
	}

	/**
	 * Receives the entered text, and only when OK is pressed.
	 */
	public interface PromptDialogConfirmListener {
		public void onConfirm(String returnValue);
	}

	/**
	 * Single-line text prompt. The dialog is created first so the EditText can be set with padding
	 * of 20 dp, converted to pixels by MpwUtils.dpToPx. Both buttons hide the keyboard.
	 */
	public static AlertDialog Prompt(Context ctx, CharSequence title, CharSequence hint, CharSequence defaultValue, final PromptDialogConfirmListener listener) {
		AlertDialog builder = new AlertDialog.Builder(ctx).create();

		builder.setCancelable(true);
		builder.setTitle(title);

		final EditText input = new EditText(ctx);
		input.setHint(hint);
		input.setText(defaultValue);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		int padding = MpwUtils.dpToPx(ctx, 20);
		builder.setView(input, padding, padding, padding, padding);

		builder.setButton(AlertDialog.BUTTON_POSITIVE, ctx.getText(R.string.dialog_ok_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// With a null listener, OK only closes the dialog and the text is discarded.
				if (listener != null) {
					listener.onConfirm(input.getText().toString());
				}
				MpwUtils.hideKeyboard(input);
			}
		});

		builder.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getText(R.string.dialog_cancel_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				MpwUtils.hideKeyboard(input);
			}
		});

		builder.show();

		// Done after show(), once the field is part of the displayed dialog.
		input.requestFocus();
		MpwUtils.showKeyboardForView(input);

		return builder;
	}

	/**
	 * Here defaultValue is also a resource id; to prefill literal text, use the CharSequence
	 * overload below.
	 */
	public static AlertDialog Prompt(Context ctx, int title, int hint, int defaultValue, final PromptDialogConfirmListener listener) {
		return Prompt(ctx, ctx.getText(title), ctx.getText(hint), ctx.getText(defaultValue), listener);
	}

	public static AlertDialog Prompt(Context ctx, int title, int hint, CharSequence defaultValue, final PromptDialogConfirmListener listener) {
		return Prompt(ctx, ctx.getText(title), ctx.getText(hint), defaultValue, listener);
	}

}
