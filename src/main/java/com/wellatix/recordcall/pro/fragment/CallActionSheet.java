/*
 * Bottom sheet of actions for one recorded call. newInstance stores the call id and a
 * CallActionListener, onCreate reloads the Call from CallDatabaseHelper, and setupDialog builds
 * the rows and routes every tap to onClick. Delete, note editing, rename and cut go to the
 * listener, while the favorite toggle writes to the database itself and then calls onCallsChanged.
 * Upload is a chain across callbacks: onClick shows a progress dialog and calls connectDrive,
 * onConnected opens a Drive folder picker, and handleDriveResponse, given the picker's result,
 * saves the folder to preferences and starts DriveUploadService. The Drive client is kept across
 * these steps and disconnected in onPause.
 */
package com.wellatix.recordcall.pro.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import androidx.fragment.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveId;
import com.wellatix.recordcall.pro.MainActivity;
import com.wellatix.recordcall.pro.MyApplication;
import com.wellatix.recordcall.pro.R;
import com.wellatix.recordcall.pro.model.Call;
import com.wellatix.recordcall.pro.service.DriveUploadService;
import com.wellatix.recordcall.pro.util.AppUtils;
import com.wellatix.recordcall.pro.util.CallDatabaseHelper;
import com.wellatix.recordcall.pro.util.DialogHelper;
import com.wellatix.recordcall.pro.util.FileUris;
import com.wellatix.recordcall.pro.util.Logger;
import com.wellatix.recordcall.pro.view.ToastHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CallActionSheet extends BottomSheetDialogFragment implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static final String TAG = CallActionSheet.class.getSimpleName();
    /**
     * Loaded in onCreate and read by setupDialog and every action; the favorite action changes
     * this instance before writing it back.
     */
    private Call call;
    private TextView noteText;
    private ImageView favIcon;
    private TextView favText;

    private ProgressDialog progressDialog;
    /**
     * Set only by newInstance and not kept in the arguments bundle, so a sheet the system
     * recreates has none; the delete, edit, rename, cut and favorite actions call through it.
     */
    private CallActionListener listener;

    /**
     * Only the id goes into the arguments, so the call is reread from the database each time the
     * sheet is created rather than passed as an object.
     */
    public static CallActionSheet newInstance(int callId, int color, CallActionListener listener) {
        CallActionSheet callActionSheet = new CallActionSheet();
        Bundle args = new Bundle();
        args.putInt("extra_call_id", callId);
        args.putInt("extra_color", color);
        callActionSheet.setArguments(args);
        callActionSheet.listener = listener;
        return callActionSheet;
    }

    @Override
    public void onStart() {
        super.onStart();
        // On Lollipop and later the sheet window is forced to wrap its content height; earlier
        // versions keep the default layout height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (getDialog().getWindow() != null) {
                WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                getDialog().getWindow().setAttributes(params);
            }
        }
    }

    /**
     * Loads the call fresh from the database by the id passed to newInstance. setupDialog reads
     * from it, so that id must match a stored row. A sheet recreated by the system has no listener
     * to act through, so it closes.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (listener == null) {
            dismiss();
        }
        int callId = getArguments().getInt("extra_call_id");
        call = CallDatabaseHelper.getInstance(MyApplication.getAppContext()).getCall(callId);
    }

    @Override
    public void onPause() {
        // A pause while a picker or resolution screen is in front drops the connection;
        // handleDriveResponse checks isConnected and reconnects before reopening the picker.
        if (driveClient != null) {
            driveClient.disconnect();
        }
        super.onPause();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        View contentView = requireActivity().getLayoutInflater().inflate(R.layout.fragment_action_bottom_sheet, null);
        TextView peopleText = contentView.findViewById(R.id.text_people_name);
        ImageView icType = contentView.findViewById(R.id.ic_call_type);
        favIcon = contentView.findViewById(R.id.ic_fav);
        favText = contentView.findViewById(R.id.text_fav);
        TextView atText = contentView.findViewById(R.id.text_call_at);
        TextView durationText = contentView.findViewById(R.id.text_duration);
        noteText = contentView.findViewById(R.id.text_note);

        // The stored number can be the literal label Incoming or Outgoing instead of a real
        // number; such calls lose the contact, history and dial rows and gain rename.
        String pn = call.getPhoneNumber();

        if (pn.equals("Incoming") || pn.equals("Outgoing")) {
            contentView.findViewById(R.id.action_add_to_contact).setVisibility(View.GONE);
            contentView.findViewById(R.id.action_history).setVisibility(View.GONE);
            contentView.findViewById(R.id.action_call).setVisibility(View.GONE);

            contentView.findViewById(R.id.action_rename).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.action_rename).setOnClickListener(this);
            // An empty people name falls back to showing the raw number or label.
            if (TextUtils.isEmpty(call.getPeopleName())) {
                peopleText.setText(pn);
            } else {
                peopleText.setText(call.getPeopleName());
            }
        } else {
            // For a real number, add-to-contact is offered only when no contact name is stored.
            if (TextUtils.isEmpty(call.getPeopleName())) {
                peopleText.setText(pn);
                contentView.findViewById(R.id.action_add_to_contact).setVisibility(View.VISIBLE);
            } else {
                peopleText.setText(call.getPeopleName());
                contentView.findViewById(R.id.action_add_to_contact).setVisibility(View.GONE);
            }
        }

        // Any type other than incoming, for example a missed call, gets the outgoing icon.
        if (call.getType() == CallLog.Calls.INCOMING_TYPE) {
            icType.setImageResource(R.drawable.ic_incoming_white);
        } else {
            icType.setImageResource(R.drawable.ic_outgoing_white);
        }

        // Duration comes from the recording file and is wrapped in parentheses; the time uses a
        // 24-hour HH:mm pattern, so a call at five past two in the afternoon shows 14:05.
        durationText.setText("(" + AppUtils.formatDuration(call.getFileDuration()) + ")");
        atText.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(call.getCallAt())));

        // Icon and label show what a tap will do: a favorite offers removal, a non-favorite offers
        // adding.
        if (call.isFavorite()) {
            favIcon.setImageResource(R.drawable.ic_favorite_black_24dp);
            favText.setText(R.string.action_remove_favorites_list);
        } else {
            favIcon.setImageResource(R.drawable.ic_favorite_border_black_24dp);
            favText.setText(R.string.action_add_to_favorites_list);
        }

        // Only a non-empty note changes the row text; otherwise the layout's own text stays.
        showNote(call.getNote());

        // History is hidden when the main container already shows a CallHistoryFragment, so the
        // action cannot stack another copy of the current screen.
        if (getActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof CallHistoryFragment) {
            contentView.findViewById(R.id.action_history).setVisibility(View.GONE);
        }
        // Rows hidden above still get listeners here; the rename row gets its listener only in the
        // label branch.
        dialog.setContentView(contentView);
        contentView.findViewById(R.id.action_add_to_fav).setOnClickListener(this);
        contentView.findViewById(R.id.action_edit).setOnClickListener(this);
        contentView.findViewById(R.id.action_delete).setOnClickListener(this);
        contentView.findViewById(R.id.action_share).setOnClickListener(this);
        contentView.findViewById(R.id.action_history).setOnClickListener(this);
        contentView.findViewById(R.id.action_upload).setOnClickListener(this);
        contentView.findViewById(R.id.action_add_to_contact).setOnClickListener(this);
        contentView.findViewById(R.id.action_call).setOnClickListener(this);
        contentView.findViewById(R.id.action_detail).setOnClickListener(this);
        contentView.findViewById(R.id.action_cut).setOnClickListener(this);
        contentView.findViewById(R.id.action_open_with).setOnClickListener(this);
    }

    /**
     * Appends the note in parentheses after the edit-note label, coloured by a font tag that
     * Html.fromHtml turns into styled text.
     */
    private void showNote(String note) {
        if (!TextUtils.isEmpty(note)) {
            noteText.setText(Html.fromHtml(getString(R.string.action_edit_note) + " <font color='#ea2965'>(" + note + ")</font>"));
        }
    }

    @Override
    public void onClick(View v) {
        // Every branch except upload dismisses the sheet; upload keeps it open because the Drive
        // callbacks below still run on this fragment.
        switch (v.getId()) {
            case R.id.action_delete:
                listener.onDelete(call);
                dismiss();
                break;

            case R.id.action_edit:
                listener.onEditNote(call);
                dismiss();
                break;

            case R.id.action_rename:
                listener.onRename(call);
                dismiss();
                break;

            case R.id.action_share:
                shareCall();
                dismiss();
                break;

            case R.id.action_add_to_contact:
                Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, call.getPhoneNumber());
                // Started from the activity, not this fragment, so the result with request code 3
                // reaches the activity after the sheet is gone.
                requireActivity().startActivityForResult(intent, 3);
                dismiss();
                break;

            case R.id.action_call:
                // ACTION_CALL dials at once instead of opening the dialer and needs the CALL_PHONE
                // permission granted.
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + call.getPhoneNumber())));
                dismiss();
                break;

            case R.id.action_history:
                // Any selection mode is ended before the screen changes.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).finishActionMode();
                }
                Fragment searchFragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout);
                // A showing SearchFragment is popped first; the history screen then replaces the
                // main container with its own back stack entry, so back returns from it.
                if (searchFragment instanceof SearchFragment) {
                    ((SearchFragment) searchFragment).goBack();
                }
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main_layout, CallHistoryFragment.newInstance(call.getPhoneNumber(), call.getPeopleName()))
                        .addToBackStack(null).commit();
                dismiss();
                break;

            case R.id.action_add_to_fav:
                // The flag flips in memory first. The listener hears about it only when updateCall
                // reports at least one changed row, but the toast follows the new flag either way:
                // false becomes true and shows the add message.
                call.setFavorite(!call.isFavorite());
                int count = CallDatabaseHelper.getInstance(MyApplication.getAppContext()).updateCall(call);
                if (count > 0) {
                    listener.onCallsChanged();
                }
                if (call.isFavorite()) {
                    ToastHelper.show(requireContext(), R.string.action_add_to_favorites_list, Toast.LENGTH_SHORT);
                } else {
                    ToastHelper.show(requireContext(), R.string.action_remove_favorites_list, Toast.LENGTH_SHORT);
                }
                dismiss();
                break;

            case R.id.action_cut:
                // As with history, selection mode ends before the listener handles the cut.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).finishActionMode();
                }
                listener.onCut(call);
                dismiss();
                break;

            case R.id.action_detail:
                // The pattern gives hour and minute, then the short month name, the two-digit day
                // and the four-digit year.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm - MMM, dd yyyy", Locale.getDefault());
                String details = getString(R.string.detail_phone_number) + " " +
                        call.getPhoneNumber();
                // The contact line appears only when a name is stored; the phone, time, duration
                // and file path lines always appear.
                if (!TextUtils.isEmpty(call.getPeopleName())) {
                    details += ("\n" + getString(R.string.detail_contact_name) + " " + call.getPeopleName());
                }
                details += ("\n" + getString(R.string.detail_call_at) + " " + sdf.format(new Date(call.getCallAt())) + "\n" +
                        getString(R.string.detail_duration) + " " + AppUtils.formatDuration(call.getFileDuration()) + "\n" +
                        getString(R.string.detail_file_path) + " " + call.getFilePath());
                DialogHelper.createAlertDialog(getActivity(), getString(R.string.action_detail), details).show();
                dismiss();
                break;

            case R.id.action_open_with:
                Intent openIntent = new Intent(Intent.ACTION_VIEW);
                // FileUris turns the path into a Uri for another app, and the read-grant flag lets
                // the chosen player open it.
                Uri fileUri = FileUris.getUriForFile(getContext(), new File(call.getFilePath()));
                openIntent.setDataAndType(fileUri, "audio/*");
                openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(openIntent, getString(R.string.action_open_with)));
                dismiss();
                break;

            case R.id.action_upload:
                // The progress dialog is built once and reused on repeat taps; each connection
                // callback below dismisses it.
                if (AppUtils.isNetworkAvailable(requireActivity())) {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage(getString(R.string.msg_loading));
                    }
                    progressDialog.show();
                    connectDrive();
                } else {
                    Toast.makeText(getActivity(), R.string.not_connect_internet, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    private void shareCall() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("audio/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Same file Uri and read grant as open-with, sent as EXTRA_STREAM through a chooser.
        Uri fileUri = FileUris.getUriForFile(getContext(), new File(call.getFilePath()));
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));
    }

    //region DRIVE
    private GoogleApiClient driveClient;

    public void connectDrive() {
        // When Play Services is missing, this only asks for it; the connect below still runs and
        // its outcome arrives through the callbacks.
        if (!AppUtils.checkPlayServices(getActivity())) {
            AppUtils.requestPlayServices(getActivity());
        }

        Logger.debug("connectDrive");
        // Built once with this fragment as both callback targets; later calls reuse the same
        // client and call connect on it again.
        if (driveClient == null) {
            driveClient = new GoogleApiClient.Builder(requireActivity())
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        driveClient.connect();
    }

    private void openDirChooser() {
        Logger.debug("startDirChooser");
        try {
            // The picker is limited to Drive folders by the folder MIME type, and its result goes
            // to the activity under request code 198.
            IntentSender intentSender = Drive.DriveApi.newOpenFileActivityBuilder()
                    .setMimeType(new String[]{"application/vnd.google-apps.folder"})
                    .build(getDriveClient());
            requireActivity().startIntentSenderForResult(
                    intentSender, 198, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Logger.debug("Unable to send intent: " + e.toString());
        }
    }

    public GoogleApiClient getDriveClient() {
        return driveClient;
    }

    public void handleDriveResponse(Intent data) {
        // A picked folder with a resource id is saved in two forms, the encoded DriveId and the
        // resource id, before the upload starts.
        DriveId driveId = data.getParcelableExtra("response_drive_id");
        if (driveId.getResourceId() != null) {
            SharedPreferences.Editor editor = AppUtils.getPreferences(getActivity()).edit();
            editor.putString("com.bsoft.keys.DRIVE_FOLDER_ENCODE_ID", driveId.encodeToString());
            editor.putString("com.bsoft.keys.DRIVE_FOLDER_RES_ID", driveId.getResourceId());
            editor.apply();

            Intent uploadIntent = new Intent(getActivity(), DriveUploadService.class);

            Logger.debug(call.getFilePath());
            // The service gets this call's path as a one-element array under the list key.
            uploadIntent.putExtra("com.bsoft.keys.LIST_FILE_PATH", new String[]{call.getFilePath()});
            requireActivity().startService(uploadIntent);
        } else {
            // Without a resource id the picker is shown again, reconnecting first if the client
            // was dropped.
            if (getDriveClient().isConnected()) {
                openDirChooser();
            } else {
                connectDrive();
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // On success the loading dialog closes and the folder picker opens, the next step of the
        // upload.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        openDirChooser();
    }

    @Override
    public void onConnectionSuspended(int i) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // An error with no resolution shows the Play Services error dialog and stops. A resolvable
        // one launches its resolution screen with request code 199, whose result goes to the
        // activity.
        if (!connectionResult.hasResolution()) {
            GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), connectionResult.getErrorCode(), 0).show();
            return;
        }
        try {
            connectionResult.startResolutionForResult(getActivity(), 199);
            Logger.debug("GoogleApiClient connection failed: REQUEST_CODE_RESOLUTION: " +
                    connectionResult.toString());
        } catch (IntentSender.SendIntentException e) {
            Logger.debug("Exception while starting resolution activity: " + e.toString());
        }
    }
    //endregion

    interface CallActionListener {
        /**
         * Called after a favorite change was written to the database, so the host can reload its
         * list.
         */
        void onCallsChanged();

        /**
         * The remaining callbacks receive the loaded call and leave the follow-up screen or dialog
         * to the host.
         */
        void onRename(Call call);

        void onEditNote(Call call);

        void onDelete(Call call);

        void onCut(Call call);
    }
}
