/*
 * Shows the splash layout while a background task refreshes saved contact names for recorded calls
 * and removes expired calls, then swaps in MainFragment. onResume starts SplashLoadTask at most
 * once per fragment instance. The task holds the fragment only weakly and, when it finishes, calls
 * navigateToMain, which checks MainActivity.screenState before replacing the splash. onDestroy
 * releases the background image and cancels the task if it is still running.
 */
package com.wellatix.recordcall.pro.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.wellatix.recordcall.pro.MainActivity;
import com.wellatix.recordcall.pro.R;
import com.wellatix.recordcall.pro.util.AppUtils;
import com.wellatix.recordcall.pro.util.CallDatabaseHelper;

import java.lang.ref.WeakReference;
import java.util.List;

public class SplashFragment extends Fragment {
    /**
     * Null until the first onResume; set back to null only when onDestroy cancels a running task.
     */
    private SplashLoadTask task;

    public static Fragment newInstance() {
        return new SplashFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void navigateToMain() {
        // Navigation only happens in screen state NORMAL or UNLOCKED and while the fragment is
        // still attached; otherwise the splash stays. State loss is allowed because the task may
        // finish after the state has been saved.
        if ((MainActivity.screenState == MainActivity.STATE_UNLOCKED
                || MainActivity.screenState == MainActivity.STATE_NORMAL) && getActivity() != null) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_layout, MainFragment.newInstance())
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The guard keeps a later resume of the same instance from starting a second load.
        if (task == null) {
            task = new SplashLoadTask(this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onDestroy() {
        if (getView() != null) {
            ImageView bg = getView().findViewById(R.id.img_bg);
            if (bg != null) {
                // Clears the bitmap so the background image is not held after the fragment goes
                // away.
                bg.setImageBitmap(null);
            }
        }

        // Only a task that is still running is cancelled, with interruption; a finished task is
        // left as it is.
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
            task = null;
        }
        super.onDestroy();
    }

    private static class SplashLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Weak, so the task does not keep a destroyed fragment alive; get() may return null at any
         * point.
         */
        private WeakReference<SplashFragment> fragmentRef;

        SplashLoadTask(SplashFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (fragmentRef.get() != null) {
                // Taken once: the loop goes on after the user leaves, when the fragment has no
                // context left and a lookup would find no name and clear the saved one.
                Context context = fragmentRef.get().requireContext();
                SharedPreferences.Editor nameEditor = AppUtils.getNamePreferences(context).edit();
                List<String> numbers = CallDatabaseHelper.getInstance(context).getAllPhoneNumbers();
                CallDatabaseHelper dbHelper = CallDatabaseHelper.getInstance(context);

                for (String number : numbers) {
                    // The literal entries "Outgoing" and "Incoming" are skipped and never looked
                    // up.
                    if (!number.equals("Outgoing") && !number.equals("Incoming")) {
                        String name = AppUtils.getContactName(context, number);
                        nameEditor.putString(number, name);
                        String oldName = dbHelper.getPeopleName(number);
                        // The database is updated when the stored name differs ignoring case, or
                        // when none is stored and the lookup found one. For example, old "bob" and
                        // new "Bob" causes no update, and old null with new "" causes none. Old
                        // "Bob" with new null does update.
                        if (oldName != null && !oldName.equalsIgnoreCase(name)
                                || (oldName == null && !TextUtils.isEmpty(name))) {
                            dbHelper.updatePeopleNameByNumber(number, name);
                        }
                    }
                }
                // All names are written in one batch after the loop.
                nameEditor.apply();
                // Expired calls are removed only after the names have been refreshed.
                dbHelper.deleteExpiredCalls(context);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A cancelled AsyncTask does not get onPostExecute, so navigation happens only after a
            // completed load.
            if (fragmentRef.get() != null) {
                fragmentRef.get().navigateToMain();
            }
        }
    }
}
