/*
 * Shows recorded calls as list rows and tracks which calls the user has picked. Each bind reads
 * the played-record ids from preferences and a stored photo for the call's number. It then fills
 * the row and shows either the front face of the icon (photo or tinted placeholder) or its back
 * face, depending on the call's isSelected flag. Taps and long presses flip that flag, keep
 * selectedCalls in step, animate the flip through CardFlipHelper and then report to the
 * CallActionListener. No click does anything until setListener has been called. SectionedAdapter
 * reuses inflateHolder and bindCall to draw these same rows between its headers.
 */
package com.wellatix.recordcall.pro.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.MediaStore;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellatix.recordcall.pro.R;
import com.wellatix.recordcall.pro.model.Call;
import com.wellatix.recordcall.pro.util.AppUtils;
import com.wellatix.recordcall.pro.util.CardFlipHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CallAdapter extends RecyclerView.Adapter<CallAdapter.CallViewHolder> {

    /**
     * Null until setListener is called; every click handler checks it first and does nothing while
     * it is null.
     */
    private CallActionListener listener;
    private SharedPreferences prefs;

    private Context context;
    private List<Call> calls;
    /**
     * Picked calls in the order they were picked. toggleSelection keeps this list in step with
     * each Call's isSelected flag. replaceSelection swaps the list without touching any flag.
     */
    private List<Call> selectedCalls;

    @Override
    public CallViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(CallViewHolder holder, int position) {
        bindCall(holder, position);
    }

    /**
     * The caller's list is stored by reference, not copied, so changes the caller makes to it
     * appear here once the adapter is notified.
     */
    public CallAdapter(Context context, List<Call> calls) {
        this.context = context;
        this.calls = calls;
        selectedCalls = new ArrayList<>();
        prefs = AppUtils.getPreferences(context);
    }

    /**
     * Public so SectionedAdapter can create call rows; viewType is ignored because every row uses
     * item_call.
     */
    public CallViewHolder inflateHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.item_call, parent, false);
        return new CallViewHolder(view);
    }

    // also used by SectionedAdapter
    public void bindCall(CallViewHolder holder, int position) {

        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());

        Call call = calls.get(position);

        // Played ids are stored as one string with each id wrapped in semicolons, for example
        // ";12;45;". The default ";" means nothing has been played yet.
        String playedRecords = prefs.getString("played_record_ids", ";");

        // Matching ";id;" with its delimiters stops id 4 from matching inside ";14;". The badge
        // shows only for calls flagged new that are not yet in the played set.
        if (!playedRecords.contains(";" + call.getId() + ";") && call.isNew) {
            holder.newBadge.setVisibility(View.VISIBLE);
        } else {
            holder.newBadge.setVisibility(View.GONE);
        }

        // Photos are looked up by phone number. If no entry exists, or loading throws any
        // exception, the row falls back to a circle tinted with the call's colour plus the people
        // icon.
        String photoUri = AppUtils.getPhotoPreferences(context).getString(call.getPhoneNumber(), null);
        if (photoUri != null) {
            try {
                Bitmap photoBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(photoUri));
                holder.profileImage.setImageBitmap(photoBitmap);
                holder.profileImage.setColorFilter(null);
                holder.peopleIcon.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
                holder.profileImage.setColorFilter(call.getColor());
                holder.peopleIcon.setVisibility(View.VISIBLE);
            }

        } else {
            holder.profileImage.setColorFilter(call.getColor());
            holder.peopleIcon.setVisibility(View.VISIBLE);
        }

        // Uses the number as the title when no contact name is known, so the number then appears
        // on both lines.
        if (TextUtils.isEmpty(call.getPeopleName())) {
            holder.nameView.setText(call.getPhoneNumber());
        } else {
            holder.nameView.setText(call.getPeopleName());
        }

        holder.phoneView.setText(call.getPhoneNumber());
        // Only the 24-hour time of the call is shown; the date is dropped.
        holder.timeView.setText(formatter.format(new Date(call.getCallAt())));
        holder.durationView.setText("(" + AppUtils.formatDuration(call.getFileDuration()) + ")");

        if (TextUtils.isEmpty(call.getNote())) {
            holder.noteView.setVisibility(View.GONE);
        } else {
            holder.noteView.setText(call.getNote());
            holder.noteView.setVisibility(View.VISIBLE);
        }

        // An incoming call draws the incoming icon; every other type draws the outgoing icon.
        if (call.getType() == CallLog.Calls.INCOMING_TYPE) {
            holder.typeIcon.setImageResource(R.drawable.ic_incoming);
        } else {
            holder.typeIcon.setImageResource(R.drawable.ic_outgoing);
        }

        // Binding restores a row's state without animation. A selected call goes straight to the
        // back face and hides the more button. The rotation is reset because a recycled view may
        // have been left part-way through a flip.
        if (call.isSelected) {
            holder.frontLayout.setVisibility(View.GONE);
            resetFlip(holder.backLayout);
            holder.backLayout.setVisibility(View.VISIBLE);
            holder.backLayout.setAlpha(1);

            holder.moreButton.setVisibility(View.GONE);

        } else {
            holder.backLayout.setVisibility(View.GONE);
            resetFlip(holder.frontLayout);
            holder.frontLayout.setVisibility(View.VISIBLE);
            holder.frontLayout.setAlpha(1);

            holder.moreButton.setVisibility(View.VISIBLE);
        }

        // Listeners are set again on every bind because a recycled holder may now show a different
        // position.
        setClickListeners(holder, position);
    }

    /**
     * Unlike bindCall, this animates. The face being revealed is made visible and upright first,
     * then CardFlipHelper turns the card: true flips towards the back face, false back to the
     * front.
     */
    private void updateSelection(CallViewHolder holder, int position) {
        Call call = calls.get(position);

        if (call.isSelected) {
            resetFlip(holder.backLayout);
            holder.backLayout.setVisibility(View.VISIBLE);
            holder.backLayout.setAlpha(1);
            CardFlipHelper.flip(context, holder.backLayout, holder.frontLayout, true);
            holder.moreButton.setVisibility(View.GONE);
        } else {
            resetFlip(holder.frontLayout);
            holder.frontLayout.setVisibility(View.VISIBLE);
            holder.frontLayout.setAlpha(1);
            CardFlipHelper.flip(context, holder.backLayout, holder.frontLayout, false);
            holder.moreButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The icon always toggles selection. A row tap toggles only while at least one call is picked;
     * otherwise it is a plain item click. A long press always toggles, plays haptic feedback and
     * consumes the event. Each handler toggles before calling the listener, so the listener
     * already sees the new count. Example: with nothing picked, a long press makes the count 1;
     * later row taps toggle until the count is 0 again, and then taps open items.
     */
    private void setClickListeners(final CallViewHolder holder, final int position) {

        holder.containerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    toggleSelection(holder, position);
                    listener.onIconClick(position);
                }
            }
        });
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null) {
                    if (getSelectedCount() > 0) {
                        toggleSelection(holder, position);
                        listener.onItemSelect(position);
                    } else {
                        listener.onItemClick(position);
                    }
                }
            }
        });
        holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    toggleSelection(holder, position);
                    listener.onItemSelect(position);
                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    return true;
                }
                // Without a listener the long press is not consumed.
                return false;
            }
        });
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null) {
                    listener.onMoreClick(position);
                }
            }
        });
    }

    /**
     * Clears any leftover Y rotation so a face is drawn flat before it is shown or flipped.
     */
    private void resetFlip(View view) {
        if (view.getRotationY() != 0) {
            view.setRotationY(0f);
        }
    }

    public void setListener(CallActionListener listener) {
        this.listener = listener;
    }

    /**
     * Flips the call's flag, adds it to or removes it from selectedCalls to match, and then
     * animates the row.
     */
    private void toggleSelection(CallViewHolder holder, int position) {

        Call call = calls.get(position);
        if (call.isSelected) {
            call.isSelected = false;
            selectedCalls.remove(call);
        } else {
            call.isSelected = true;
            selectedCalls.add(call);
        }
        updateSelection(holder, position);
    }

    /**
     * Only resets the flags and the list. No notify is sent, so rows keep their current face until
     * the caller redraws them.
     */
    public void clearSelection() {
        selectedCalls.clear();
        for (Call call : calls) {
            call.isSelected = false;
        }
    }

    public int getSelectedCount() {
        return selectedCalls.size();
    }

    /**
     * Returns the adapter's own list rather than a copy.
     */
    public List<Call> getSelectedCalls() {
        return selectedCalls;
    }

    @Override
    public int getItemCount() {
        return calls.size();
    }

    /**
     * Caches the row's view lookups once per inflated view, so binding does not search the layout
     * again.
     */
    public class CallViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView phoneView;
        TextView timeView;
        TextView durationView;
        TextView noteView;
        ImageView typeIcon;
        View moreButton;
        CircleImageView profileImage;
        ImageView peopleIcon;
        RelativeLayout containerLayout;
        RelativeLayout frontLayout;
        RelativeLayout backLayout;
        TextView newBadge;
        View itemLayout;

        public CallViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.text_people_name);
            phoneView = itemView.findViewById(R.id.text_phone_number);
            timeView = itemView.findViewById(R.id.text_call_at);
            durationView = itemView.findViewById(R.id.text_duration);
            noteView = itemView.findViewById(R.id.text_note);
            typeIcon = itemView.findViewById(R.id.ic_call_type);
            moreButton = itemView.findViewById(R.id.btn_more);
            itemLayout = itemView.findViewById(R.id.item_call);
            profileImage = itemView.findViewById(R.id.ic_profile);
            peopleIcon = itemView.findViewById(R.id.ic_people);
            backLayout = itemView.findViewById(R.id.icon_back);
            frontLayout = itemView.findViewById(R.id.icon_front);
            containerLayout = itemView.findViewById(R.id.icon_container);
            newBadge = itemView.findViewById(R.id.text_new);
        }
    }

    /**
     * Every callback receives the adapter position the row was bound with.
     */
    public interface CallActionListener {

        void onItemClick(int position);

        void onIconClick(int position);

        void onItemSelect(int position);

        void onMoreClick(int position);
    }

    /**
     * Replaces the contents of selectedCalls but leaves each Call's isSelected flag as it was.
     */
    public void replaceSelection(List<Call> selectedList) {
        selectedCalls.clear();
        selectedCalls.addAll(selectedList);
    }

    /**
     * Removes from the played set every call here that is not flagged new. For example, ";3;7;"
     * with call 7 not new becomes ";3;". New calls keep their entries. The result is written back
     * with apply, which does not wait for the write, and every row is redrawn.
     */
    public void resetPlayedRecords() {
        String playedRecords = prefs.getString("played_record_ids", ";");
        for (Call call : calls) {
            if (call.isNew) continue;
            playedRecords = playedRecords.replace(";" + call.getId() + ";", ";");
        }
        prefs.edit().putString("played_record_ids", playedRecords).apply();
        notifyDataSetChanged();
    }
}
