/*
 * Shows the app settings screen and keeps each row's summary in step with values stored in the app
 * preferences. onViewCreated loads prefs, builds the toolbar and routes the rows to the single
 * onClick dispatcher, then fills each summary from the stored values. The dialogs opened from
 * onClick write the picked index or value back and update the summary directly. The storage folder
 * is picked with the system document-tree picker on Lollipop and later, with the result handled in
 * onActivityResult, or with a directory chooser dialog before that. Both paths store the path and
 * try to create a .nomedia file there. PasswordFragment reports app-lock changes through the
 * PasswordCallback methods, which redraw the lock switch and the change-password row.
 */
package com.wellatix.recordcall.pro.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;
import androidx.documentfile.provider.DocumentFile;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatix.recordcall.pro.MainActivity;
import com.wellatix.recordcall.pro.MyApplication;
import com.wellatix.recordcall.pro.R;
import com.wellatix.recordcall.pro.util.AppUtils;
import com.wellatix.recordcall.pro.util.DialogHelper;
import com.wellatix.recordcall.pro.util.Logger;
import com.wellatix.recordcall.pro.util.UriPathResolver;
import com.wellatix.recordcall.pro.view.ToastHelper;

import java.io.File;
import java.util.Locale;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

public class SettingFragment extends BaseFragment implements View.OnClickListener,
        PasswordFragment.PasswordCallback {
    /**
     * Request code that onActivityResult matches to recognise the folder picker result.
     */
    public static final int REQUEST_STORE_DIRECTORY = 1;
    /**
     * Filled from resources by the update*Summary methods. The dialog callbacks index into these
     * arrays with the picked position, so those methods must run first, as onViewCreated does.
     */
    private String[] recordFromOptions;
    private String[] autoDeleteOptions;
    private TextView recordFromSummary;
    private TextView languageSummary;
    private TextView passwordTitle;
    private SwitchCompat appLockSwitch;
    private SwitchCompat notificationSwitch;
    private View changePasswordView;
    private TextView autoDeleteSummary;
    private TextView storePathSummary;
    private SharedPreferences prefs;
    /**
     * Kept in a field so that its own listener callbacks can dismiss it.
     */
    private DirectoryChooserFragment directoryChooser;

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        prefs = AppUtils.getPreferences(getActivity());
        setupToolbar(view);
        bindViews(view);

        updateRecordFromSummary();
        updateAppLockState();
        updateNotificationSwitch();
        updateLanguageSummary();
        updateAutoDeleteSummary();
        updateStorePathSummary();
    }

    private void updateStorePathSummary() {
        String storePath = AppUtils.getOutputFolderPath(getActivity());
        storePathSummary.setText(storePath);
    }

    private void updateAutoDeleteSummary() {
        // The stored value is an index into list_auto_delete, defaulting to 0.
        // showAutoDeleteDialog treats 0 as turning auto-delete off.
        int index = prefs.getInt("auto_delete_record", 0);
        autoDeleteOptions = getResources().getStringArray(R.array.list_auto_delete);
        autoDeleteSummary.setText(autoDeleteOptions[index]);
    }

    private void updateNotificationSwitch() {
        boolean showNotification = prefs.getBoolean("show_notification", false);
        notificationSwitch.setChecked(showNotification);
    }

    private void setupToolbar(View root) {
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_setting);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        toolbar.inflateMenu(R.menu.menu_setting);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only action_more_app is consumed, returning true; any other item returns false.
                if (item.getItemId() == R.id.action_more_app) {
                    com.bsoft.core.g.a(requireActivity().getSupportFragmentManager());
                    return true;
                }

                return false;
            }
        });
    }

    @SuppressLint("SetTextI18n")
    private void bindViews(View v) {
        recordFromSummary = v.findViewById(R.id.record_from_summary);
        languageSummary = v.findViewById(R.id.language_summary);
        passwordTitle = v.findViewById(R.id.title_change_pass);
        appLockSwitch = v.findViewById(R.id.switch_app_lock);
        notificationSwitch = v.findViewById(R.id.switch_show_notification);
        changePasswordView = v.findViewById(R.id.change_password);
        autoDeleteSummary = v.findViewById(R.id.summary_auto_delete);
        storePathSummary = v.findViewById(R.id.summary_path_store);

        v.findViewById(R.id.record_from).setOnClickListener(this);
        v.findViewById(R.id.excluded_numbers).setOnClickListener(this);
        v.findViewById(R.id.app_lock).setOnClickListener(this);
        changePasswordView.setOnClickListener(this);
        v.findViewById(R.id.show_notification).setOnClickListener(this);
        v.findViewById(R.id.language).setOnClickListener(this);
        v.findViewById(R.id.about).setOnClickListener(this);
        v.findViewById(R.id.auto_delete_record).setOnClickListener(this);
        v.findViewById(R.id.store_location).setOnClickListener(this);
        v.findViewById(R.id.no_ads).setOnClickListener(this);
        v.findViewById(R.id.video_recorder).setOnClickListener(this);

        // On API 28 and above, the whole filters block is hidden. Below API 23, a note is appended
        // to the excluded-numbers summary. From API 23 to 27, the layout stays as inflated.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            View llFilters = v.findViewById(R.id.ll_filters);
            llFilters.setVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            final TextView tvFilters = v.findViewById(R.id.text_summary_excluded_number);
            tvFilters.setText(getString(R.string.setting_summary_excluded_numbers) + " (" + getString(R.string.only_work_incoming_call) + ")");
        }
    }

    @SuppressLint({"StringFormatInvalid", "SetTextI18n"})
    private void updateRecordFromSummary() {
        int recordFromIndex = prefs.getInt("record_from", 0);
        recordFromOptions = getResources().getStringArray(R.array.list_record_from);
        // The label is the summary prefix followed by the option at the stored index, which
        // defaults to 0.
        recordFromSummary.setText(getString(R.string.setting_summary_record_calls_from) + " " + recordFromOptions[recordFromIndex]);
    }

    private void updateLanguageSummary() {
        try {
            String language = prefs.getString("language", null);
            if (language == null) {
                // Falls back to the device's default language code when none is stored.
                language = Locale.getDefault().getLanguage();
            }
            // The summary shows the display name in the current default locale, e.g. the code "fr"
            // gives "French" on an English device. Any exception is printed and leaves the summary
            // unchanged.
            Locale locale = new Locale(language);
            languageSummary.setText(locale.getDisplayLanguage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateAppLockState() {
        boolean isEnable = prefs.getBoolean("enable_app_lock", false);
        appLockSwitch.setChecked(isEnable);
        // The change-password row is enabled only while the lock is on, and its title colour
        // mirrors that.
        changePasswordView.setEnabled(isEnable);
        if (isEnable) {
            passwordTitle.setTextColor(getResources().getColor(R.color.colorSettingTitle));
        } else {
            passwordTitle.setTextColor(getResources().getColor(R.color.colorSettingDisable));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.record_from:
                showRecordFromDialog();
                break;
            case R.id.excluded_numbers:
                showFragment(ExcludedNumbersFragment.newInstance(), true);
                // showFullAd on the hosting MainActivity is called only when the current
                // millisecond count is even.
                if (System.currentTimeMillis() % 2 == 0) {
                    ((MainActivity) requireActivity()).showFullAd();
                }
                break;
            case R.id.app_lock:
                // With the lock on, the row opens PasswordFragment to disable the password; with
                // it off, to set one. In both cases this fragment is the callback.
                boolean isEnabled = prefs.getBoolean("enable_app_lock", false);
                PasswordFragment fragment;
                if (isEnabled) {
                    fragment = PasswordFragment.newInstance(PasswordFragment.ACTION_DISABLE_PASS, this);
                } else {
                    fragment = PasswordFragment.newInstance(PasswordFragment.ACTION_SET_PASSWORD, this);
                }
                showFragment(fragment, true);
                break;
            case R.id.change_password:
                showFragment(PasswordFragment.newInstance(PasswordFragment.ACTION_SET_PASSWORD, this), true);
                break;
            case R.id.show_notification:
                // The click is on the whole row. The new value is the opposite of the switch's
                // current state, which is then both set on the switch and saved.
                boolean isChecked = !notificationSwitch.isChecked();
                notificationSwitch.setChecked(isChecked);
                prefs.edit().putBoolean("show_notification", isChecked).apply();
                break;
            case R.id.language:
                showLanguageDialog();
                break;
            case R.id.about:
                showAboutDialog();
                break;
            case R.id.auto_delete_record:
                showAutoDeleteDialog();
                break;
            case R.id.store_location:
                chooseStoreLocation();
                break;
            case R.id.no_ads:
                // Both rows open an app page for a fixed package name through
                // AppUtils.openAppPage.
                AppUtils.openAppPage(requireContext(), "com.lockscreen.recorder.callrecorder.pro");
                break;
            case R.id.video_recorder:
                AppUtils.openAppPage(requireContext(), "com.camera.recorder.hdvideorecord");
                break;
        }
    }

    private void chooseStoreLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The picked tree URI comes back in onActivityResult under REQUEST_STORE_DIRECTORY.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, REQUEST_STORE_DIRECTORY);
        } else {
            // The older chooser suggests a new folder named "SCR" and lets the user rename it.
            DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                    .newDirectoryName("SCR")
                    .allowNewDirectoryNameModification(true)
                    .build();
            directoryChooser = DirectoryChooserFragment.newInstance(config);
            directoryChooser.setDirectoryChooserListener(new DirectoryChooserFragment.OnFragmentInteractionListener() {
                @Override
                public void onSelectDirectory(@NonNull String path) {
                    AppUtils.getPreferences(getActivity()).edit().putString("store_path", path).apply();
                    storePathSummary.setText(path);
                    directoryChooser.dismiss();

                    // A .nomedia file is created if it is missing. A failure there is only logged;
                    // the path is saved anyway.
                    File noMedia = new File(path, ".nomedia");
                    if (!noMedia.exists()) {
                        try {
                            noMedia.createNewFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.error("Exception: " + e.toString());
                        }
                    }
                }

                @Override
                public void onCancelChooser() {
                    directoryChooser.dismiss();
                }
            });
            // Shown through the activity's platform FragmentManager rather than the support one.
            directoryChooser.show(requireActivity().getFragmentManager(), null);
        }
    }

    private void showAutoDeleteDialog() {
        int index = prefs.getInt("auto_delete_record", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        // Preselects the stored index. A pick updates the summary, saves the index and shows a
        // toast. Index 0 gives the cancel message. Any other index, e.g. 2, gives msg_auto_delete,
        // then option 2's text, then except_fav_file, separated by spaces.
        builder.setSingleChoiceItems(R.array.list_auto_delete, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                autoDeleteSummary.setText(autoDeleteOptions[which]);
                prefs.edit().putInt("auto_delete_record", which).apply();
                if (which == 0) {
                    ToastHelper.show(getActivity(), getString(R.string.msg_cancel_auto_delete), Toast.LENGTH_SHORT);
                } else {
                    ToastHelper.show(getActivity(), getString(R.string.msg_auto_delete)
                                    + " " + autoDeleteOptions[which] + " " + getString(R.string.except_fav_file),
                            Toast.LENGTH_SHORT);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        // All three choice dialogs are shown through BaseFragment's showLockDialog rather than
        // builder.show().
        showLockDialog(builder);
    }

    /**
     * Adds the fragment on top of main_layout instead of replacing it, so this screen stays
     * underneath and back pops to it. The same slide animations are used for entering, exiting and
     * popping.
     */
    public void showFragment(BaseFragment fragment, boolean isAnimate) {
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        if (isAnimate) {
            transaction.setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_right_exit,
                    R.anim.slide_right_enter, R.anim.slide_right_exit);
        }
        transaction.add(R.id.main_layout, fragment).addToBackStack(null).commit();
    }

    private void showLanguageDialog() {
        try {
            String initLanguage = prefs.getString("language", null);
            if (initLanguage == null) {
                initLanguage = Locale.getDefault().getLanguage();
            }
            // The keys are language codes from resources, and the labels are their Locale display
            // names. index stays 0 when the stored language is not among the keys, so the first
            // entry is then preselected.
            final String[] keys = getResources().getStringArray(R.array.entries_list_language);
            String[] values = new String[keys.length];
            int index = 0;
            for (int i = 0; i < keys.length; i++) {
                Locale locale = new Locale(keys[i]);
                values[i] = locale.getDisplayLanguage();
                if (initLanguage.equalsIgnoreCase(keys[i])) {
                    index = i;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setSingleChoiceItems(values, index, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the code is saved here; the toast tells the user a restart is needed to
                    // apply it.
                    prefs.edit().putString("language", keys[which]).apply();
                    ToastHelper.show(getActivity(), R.string.restart_to_apply_change, Toast.LENGTH_SHORT);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.dialog_btn_cancel, null);
            showLockDialog(builder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showRecordFromDialog() {
        int index = prefs.getInt("record_from", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setSingleChoiceItems(R.array.list_record_from, index, new DialogInterface.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // recordFromOptions was filled earlier by updateRecordFromSummary, with the same
                // array the dialog lists.
                recordFromSummary.setText(getString(R.string.setting_summary_record_calls_from) + " " + recordFromOptions[which]);
                prefs.edit().putInt("record_from", which).apply();
                dialog.dismiss();
            }
        });

        showLockDialog(builder);
    }

    private void showAboutDialog() {
        try {
            String appName = getString(R.string.msg_about);
            // The version name comes from the package manager. Any failure, including a missing
            // package, is logged and shown as an error toast.
            String version = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0).versionName;

            // Stored in the inherited lockDialog field.
            lockDialog = DialogHelper.createAlertDialog(getActivity(), getString(R.string.nav_info), appName + ": " + version);
            lockDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("NameNotFoundException", e.toString());
            ToastHelper.show(getActivity(), R.string.msg_error_about, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requires both the matching request code and API level 21 or higher, where the tree
        // picker was used.
        if (requestCode == REQUEST_STORE_DIRECTORY && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (resultCode == Activity.RESULT_OK) {
                // STATE_UNLOCKED is kept; otherwise STATE_NORMAL is set, one of the two states
                // SplashFragment accepts before moving on to the main screen.
                if (MainActivity.screenState != MainActivity.STATE_UNLOCKED) {
                    MainActivity.screenState = MainActivity.STATE_NORMAL;
                }
                Uri treeUri = data.getData();
                // A tree resolving to "/" is replaced with the Download folder under external
                // storage, adding a slash only if it is missing. For example,
                // "/storage/emulated/0" becomes "/storage/emulated/0/Download".
                String treePath = UriPathResolver.getPathFromTreeUri(treeUri);
                if (treeUri != null && treePath != null && treePath.equals("/")) {
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                    if (path.substring(path.length() - 1).equals("/")) {
                        treePath = path + "Download";
                    } else {
                        treePath = path + "/Download";
                    }
                }
                storePathSummary.setText(treePath);
                // The tree URI goes to the default shared preferences under uri_tree, while the
                // readable path goes to the app preferences under store_path.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("uri_tree", treeUri.toString()).apply();
                prefs.edit().putString("store_path", treePath).apply();

                File noMedia = new File(treePath, ".nomedia");
                if (!noMedia.exists()) {
                    try {
                        // When MyApplication returns a tree URI, .nomedia is created through
                        // DocumentFile with MIME type "*"; otherwise as a plain file. Any failure
                        // is only logged.
                        String pathUri = MyApplication.getUriTree();
                        if (pathUri != null) {
                            DocumentFile file = DocumentFile.fromTreeUri(getActivity(), Uri.parse(pathUri));
                            file.createFile("*", ".nomedia");
                        } else {
                            noMedia.createNewFile();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.error("Exception: " + e.toString());
                    }
                }

                // Takes persistable read and write permission, so access to the picked tree
                // survives restarts.
                requireContext().getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
    }

    /**
     * Called back by PasswordFragment; sets the same switch, row and colour state that
     * updateAppLockState sets for the lock being on.
     */
    @Override
    public void onPasswordEnabled() {
        appLockSwitch.setChecked(true);
        changePasswordView.setEnabled(true);
        passwordTitle.setTextColor(getResources().getColor(R.color.colorSettingTitle));
    }

    /**
     * The mirror of onPasswordEnabled, for the lock being off.
     */
    @Override
    public void onPasswordDisabled() {
        appLockSwitch.setChecked(false);
        changePasswordView.setEnabled(false);
        passwordTitle.setTextColor(getResources().getColor(R.color.colorSettingDisable));
    }
}
