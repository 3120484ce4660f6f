/*
 * Shows a filterable, multi-select list of contacts. contacts is the caller's visible list, which
 * filter clears and refills in place; allContacts is a private copy of the full list that filter
 * searches. Selection is held twice: each Contact's isSelected flag, which binding and the flip
 * animation read, and selectedPositions, which the count and the getters read. A tap toggles both
 * and then notifies the ContactSelectListener; toggleSelectAll and clearSelection set them in bulk
 * and redraw.
 */
package com.wellatix.recordcall.pro.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellatix.recordcall.pro.R;
import com.wellatix.recordcall.pro.model.Contact;
import com.wellatix.recordcall.pro.util.AppUtils;
import com.wellatix.recordcall.pro.util.CardFlipHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {

    private Context context;
    private List<Contact> contacts;
    /**
     * Keys are positions within contacts at the time each contact was picked; filter, addContact
     * and removeContact do not remap them.
     */
    private SparseBooleanArray selectedPositions;
    private ContactSelectListener listener;
    /**
     * The search source for filter, kept apart from contacts because filter clears contacts before
     * refilling it.
     */
    private List<Contact> allContacts;

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        bindContact(holder, position);
    }

    /**
     * The initial full list is copied so that filtering the visible list cannot shrink the search
     * source.
     */
    public ContactAdapter(Context context, List<Contact> contacts) {
        this.context = context;
        this.contacts = contacts;
        selectedPositions = new SparseBooleanArray();
        allContacts = new ArrayList<>();
        allContacts.addAll(contacts);
    }

    public ContactViewHolder inflateHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact, parent, false);
        return new ContactViewHolder(view);
    }

    public void bindContact(final ContactViewHolder holder, final int position) {
        Contact contact = contacts.get(position);

        // A contact that already has a non-empty photoUri gets it replaced by the photo stored for
        // its number, which may be null. A null URI, or an IOException while loading, falls back
        // to a colour-tinted placeholder with the people icon.
        if (!TextUtils.isEmpty(contact.photoUri)) {
            contact.photoUri = AppUtils.getPhotoPreferences(context).getString(contact.phoneNumber, null);
        }
        if (contact.photoUri != null) {
            try {
                Bitmap photoBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(contact.photoUri));
                holder.photoView.setImageBitmap(AppUtils.toProfileBitmap(photoBitmap));
                holder.photoView.setColorFilter(null);
                holder.peopleIcon.setVisibility(View.GONE);
            } catch (IOException e) {
                e.printStackTrace();
                holder.photoView.setColorFilter(AppUtils.getContactColor(context, contact.colorCode));
                holder.peopleIcon.setVisibility(View.VISIBLE);
            }
        } else {
            holder.photoView.setColorFilter(AppUtils.getContactColor(context, contact.colorCode));
            holder.peopleIcon.setVisibility(View.VISIBLE);
        }

        // A name equal to the number means no saved name, so the number is shown once and the
        // second line is hidden.
        if (contact.peopleName.equals(contact.phoneNumber)) {
            holder.nameView.setText(contact.phoneNumber);
            holder.phoneView.setVisibility(View.GONE);
        } else {
            holder.nameView.setText(contact.peopleName);
            holder.phoneView.setText(contact.phoneNumber);
            holder.phoneView.setVisibility(View.VISIBLE);
        }

        // Binding restores the face and highlight without animation. The rotation is reset because
        // a recycled view may have been left mid-flip.
        if (contact.isSelected) {
            holder.frontLayout.setVisibility(View.GONE);
            resetFlip(holder.backLayout);
            holder.backLayout.setVisibility(View.VISIBLE);
            holder.backLayout.setAlpha(1);

            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.colorControlHighlight));
        } else {
            holder.backLayout.setVisibility(View.GONE);
            resetFlip(holder.frontLayout);
            holder.frontLayout.setVisibility(View.VISIBLE);
            holder.frontLayout.setAlpha(1);

            holder.itemView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }

        // Selection toggles even when no listener is set; the listener is told afterwards, so it
        // sees the new count.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelection(holder, position);

                if (listener != null) {
                    listener.onContactClick(position);
                }
            }
        });
    }

    /**
     * Keeps the contact's flag and selectedPositions in step, then animates the row.
     */
    private void toggleSelection(final ContactViewHolder holder, final int position) {
        Contact contact = contacts.get(position);
        if (contact.isSelected) {
            contact.isSelected = false;
            selectedPositions.delete(position);
        } else {
            contact.isSelected = true;
            selectedPositions.put(position, true);
        }
        updateSelection(holder, position);
    }

    /**
     * The face being revealed is made visible and upright before CardFlipHelper turns the card.
     * The row background follows the same selected state.
     */
    private void updateSelection(final ContactViewHolder holder, int position) {
        final Contact contact = contacts.get(position);

        if (contact.isSelected) {
            resetFlip(holder.backLayout);
            holder.backLayout.setVisibility(View.VISIBLE);
            holder.backLayout.setAlpha(1);
            CardFlipHelper.flip(context, holder.backLayout, holder.frontLayout, true);

            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.colorControlHighlight));
        } else {
            resetFlip(holder.frontLayout);
            holder.frontLayout.setVisibility(View.VISIBLE);
            holder.frontLayout.setAlpha(1);
            CardFlipHelper.flip(context, holder.backLayout, holder.frontLayout, false);

            holder.itemView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }
    }

    private void resetFlip(View view) {
        if (view.getRotationY() != 0) {
            view.setRotationY(0f);
        }
    }

    /**
     * A query of exactly one space is ignored and the list stays as it is. Otherwise contacts are
     * rebuilt from allContacts. Names are matched case-insensitively, while numbers are matched
     * against the lowercased query. Example: "Ann" becomes "ann" and matches "Joanne". An empty
     * query matches everyone, because every string contains "".
     */
    public void filter(String text) {
        if (text.equals(" ")) return;
        contacts.clear();
        final String queryStr = text.toLowerCase();
        for (Contact contact : allContacts) {
            if (contact.peopleName.toLowerCase().contains(queryStr) || contact.phoneNumber.contains(queryStr)) {
                contacts.add(contact);
            }
        }
        notifyDataSetChanged();
    }

    public void setListener(ContactSelectListener listener) {
        this.listener = listener;
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    /**
     * SparseBooleanArray keeps keys sorted, so the positions come out in ascending order.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> items = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); i++) {
            items.add(selectedPositions.keyAt(i));
        }
        return items;
    }

    /**
     * Each stored position is looked up in the current visible list.
     */
    public List<Contact> getSelectedContacts() {
        List<Contact> items = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); i++) {
            items.add(contacts.get(selectedPositions.keyAt(i)));
        }
        return items;
    }

    /**
     * Resets flags only on visible contacts, then redraws so every row shows its front face.
     */
    public void clearSelection() {
        selectedPositions.clear();
        for (Contact contact : contacts) {
            contact.isSelected = false;
        }
        notifyDataSetChanged();
    }

    /**
     * Selects every row unless all are already selected, in which case it clears them. Example: 5
     * rows with 2 picked selects all 5; 5 of 5 picked clears them. With 0 rows, 0 equals 0, so the
     * clearing branch runs and changes nothing.
     */
    public void toggleSelectAll() {
        int count = getItemCount();
        boolean isSelectAll = (count != getSelectedCount());
        if (isSelectAll) {
            for (int i = 0; i < count; i++) {
                selectedPositions.put(i, true);
            }
        } else {
            for (int i = 0; i < count; i++) {
                selectedPositions.delete(i);
            }
        }

        for (Contact contact : contacts) {
            contact.isSelected = isSelectAll;
        }
        notifyDataSetChanged();
    }

    /**
     * Changes only the search source. The visible list and the selection stay as they are until
     * the next filter.
     */
    public void replaceContacts(List<Contact> fullList) {
        allContacts.clear();
        allContacts.addAll(fullList);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView phoneView;
        ImageView photoView;
        ImageView peopleIcon;
        RelativeLayout containerLayout;
        RelativeLayout frontLayout;
        RelativeLayout backLayout;
        View itemLayout;

        public ContactViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.text_people_name);
            phoneView = itemView.findViewById(R.id.text_phone_number);
            itemLayout = itemView.findViewById(R.id.item_contact);
            photoView = itemView.findViewById(R.id.ic_profile);
            peopleIcon = itemView.findViewById(R.id.ic_people);
            backLayout = itemView.findViewById(R.id.icon_back);
            frontLayout = itemView.findViewById(R.id.icon_front);
            containerLayout = itemView.findViewById(R.id.icon_container);
        }
    }

    public interface ContactSelectListener {

        void onContactClick(int position);
    }

    /**
     * Removes the contact from both lists without notifying, so the caller must refresh the view.
     */
    public void removeContact(Contact contact) {
        contacts.remove(contact);
        allContacts.remove(contact);
    }

    /**
     * Adds the contact to both lists, re-sorts each by Contact's own ordering and redraws.
     */
    public void addContact(Contact contact) {
        contacts.add(contact);
        allContacts.add(contact);
        Collections.sort(contacts);
        Collections.sort(allContacts);
        notifyDataSetChanged();
    }
}
