/*
 * Common base for the app's screens. It keeps the Context given at attach so getContext and
 * getLocalString still answer later. It tracks one dialog shown through showLockDialog and closes
 * it on pause when the enable_app_lock preference is on. It also offers helpers that pop the back
 * stack and call showFullAd on a MainActivity host.
 */
package com.wellatix.recordcall.pro.fragment;

import android.content.Context;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.app.AlertDialog;

import com.wellatix.recordcall.pro.MainActivity;
import com.wellatix.recordcall.pro.R;
import com.wellatix.recordcall.pro.util.AppUtils;
import com.wellatix.recordcall.pro.util.KeyboardUtils;

public abstract class BaseFragment extends Fragment {
    /**
     * Holds only the most recent dialog from showLockDialog; an earlier one is no longer tracked,
     * so onPause cannot dismiss it.
     */
    protected AlertDialog lockDialog = null;
    protected Context hostContext = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Saved so getContext can still return this context after detach, when the framework's own
        // getContext returns null; nothing shown here clears it.
        hostContext = context;
    }

    @Override
    public Context getContext() {
        if (hostContext != null) {
            return hostContext;
        } else {
            return super.getContext();
        }
    }

    @Override
    public void onPause() {
        // The dialog is dismissed only while the app-lock preference is on; with it off, a showing
        // dialog stays up across the pause.
        if (AppUtils.getPreferences(getActivity()).getBoolean("enable_app_lock", false)) {
            if (lockDialog != null && lockDialog.isShowing()) {
                lockDialog.dismiss();
            }
        }
        super.onPause();
    }

    public void showLockDialog(AlertDialog.Builder builder) {
        // Replaces any previously tracked dialog, and the animation style is set on the window
        // before show.
        this.lockDialog = builder.create();
        if (lockDialog.getWindow() != null) {
            lockDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        lockDialog.show();
    }

    public void goBack() {
        // Hides the keyboard first so it does not stay open over the previous screen; getActivity
        // must be non-null or the pop throws.
        KeyboardUtils.hideKeyboard(getContext());
        getActivity().getSupportFragmentManager().popBackStack();
    }

    protected void showMainScreen() {
        // Any exception from the host is caught and only printed, so nothing reaches the caller.
        try {
            FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof MainActivity) {
                ((MainActivity) activity).showFullAd();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getLocalString(int res) {
        // Goes through the overridden getContext, so this keeps working after detach once onAttach
        // has run.
        return getContext().getString(res);
    }
}
