/*
 * Merges header rows into CallAdapter's call rows. Each Section gives the data position its header
 * sits before. Sections are stored in a SparseArray keyed by their position in the merged list.
 * Every view type, bind and id passes through toDataPosition or toSectionedPosition before
 * reaching CallAdapter. An observer on CallAdapter keeps hasItems and the change notifications in
 * step with the call list.
 */
package com.wellatix.recordcall.pro.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellatix.recordcall.pro.R;
import com.wellatix.recordcall.pro.model.Section;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Helper adapter for the recycler view that adds section headers. Call item views are
 * inflated and bound by CallAdapter.
 *
 * @see CallAdapter
 */
public class SectionedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Headers use type 0, so call view types are shifted up by one to avoid colliding with it.
     */
    private static final int HEADER_VIEW_TYPE = 0;
    private Context context;
    private SparseArray<Section> sections = new SparseArray<>();
    private CallAdapter callAdapter;
    /**
     * When false, the list reports zero rows, so headers vanish when there are no calls. It starts
     * true and is updated on every change from CallAdapter.
     */
    private boolean hasItems = true;

    public SectionedAdapter(Context context, final CallAdapter callAdapter) {
        this.context = context;
        this.callAdapter = callAdapter;

        // Passes changes in the call list on to this adapter. Changed ranges are turned into
        // sectioned positions; an insert or a removal can add or drop headers, or empty the list,
        // so it redraws the whole list.
        callAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                hasItems = callAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                hasItems = callAdapter.getItemCount() > 0;
                int start = toSectionedPosition(positionStart);
                // Example: with sections at data positions 0 and 3, changed data rows 2 to 4 map
                // to sectioned rows 3 to 6. The span is 4, which includes the header at 5.
                notifyItemRangeChanged(start, toSectionedPosition(positionStart + itemCount - 1) - start + 1);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                hasItems = callAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                hasItems = callAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        if (viewType == HEADER_VIEW_TYPE) {
            View view = LayoutInflater.from(context).inflate(R.layout.section, parent, false);
            holder = new SectionViewHolder(view);
        } else {
            // The shift by one from getItemViewType is undone here.
            holder = callAdapter.inflateHolder(parent, viewType - 1);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isSectionHeader(position)) {
            SectionViewHolder viewHolder = (SectionViewHolder) holder;
            // Headers are found by their sectioned position, the key used in setSections.
            viewHolder.titleView.setText(sections.get(position).title);
        } else {
            callAdapter.bindCall((CallAdapter.CallViewHolder) holder, toDataPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Shifts CallAdapter's type up by one; onCreateViewHolder shifts it back.
        return isSectionHeader(position) ? HEADER_VIEW_TYPE : callAdapter.getItemViewType(toDataPosition(position)) + 1;
    }

    /**
     * The array passed in is sorted in place by firstPosition. Each section's sectionedPosition is
     * then its firstPosition plus the number of headers before it. Example: firstPositions 0, 3
     * and 7 become 0, 4 and 9.
     */
    public void setSections(Section[] sections) {
        this.sections.clear();

        Arrays.sort(sections, new Comparator() {
            @Override
            public int compare(Object o, Object o1) {
                return compareSections((Section) o, (Section) o1);
            }

            public int compareSections(Section lhs, Section rhs) {
                return (lhs.firstPosition == rhs.firstPosition) ? 0 : ((lhs.firstPosition < rhs.firstPosition) ? -1 : 1);
            }
        });

        int offset = 0;
        for (Section section : sections) {
            section.sectionedPosition = section.firstPosition + offset;
            this.sections.append(section.sectionedPosition, section);
            ++offset;
        }

        notifyDataSetChanged();
    }

    /**
     * Adds one for each header whose firstPosition is at or before the data position. Example:
     * with headers before data 0 and 3, data 4 becomes 6.
     */
    public int toSectionedPosition(int position) {
        int offset = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.valueAt(i).firstPosition > position) {
                break;
            }
            ++offset;
        }
        return position + offset;
    }

    /**
     * Returns -1 for a header. Otherwise it subtracts one for each header at or before the
     * position. Example: with headers at 0 and 4, sectioned 5 becomes data 3.
     */
    public int toDataPosition(int sectionedPosition) {
        if (isSectionHeader(sectionedPosition)) {
            return -1;
        }
        int offset = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.valueAt(i).sectionedPosition > sectionedPosition) {
                break;
            }
            --offset;
        }
        return sectionedPosition + offset;
    }

    public boolean isSectionHeader(int position) {
        return sections.get(position) != null;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by header index, so the second header gets
        // Integer.MAX_VALUE - 1.
        return isSectionHeader(position)
                ? Integer.MAX_VALUE - sections.indexOfKey(position)
                : callAdapter.getItemId(toDataPosition(position));
    }

    @Override
    public int getItemCount() {
        // Each header adds one row to the call count, but only while calls exist.
        return hasItems ? (sections.size() + callAdapter.getItemCount()) : 0;
    }

    public class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public SectionViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.section_text);
        }
    }
}
