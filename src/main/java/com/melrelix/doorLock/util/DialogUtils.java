/*
 * Builds modal input and confirmation dialogs for an Activity and reports the user's choice
 * through callbacks. The two edit-text entry points inflate the same dialog_edittext layout and
 * fill in the tip and hint; the limited variant also sets the text and a length filter. Both then
 * hand the view to buildInputDialog, which shows the dialog, wires its OK and cancel buttons to a
 * ResultListener and sizes it to 70% of the screen width. The confirm dialog uses the builder's
 * own buttons and reports to a LockCallback instead.
 */
package com.melrelix.doorLock.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melrelix.doorLock.R;
import com.melrelix.doorLock.callback.LockCallback;
import com.melrelix.doorLock.callback.ResultListener;
import com.melrelix.doorLock.view.widget.MaxTextLengthFilter;

public class DialogUtils {

    /**
     * The view must contain btn_dialog_ok and btn_dialog_cancel; et is read only when OK is
     * pressed, so it reflects whatever the user typed by then.
     */
    private static void buildInputDialog(Activity act, View view, final EditText et, boolean cancelable, final ResultListener listener) {

        Button okButton = view.findViewById(R.id.btn_dialog_ok);
        Button cancelButton = view.findViewById(R.id.btn_dialog_cancel);

        // The dialog is shown at once; the buttons get their listeners right after, and the width
        // is applied to the window only once the dialog is showing.
        final AlertDialog alertDialog = new AlertDialog.Builder(act).setView(view).setCancelable(cancelable).show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is passed unchecked, so an empty string reaches onResult; the listener
                // runs before the dialog is dismissed.
                String input = et.getText().toString();
                listener.onResult(input);
                alertDialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
                alertDialog.dismiss();
            }
        });

        DisplayMetrics displayMetrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Window window = alertDialog.getWindow();
        // For example, a 1080-pixel-wide display gives 756 pixels, while the height wraps the
        // content.
        double width = 0.7 * displayMetrics.widthPixels;
        window.setLayout((int) width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static void showEditTextDialogWithLimit(Activity act, String tips, String hint, int limits, String content, boolean cancelable, ResultListener listener) {
        View view = LayoutInflater.from(act).inflate(R.layout.dialog_edittext, null, false);
        final EditText et = view.findViewById(R.id.et_dialog_input);
        // Limits below 5 are raised to 5: a limit of 3 becomes 5, while 12 stays 12.
        int effectiveLimits = limits >= 5 ? limits : 5;
        et.setFilters(new InputFilter[]{new MaxTextLengthFilter(effectiveLimits)});
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setText(content);
        // content must be non-null, and the cursor is placed after the prefilled text.
        et.setSelection(content.length());
        TextView tv_tips = view.findViewById(R.id.tv_dialog_text);
        if (!TextUtils.isEmpty(tips)) {
            tv_tips.setText(tips);
        }

        if (!TextUtils.isEmpty(hint)) {
            et.setHint(hint);
        }
        buildInputDialog(act, view, et, cancelable, listener);
    }

    /**
     * This is the same dialog without a length filter, input type or prefilled text, so the field
     * starts empty.
     */
    public static void showEditTextDialog(Activity act, String tips, String hint, boolean cancelable, ResultListener listener) {
        View view = LayoutInflater.from(act).inflate(R.layout.dialog_edittext, null, false);
        final EditText et = view.findViewById(R.id.et_dialog_input);
        TextView tv_tips = view.findViewById(R.id.tv_dialog_text);
        if (!TextUtils.isEmpty(tips)) {
            tv_tips.setText(tips);
        }

        if (!TextUtils.isEmpty(hint)) {
            et.setHint(hint);
        }

        buildInputDialog(act, view, et, cancelable, listener);
    }


    /**
     * tip, confirmStrId and cancelStrId are string resource ids. The dialog cannot be cancelled by
     * back or outside taps, so only its two buttons close it, each reporting to listener as
     * onSuccess or onFailure before the builder's button handling dismisses it.
     */
    public static void showConfirmDialog(Context context, int tip, int confirmStrId, int cancelStrId, final LockCallback listener) {

        new AlertDialog.Builder(context)
                .setMessage(tip)
                .setCancelable(false)
                .setPositiveButton(confirmStrId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onSuccess();
                    }
                })
                .setNegativeButton(cancelStrId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onFailure();
                    }
                })
                .show();
    }

}
