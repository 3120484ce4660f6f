/*
 * Runs the password dialogue as a small step machine. onViewCreated picks the first step from the
 * action and from whether a lock is stored. Each OK tap in onClick checks the input for the
 * current step, then moves to another step through showStep, saves or clears the password in the
 * default preferences, or leaves the screen. A step change always clears the input field, and a
 * refused input keeps the same step.
 */
package com.wellatix.recordcall.pro.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wellatix.recordcall.pro.MainActivity;
import com.wellatix.recordcall.pro.R;
import com.wellatix.recordcall.pro.util.AppUtils;
import com.wellatix.recordcall.pro.util.KeyboardUtils;

/**
 * The app lock's password screen. "action_enter_password" unlocks the app,
 * "action_set_password" sets a new password entered twice (asking first for the current one when
 * a lock is already on, which is how it is changed), "action_disable_pass" asks for the current
 * password and turns the lock off.
 */
public class PasswordFragment extends BaseFragment implements View.OnClickListener {
    public static final String ACTION_ENTER_PASSWORD = "action_enter_password";
    public static final String ACTION_SET_PASSWORD = "action_set_password";
    public static final String ACTION_DISABLE_PASS = "action_disable_pass";

    /**
     * Steps in order: check the stored password, take a new one, confirm it. The enter and disable
     * actions only use the first step.
     */
    private static final int STEP_CURRENT = 0;
    private static final int STEP_NEW = 1;
    private static final int STEP_CONFIRM = 2;

    private String action;
    private PasswordCallback callback;
    private SharedPreferences prefs;
    private TextView titleText;
    private EditText passwordEdit;
    /**
     * Current step; only showStep changes it.
     */
    private int step;
    /**
     * The input from STEP_NEW, kept until STEP_CONFIRM compares against it.
     */
    private String newPassword;

    public interface PasswordCallback {
        void onPasswordEnabled();

        void onPasswordDisabled();
    }

    /**
     * The callback lives only in this field, like CallActionSheet's listener; it may be null.
     */
    public static PasswordFragment newInstance(String action, PasswordCallback callback) {
        PasswordFragment fragment = new PasswordFragment();
        Bundle args = new Bundle();
        args.putString("extra_action", action);
        fragment.setArguments(args);
        fragment.callback = callback;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the arguments or the action are missing, the screen falls back to unlocking.
        action = getArguments() != null ? getArguments().getString("extra_action") : null;
        if (action == null) {
            action = ACTION_ENTER_PASSWORD;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_password, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set before the first showStep, because hasPassword reads it.
        prefs = AppUtils.getPreferences(getActivity());
        titleText = view.findViewById(R.id.text_password_title);
        passwordEdit = view.findViewById(R.id.edit_password);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);

        // With no lock on, setting a password needs no current one, so the dialogue starts at the
        // new password.
        if (ACTION_SET_PASSWORD.equals(action) && !hasPassword()) {
            showStep(STEP_NEW);
        } else {
            showStep(STEP_CURRENT);
        }
    }

    private boolean hasPassword() {
        // Needs both the enabled flag and a stored password; either one alone counts as no lock.
        return prefs.getBoolean("enable_app_lock", false) && prefs.getString("app_password", null) != null;
    }

    private void showStep(int step) {
        this.step = step;
        passwordEdit.setText("");
        if (step == STEP_NEW) {
            titleText.setText(R.string.password_enter_new);
        } else if (step == STEP_CONFIRM) {
            titleText.setText(R.string.password_confirm_new);
        } else if (ACTION_ENTER_PASSWORD.equals(action)) {
            titleText.setText(R.string.password_enter);
        } else {
            titleText.setText(R.string.password_enter_current);
        }
    }

    @Override
    public void onClick(View v) {
        String input = passwordEdit.getText().toString();
        // Empty input is refused at every step, before any comparison.
        if (input.isEmpty()) {
            refuse(R.string.msg_password_empty);
            return;
        }

        if (step == STEP_CURRENT) {
            // With no stored password the stored value is null and equals returns false, so the
            // input is refused.
            if (!input.equals(prefs.getString("app_password", null))) {
                refuse(R.string.msg_wrong_password);
            } else if (ACTION_ENTER_PASSWORD.equals(action)) {
                KeyboardUtils.hideKeyboard(getContext());
                // NORMAL, not UNLOCKED: MainActivity.onStop locks NORMAL again when the app is left.
                MainActivity.screenState = MainActivity.STATE_NORMAL;
                ((MainActivity) getActivity()).returnToMain();
            } else if (ACTION_DISABLE_PASS.equals(action)) {
                // Turns the flag off and deletes the password in one edit.
                prefs.edit().putBoolean("enable_app_lock", false).remove("app_password").apply();
                MainActivity.screenState = MainActivity.STATE_UNLOCKED;
                if (callback != null) {
                    callback.onPasswordDisabled();
                }
                // Calls the base back directly, skipping this class's override.
                super.goBack();
            } else {
                // Set action after a correct current password: go on to the new one.
                showStep(STEP_NEW);
            }
        } else if (step == STEP_NEW) {
            newPassword = input;
            showStep(STEP_CONFIRM);
        } else if (input.equals(newPassword)) {
            // Stores the password and turns the lock on together, so hasPassword returns true from
            // then on.
            prefs.edit().putString("app_password", newPassword).putBoolean("enable_app_lock", true).apply();
            MainActivity.screenState = MainActivity.STATE_NORMAL;
            if (callback != null) {
                callback.onPasswordEnabled();
            }
            Toast.makeText(getActivity(), R.string.msg_password_saved, Toast.LENGTH_SHORT).show();
            super.goBack();
        } else {
            refuse(R.string.msg_password_not_match);
            // A mismatch restarts at the new password, not the current one, and the next STEP_NEW
            // input replaces newPassword.
            showStep(STEP_NEW);
        }
    }

    private void refuse(int message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        // The step does not change, so the user retries the same prompt.
        passwordEdit.setText("");
    }

    /**
     * Back on the unlock screen closes the app, so the lock cannot be skipped.
     */
    @Override
    public void goBack() {
        if (ACTION_ENTER_PASSWORD.equals(action)) {
            getActivity().finish();
        } else {
            super.goBack();
        }
    }
}
