// Stand-in for the chat UI kit's EaseBaseActivity: the support-library base of every screen (via the app's BaseActivity).
package com.hyphenate.easeui.ui;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.model.EaseNotifier;

/**
 * Base of all screens. On resume it clears the new-message notification (the user is back in the
 * app); hideSoftKeyboard() closes the soft keyboard of the focused view. Lifecycle methods stay
 * protected, as the subclasses override them.
 */
public class EaseBaseActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        EaseNotifier notifier = EaseUI.getInstance().getNotifier();
        if (notifier != null) {
            notifier.reset();
        }
    }

    /** Hides the soft keyboard unless the window keeps it hidden anyway. */
    protected void hideSoftKeyboard() {
        if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            return;
        }
        View focus = getCurrentFocus();
        if (focus == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
