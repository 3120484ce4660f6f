/*
 * Lists calls in a playback queue and numbers each row from 1. A row whose call has isSelected set
 * shows an animated WaveBar in place of its number. Rows get the same name, time, duration, note,
 * type icon and new badge as CallAdapter rows, using the same played_record_ids check. setPlaying
 * changes the shared playing flag and redraws every row, so the selected row's WaveBar starts or
 * stops; unselected rows always have it stopped.
 */
package com.wellatix.recordcall.pro.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import androidx.recyclerview.widget.RecyclerView;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatix.recordcall.pro.R;
import com.wellatix.recordcall.pro.model.Call;
import com.wellatix.recordcall.pro.util.AppUtils;
import com.wellatix.recordcall.pro.view.WaveBar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CallPlayAdapter extends RecyclerView.Adapter<CallPlayAdapter.PlayViewHolder> {

    /**
     * Null until setListener is called; both click handlers do nothing while it is null.
     */
    private PlayActionListener listener;
    private SharedPreferences prefs;

    private Context context;
    private List<Call> calls;
    /**
     * Starts true, so a selected row animates until setPlaying(false) is called.
     */
    private boolean playing = true;

    @Override
    public PlayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflatePlayHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(PlayViewHolder holder, int position) {
        bindPlayItem(holder, position);
    }

    public CallPlayAdapter(Context context, List<Call> calls) {
        this.context = context;
        this.calls = calls;
        prefs = AppUtils.getPreferences(context);
    }

    public PlayViewHolder inflatePlayHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.item_call_play, parent, false);
        return new PlayViewHolder(view);
    }

    public void bindPlayItem(PlayViewHolder holder, int position) {
        // Shows a 1-based number, so the first row shows "1".
        holder.positionText.setText(String.valueOf(position + 1));
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());

        Call call = calls.get(position);

        // Ids are stored wrapped in semicolons, for example ";12;45;". The badge shows only for
        // new calls whose ";id;" is absent from that string.
        String playedRecords = prefs.getString("played_record_ids", ";");

        if (!playedRecords.contains(";" + call.getId() + ";") && call.isNew) {
            holder.newBadge.setVisibility(View.VISIBLE);
        } else {
            holder.newBadge.setVisibility(View.GONE);
        }

        // A selected row swaps its number for the WaveBar, which follows the shared playing flag.
        // Other rows hide the bar and stop it, because a recycled view may still be animating.
        if (call.isSelected) {
            holder.positionText.setVisibility(View.GONE);
            holder.waveBar.setVisibility(View.VISIBLE);
            holder.waveBar.setPlaying(playing);
        } else {
            holder.positionText.setVisibility(View.VISIBLE);
            holder.waveBar.setVisibility(View.GONE);
            holder.waveBar.setPlaying(false);
        }

        if (TextUtils.isEmpty(call.getPeopleName())) {
            holder.nameView.setText(call.getPhoneNumber());
        } else {
            holder.nameView.setText(call.getPeopleName());
        }

        holder.phoneView.setText(call.getPhoneNumber());
        // Only the 24-hour time is shown; the date is dropped.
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

        // Listeners are set again on every bind because holders are recycled across positions.
        setItemListeners(holder, position);
    }

    /**
     * Unlike CallAdapter, a click here only reports the position and does not change isSelected.
     */
    private void setItemListeners(final PlayViewHolder holder, final int position) {

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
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

    public void setListener(PlayActionListener listener) {
        this.listener = listener;
    }

    /**
     * Redraws every row because the playing flag affects whichever row is currently selected.
     */
    public void setPlaying(boolean playing) {
        this.playing = playing;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return calls.size();
    }

    /**
     * Caches the row's view lookups once per inflated view.
     */
    public class PlayViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView phoneView;
        TextView timeView;
        TextView durationView;
        TextView noteView;
        ImageView typeIcon;
        View moreButton;
        TextView positionText;
        WaveBar waveBar;
        TextView newBadge;
        View itemLayout;

        public PlayViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.text_people_name);
            phoneView = itemView.findViewById(R.id.text_phone_number);
            timeView = itemView.findViewById(R.id.text_call_at);
            durationView = itemView.findViewById(R.id.text_duration);
            noteView = itemView.findViewById(R.id.text_note);
            typeIcon = itemView.findViewById(R.id.ic_call_type);
            moreButton = itemView.findViewById(R.id.btn_more);
            itemLayout = itemView.findViewById(R.id.item_call);
            positionText = itemView.findViewById(R.id.text_position);
            waveBar = itemView.findViewById(R.id.ic_selected);
            newBadge = itemView.findViewById(R.id.text_new);
        }
    }

    public interface PlayActionListener {

        void onItemClick(int position);

        void onMoreClick(int position);
    }
}
