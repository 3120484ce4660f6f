/*
 * Hosts the app's single fragment container and drives start-up. On Android M and later it first
 * asks for the recording, phone, contact and storage permissions through Dexter. Once they are
 * granted it starts the recorder service, makes sure the output folder has a .nomedia file, loads
 * ads and shows either the password screen or the splash. The static screenState, shared by
 * onCreate, onResume, onStop and showMainFragment, decides whether a password fragment is pushed,
 * and passwordPending tells returnToMain to follow the password screen with the splash. It also
 * owns the contextual action mode of the call lists, sending select-all, delete and mode end to
 * whichever of MainFragment, CallHistoryFragment or SearchFragment fills the layout.
 */
package com.wellatix.recordcall.pro;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.bsoft.core.b;
import com.bsoft.core.f;
import com.bsoft.core.g;
import com.bsoft.core.n;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.wellatix.recordcall.pro.fragment.BaseFragment;
import com.wellatix.recordcall.pro.fragment.CallActionSheet;
import com.wellatix.recordcall.pro.fragment.CallHistoryFragment;
import com.wellatix.recordcall.pro.fragment.CallListFragment;
import com.wellatix.recordcall.pro.fragment.MainFragment;
import com.wellatix.recordcall.pro.fragment.PasswordFragment;
import com.wellatix.recordcall.pro.fragment.SearchFragment;
import com.wellatix.recordcall.pro.fragment.SplashFragment;
import com.wellatix.recordcall.pro.util.AppUtils;
import com.wellatix.recordcall.pro.util.Logger;
import com.wellatix.recordcall.pro.service.CallRecorderService;
import com.wellatix.ringdroid.AudioEditorFragment;

