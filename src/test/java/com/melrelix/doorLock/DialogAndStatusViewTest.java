/*
 * Checks DialogUtils' input and confirm dialogs and the MultipleStatusView used by the lock list
 * layout. type() always acts on the latest dialog Robolectric saw, so each call works on whatever
 * dialog the preceding line showed. Input dialogs show their title and preset text, close on
 * either button, and report through ResultListener. A limit of 3 still keeps five characters,
 * while a limit of 7 keeps seven. The confirm dialog must ignore back and label its buttons from
 * the given string ids. The status view is walked from content to loading to empty and back, then
 * detached and attached again.
 */
package com.melrelix.doorLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.melrelix.doorLock.callback.LockCallback;
import com.melrelix.doorLock.callback.ResultListener;
import com.melrelix.doorLock.util.DialogUtils;
import com.melrelix.doorLock.util.MultipleStatusView;
import com.melrelix.doorLock.view.activity.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class DialogAndStatusViewTest extends AppTest {

    /**
     * Callbacks in the order they fire; a new list for each test instance.
     */
    private final List<String> calls = new ArrayList<>();

    /** Types into the latest input dialog and clicks one of its buttons; returns the text it kept. */
    private String type(String text, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.et_dialog_input);
        input.setText(text);
        dialog.findViewById(button).performClick();
        // Both the OK and the cancel button must dismiss the dialog.
        assertFalse(dialog.isShowing());
        // Reads the field after the click, so the result is the text the field kept under its
        // length limit.
        return input.getText().toString();
    }

    @Test
    public void inputDialogsKeepAtLeastFiveCharactersAndReportOkAndCancel() {
        MainActivity main = startMain();
        ResultListener listener = new ResultListener() {
            @Override
            public void onResult(String value) {
                calls.add(value);
            }

            @Override
            public void onCancel() {
                calls.add("cancel");
            }
        };
        // Limit 3, preset text "ab", cancelable; the title and preset must both appear in the
        // dialog's texts.
        DialogUtils.showEditTextDialogWithLimit(main, "Tips", "Hint", 3, "ab", true, listener);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).containsAll(Arrays.asList("Tips", "ab")));
        // Eight characters typed under a limit of 3 leave "abcde": five characters are expected as
        // the least the field keeps.
        assertEquals("abcde", type("abcdefgh", R.id.btn_dialog_ok));
        DialogUtils.showEditTextDialogWithLimit(main, "Tips", "Hint", 7, "", true, listener);
        // With a limit of 7 the same eight characters are cut to "abcdefg".
        assertEquals("abcdefg", type("abcdefgh", R.id.btn_dialog_ok));
        DialogUtils.showEditTextDialog(main, "Tips", "Hint", true, listener);
        // Cancel reports onCancel, so the typed text is not passed on.
        type("abcdefgh", R.id.btn_dialog_cancel);
        assertEquals(Arrays.asList("abcde", "abcdefg", "cancel"), calls);
    }

    @Test
    public void confirmDialogCannotBeCancelledAndLabelsItsButtons() {
        MainActivity main = startMain();
        DialogUtils.showConfirmDialog(main, R.string.permission_manual_open, R.string.complete, R.string.cancel,
                new LockCallback() {
                    @Override
                    public void onSuccess() {
                        calls.add("ok");
                    }

                    @Override
                    public void onFailure() {
                        calls.add("cancel");
                    }
                });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A back press must leave the dialog showing and must call neither callback.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("完成", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void statusViewSwitchesBetweenContentLoadingAndEmpty() {
        // The layout's root is cast to MultipleStatusView; it is inflated without a parent so it
        // can later be set as an activity's content.
        MultipleStatusView status = (MultipleStatusView) LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.fragment_lock_list, null);
        View content = status.findViewById(R.id.rv_content_list);
        status.setOnRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calls.add("retry");
            }
        });
        // Status codes as expected here: 0 for content, 1 for loading, 2 for empty.
        assertEquals(0, status.getViewStatus());
        status.showLoading();
        assertEquals(1, status.getViewStatus());
        assertEquals(Arrays.asList("加载中..."), texts(status));
        status.showEmpty();
        assertEquals(2, status.getViewStatus());
        assertEquals(Arrays.asList("暂无数据"), texts(status));
        // Showing the empty view hides the list.
        assertEquals(View.GONE, content.getVisibility());
        // The retry click is recorded even though content is shown right after; it is the only
        // call expected.
        status.findViewById(R.id.empty_retry_view).performClick();
        status.showContent();
        assertEquals(0, status.getViewStatus());
        assertEquals(View.VISIBLE, content.getVisibility());
        // Back on content, the loading and empty texts are gone and the list is shown again.
        assertTrue(texts(status).isEmpty());
        assertEquals(Arrays.asList("retry"), calls);

        // detached and attached again, as a reused view is
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(status);
        activity.setContentView(new View(activity));
        // The view is set as content, replaced by another view and set again; showEmpty afterwards
        // must still show the empty text.
        activity.setContentView(status);
        status.showEmpty();
        assertEquals(Arrays.asList("暂无数据"), texts(status));
    }
}
