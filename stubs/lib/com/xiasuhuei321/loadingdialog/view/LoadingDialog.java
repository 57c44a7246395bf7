/*
 * Stand-in for the LoadingDialog library (com.xiasuhuei321.loadingdialog), which no registry here
 * serves: a small working dialog with only the members the app calls, written from those calls.
 */
package com.xiasuhuei321.loadingdialog.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A modal dialog with a spinner and a text: the loading text while it shows, the success text
 * before close() and the failed text on loadFailed(); both end by dismissing it a moment later.
 */
public class LoadingDialog {

    public enum Speed {
        SPEED_ONE, SPEED_TWO
    }

    private static final long RESULT_SHOW_MILLIS = 1000;

    private final Dialog dialog;
    private final TextView textView;
    private final ProgressBar progressBar;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String loadingText = "";
    private String successText;
    private String failedText;

    public LoadingDialog(Context context) {
        dialog = new Dialog(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        progressBar = new ProgressBar(context);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        layout.addView(progressBar);
        layout.addView(textView);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(false);
    }

    public LoadingDialog setLoadingText(String text) {
        loadingText = text;
        return this;
    }

    public LoadingDialog setSuccessText(String text) {
        successText = text;
        return this;
    }

    public LoadingDialog setFailedText(String text) {
        failedText = text;
        return this;
    }

    /**
     * true: Back does not close the dialog.
     */
    public LoadingDialog setInterceptBack(boolean interceptBack) {
        dialog.setCancelable(!interceptBack);
        return this;
    }

    /**
     * The stand-in's spinner turns at the platform's one speed, whichever is asked for.
     */
    public LoadingDialog setLoadSpeed(Speed speed) {
        return this;
    }

    public void show() {
        textView.setText(loadingText);
        dialog.show();
    }

    /**
     * Shows the success text, if one was set, then dismisses.
     */
    public void close() {
        finish(successText);
    }

    /**
     * Shows the failed text, if one was set, then dismisses.
     */
    public void loadFailed() {
        finish(failedText);
    }

    private void finish(String text) {
        if (!dialog.isShowing()) {
            return;
        }
        if (text == null) {
            dialog.dismiss();
            return;
        }
        progressBar.setVisibility(ProgressBar.GONE);
        textView.setText(text);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, RESULT_SHOW_MILLIS);
    }
}