import java.io.File;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Four distinct states held in the static screenState; only LOCKED triggers a new password
     * screen, and PASSWORD_PENDING marks one already on screen.
     */
    public static final int STATE_LOCKED = 0x10;
    public static final int STATE_PASSWORD_PENDING = 0x11;
    public static final int STATE_NORMAL = 0x12;
    public static final int STATE_UNLOCKED = 0x13;
    /**
     * True from onResume until onStop; static, so it reflects the most recent instance.
     */
    public static boolean resumed = false;
    /**
     * Static, so the value outlives this activity instance; onCreate overwrites it from the
     * enable_app_lock preference each time.
     */
    public static int screenState = STATE_NORMAL;

    private ActionMode actionMode;
    private ActionModeCallback actionModeCallback;
    /**
     * Page index passed to MainFragment.getListFragment to find the list the action mode works on.
     */
    private int selectedPosition;
    /**
     * Set when the password screen stands in for the start-up splash, so returnToMain adds the
     * splash after popping it; onResume clears it because its password screen covers content
     * already shown.
     */
    private boolean passwordPending;
    /**
     * Kept so onPause can dismiss the delete confirmation when app lock is on.
     */
    private AlertDialog dialog;
    private f nativeAd;
    private b fullAd = null;

    /**
     * Runs once permissions are settled: it starts the recorder when enabled, prepares the output
     * folder, sets up ads and the action-mode callback, and commits the first fragment.
     * isCommitAllowLoss is true from the Dexter callback, where the state may already be saved and
     * a plain commit would throw.
     */
    private void showMainFragment(boolean isCommitAllowLoss) {
        //Start record service
        if (AppUtils.getPreferences(this).getBoolean("enable_record",
                false)) {
            Intent startIntent = new Intent(MainActivity.this, CallRecorderService.class);
            startService(startIntent);
        }

        //Check .nomedia file
        String path = AppUtils.getOutputFolderPath(this);
        // A .nomedia file keeps the media scanner from listing the recordings in gallery and music
        // apps.
        File nomedia = new File(path + "/" + ".nomedia");
        if (!nomedia.exists()) {
            try {
                String uriTree = MyApplication.getUriTree();
                // With a stored tree URI on Lollipop and later the file is made through the
                // Storage Access Framework; otherwise it is created directly on the path. Any
                // failure is only logged, so start-up goes on.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && uriTree != null) {
                    DocumentFile.fromTreeUri(this, Uri.parse(uriTree)).createFile("*", ".nomedia");
                } else {
                    nomedia.createNewFile();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("Exception: " + e.toString());
            }
        }

        // Re-reads the lock preference, because the user may have changed it while the permission
        // dialog was up. A password screen that onResume showed meanwhile stays, and the splash
        // follows it.
        if (screenState == STATE_PASSWORD_PENDING) {
            passwordPending = true;
        } else if (AppUtils.getPreferences(this).getBoolean("enable_app_lock", false)) {
            screenState = STATE_LOCKED;
        } else {
            screenState = STATE_UNLOCKED;
        }
        //Init ads
        initAds();

        //Init ActionMode
        actionModeCallback = new ActionModeCallback();

        //Create main fragment
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Locked: the password screen is added on the back stack and the state moves to
        // PASSWORD_PENDING so onResume does not add a second one. If onResume already showed it,
        // nothing is added and the splash waits for returnToMain.
        if (screenState == STATE_LOCKED) {
            ft.add(R.id.main_layout, PasswordFragment.newInstance(PasswordFragment.ACTION_ENTER_PASSWORD, null))
                    .addToBackStack(null);
            passwordPending = true;
            screenState = STATE_PASSWORD_PENDING;
        } else if (screenState != STATE_PASSWORD_PENDING) {
            ft.replace(R.id.main_layout, SplashFragment.newInstance());
        }
        if (isCommitAllowLoss) {
            ft.commitAllowingStateLoss();
        } else {
            ft.commit();
        }
    }

    /**
     * Before Android M permissions are granted at install, so the result is true; from M on it is
     * true only if every listed permission is granted, and also true for an empty list.
     */
    private boolean hasPermissions(String... permissions) {
        boolean hasPermissions = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String p : permissions) {
                hasPermissions = hasPermissions &&
                        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED;
            }
        }
        return hasPermissions;
    }

    /**
     * If any of the six permissions is missing, Dexter asks for all of them and the answer decides
     * between the main fragment and the denial dialog; otherwise the main fragment is shown at
     * once.
     */
    private void requestPermissions() {
        String[] PERMISSIONS = new String[]{
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        if (!hasPermissions(PERMISSIONS)) {
            Dexter.withActivity(this)
                    .withPermissions(PERMISSIONS)
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            if (report.areAllPermissionsGranted()) {
                                showMainFragment(true);
                            } else {
                                showPermissionDenied();
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {

                            // No rationale is shown; the system request simply proceeds.
                            token.continuePermissionRequest();
                        }


                    })
                    .check();
        } else {
            showMainFragment(false);
        }
    }

    /**
     * The button listener closes the activity; 8216 is the same code onActivityResult answers by
     * calling requestPermissions again.
     */
    private void showPermissionDenied() {
        g.a(this, 8216,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.applyLanguage(this);
        setContentView(R.layout.activity_main);

        // The callback handed in finishes the activity.
        nativeAd = new f.a(this, getString(R.string.native_advanced_id), new n() {
            @Override
            public void a() {
                finish();
            }
        }).a(false).a();

        final SharedPreferences sp = AppUtils.getPreferences(this);

        fullAd = b.a(this).a(getResources().getString(R.string.admob_full_ad_id)).b(false);
        fullAd.a();

        // Set before the first onResume: if showMainFragment already ran synchronously it has
        // moved the state to PASSWORD_PENDING, otherwise onResume pushes the password screen
        // itself.
        if (sp.getBoolean("enable_app_lock", false)) {
            screenState = STATE_LOCKED;
        } else {
            screenState = STATE_UNLOCKED;
        }
        // Below M there is nothing to ask at run time, so the main fragment is committed straight
        // away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions();
        } else {
            //Start main fragment
            showMainFragment(false);
        }
    }

    private void initAds() {
        final AdView adView = findViewById(R.id.adView);
        // A failed load hides the banner and a successful one shows it.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                //Banner ad failed to load
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });

        AdRequest.Builder builder = new AdRequest.Builder();
        adView.loadAd(builder.build());

        // Replaces the instance built in onCreate with one made from the application context;
        // showFullAd uses whichever was assigned last.
        fullAd = b.a(getApplicationContext()).a(getResources().getString(R.string.admob_full_ad_id)).b(false);
        fullAd.a();
    }

    public void showFullAd() {
        // fullAd is null only until onCreate assigns it.
        if(fullAd != null) fullAd.b();
    }

    @Override
    protected void onResume() {
        super.onResume();
        countLaunches();
        resumed = true;
        // LOCKED here means the app came back after onStop, or start-up has not yet shown the
        // password; moving to PASSWORD_PENDING stops showMainFragment and later resumes from
        // adding another password screen.
        if (screenState == STATE_LOCKED) {
            getSupportFragmentManager().beginTransaction().add(R.id.main_layout,
                    PasswordFragment.newInstance(PasswordFragment.ACTION_ENTER_PASSWORD, null))
                    .addToBackStack(null).commit();
            passwordPending = false;
            screenState = STATE_PASSWORD_PENDING;
        }
    }

    /**
     * The counter starts at 1 when unset and is checked before it is incremented, so g.a runs on
     * the fourth, eighth, twelfth resume and so on: a stored 4 triggers it and saves 5.
     */
    private void countLaunches() {
        int launches = AppUtils.getPreferences(this).getInt("PREF_COUNT_PRO", 1);
        if((launches % 4) == 0) {
            g.a(this, MyApplication.PACKAGE_NAME, 3);
        }
        launches++;
        AppUtils.getPreferences(this).edit().putInt("PREF_COUNT_PRO", launches).apply();
    }

    /**
     * Pops the top back-stack entry, such as the password screen added with addToBackStack, and
     * when passwordPending is set replaces the layout with the splash.
     */
    public void returnToMain() {
        getSupportFragmentManager().popBackStack();

        if (passwordPending) {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, SplashFragment.newInstance()).commit();
        }
    }

    @Override
    protected void onPause() {
        // With app lock on, an open action mode is ended and the delete dialog dismissed before
        // the activity leaves the foreground.
        if (AppUtils.getPreferences(this).getBoolean("enable_app_lock",false))
        if (actionMode != null) {
            actionMode.finish();
        }
        if (AppUtils.getPreferences(this).getBoolean("enable_app_lock",false) && dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        resumed = false;
        // Only LOCKED or NORMAL become LOCKED here; UNLOCKED and PASSWORD_PENDING are left as they
        // are.
        if (screenState != STATE_UNLOCKED && screenState != STATE_PASSWORD_PENDING)
            screenState = STATE_LOCKED;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for the codes below go to the CallActionSheet found by its tag, and nothing
        // happens if that sheet is not attached; 199 and the Play Services code both call
        // connectDrive, 198 passes the returned data, each only on RESULT_OK.
        Fragment fm = getSupportFragmentManager().findFragmentByTag(CallActionSheet.TAG);
        if (requestCode == 199 && resultCode == RESULT_OK) {
            if (fm instanceof CallActionSheet) ((CallActionSheet) fm).connectDrive();
        } else if (requestCode == 198 && resultCode == RESULT_OK) {
            if (fm instanceof CallActionSheet) ((CallActionSheet) fm).handleDriveResponse(data);
        } else if (requestCode == AppUtils.PLAY_SERVICES_REQUEST && resultCode == RESULT_OK) {
            if (fm instanceof CallActionSheet) ((CallActionSheet) fm).connectDrive();
        } else if(requestCode == 8216) {
            requestPermissions();
        }
    }

    public void showNativeAd() {
        nativeAd.b();
    }

    @Override
    public void onBackPressed() {
        // A BaseFragment handles its own back navigation and an AudioEditorFragment is popped;
        // super is never called, so with any other fragment back does nothing and does not close
        // the activity.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_layout);
        if (current instanceof BaseFragment) {
            ((BaseFragment) current).goBack();
        } else if (current instanceof AudioEditorFragment) {
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Starts at most one action mode; MainFragment is told state 1 here and state 0 in
     * onDestroyActionMode.
     */
    public void startActionMode() {
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_layout);
            if (current instanceof MainFragment) {
                ((MainFragment) current).setActionModeState(1);
            }
        }
    }

    /**
     * A count of 0 ends the mode, which clears the selection through onDestroyActionMode;
     * otherwise the title shows the count, so three selected items give "3".
     */
    public void updateActionMode(int count) {
        if (actionMode != null) {
            if (count == 0) {
                actionMode.finish();
            } else {
                actionMode.setTitle(String.valueOf(count));
                actionMode.invalidate();
            }
        }
    }

    /**
     * Ends any action mode before switching, since the callback finds its list through
     * selectedPosition.
     */
    public void setSelectedPosition(int position) {
        if (actionMode != null) {
            actionMode.finish();
        }
        selectedPosition = position;
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Disables list refresh or normal mode while selecting and restores them, with the selection
     * cleared, when the mode ends; each callback acts on whichever fragment currently fills
     * main_layout.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_action_mode, menu);
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_layout);
            if (current instanceof MainFragment) {
                CallListFragment list = ((MainFragment) current).getListFragment(selectedPosition);
                if (list != null) {
                    list.setRefreshEnabled(false);
                }
            } else if (current instanceof CallHistoryFragment) {
                ((CallHistoryFragment) current).setNormalMode(false);
            } else if (current instanceof SearchFragment) {
                ((SearchFragment) current).setNormalMode(false);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False means the menu needs no update when updateActionMode invalidates the mode.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Delete only asks for confirmation; the mode stays open until the dialog's OK ends
            // it.
            switch (item.getItemId()) {
                case R.id.action_delete:
                    confirmDelete();
                    return true;
                case R.id.action_select_all:
                    Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_layout);
                    if (current instanceof MainFragment) {
                        CallListFragment list = ((MainFragment) current).getListFragment(selectedPosition);
                        // A false result from toggleSelectAll ends the action mode.
                        if (list != null && !list.toggleSelectAll()) {
                            actionMode.finish();
                        }
                    } else if (current instanceof CallHistoryFragment) {
                        if (!((CallHistoryFragment) current).selectAll()) {
                            actionMode.finish();
                        }
                    } else if (current instanceof SearchFragment) {
                        if (!((SearchFragment) current).selectAll()) {
                            actionMode.finish();
                        }
                    }
                    return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared first so startActionMode can open a new mode later.
            actionMode = null;
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_layout);
            if (current instanceof MainFragment) {
                CallListFragment list = ((MainFragment) current).getListFragment(selectedPosition);
                if (list != null) {
                    list.setRefreshEnabled(true);
                    list.clearSelection();
                }
                ((MainFragment) current).setActionModeState(0);
            } else if (current instanceof CallHistoryFragment) {
                ((CallHistoryFragment) current).setNormalMode(true);
                ((CallHistoryFragment) current).clearSelection();
            } else if (current instanceof SearchFragment) {
                ((SearchFragment) current).setNormalMode(true);
                ((SearchFragment) current).clearSelection();
            }
        }
    }

    /**
     * On OK deletes the selection of the current list, history or search fragment and then ends
     * the action mode; Cancel only closes the dialog.
     */
    public void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setTitle(R.string.action_delete)
                .setMessage(R.string.confirm_delete_record)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_layout);
                        if (current instanceof MainFragment) {
                            CallListFragment list = ((MainFragment) current).getListFragment(selectedPosition);
                            if (list != null) {
                                list.deleteSelected();
                            }
                        } else if (current instanceof CallHistoryFragment) {
                            ((CallHistoryFragment) current).deleteSelected();
                        } else if (current instanceof SearchFragment) {
                            ((SearchFragment) current).deleteSelected();
                        }
                        actionMode.finish();
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        showDialog(builder);
    }

    /**
     * Stores the dialog in the field so onPause can dismiss it; the animation style is set only
     * when the dialog has a window.
     */
    private void showDialog(AlertDialog.Builder builder) {
        dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }
}
