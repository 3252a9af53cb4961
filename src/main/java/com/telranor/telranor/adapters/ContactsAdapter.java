package com.telranor.telranor.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.telranor.telranor.R;
import com.telranor.telranor.util.Contact;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

/**
 * Adapter for contacts sorted by alphabetical order
 */
public final class ContactsAdapter extends SectionedBaseAdapter implements SectionIndexer {

    private static final String TAG = "ContactsAdapter";

    private static final int LAYOUT_ROW_ITEM_RES_ID = R.layout.contact_item;
    private static final int LAYOUT_SECTION_ITEM_RES_ID = R.layout.section_item;
    private static final int TEXTVIEW_1_RES_ID = android.R.id.text1;
    private static final int TEXTVIEW_2_RES_ID = android.R.id.text2;

    /**
     * List of all contacts.
     */
    private List<Contact> mContacts;
    /**
     * List of contacts after applying a filter, organized as an array of arrays (which contains
     * all the contacts of each section respectively).
     * When there are contacts with no name, the first array contains them.
     */
    private ArrayList<ArrayList<Contact>> mFilteredContacts;
    /**
     * List of selected contacts.
     * Note that this list is here to avoid the necessity to have access to the view to know which
     * contacts are selected.
     */
    private List<Contact> mSelectedContacts;
    /**
     * Arrays of sections headers (according to list item displayed on the view).
     */
    private String[] mSections;
    /**
     * Map containing sections headers as keys and corresponding index of the first row item as value.
     * Note that it is a linked hash map to keep insertion order.
     */
    private LinkedHashMap<String, Integer> mSectionIndexes;
    /**
     * Context used to inflate the views.
     */
    private Context mContext;
    /**
     * Current applied filter, used only to know if filter must be re apply on or not on update.
     */
    private String mCurrentFilter;

    public ContactsAdapter(Context context) {
        this.mContext = context;
        this.mCurrentFilter = "";
        initRowsAndSections(null, mCurrentFilter, true);
    }

    public ContactsAdapter(Context context, List<Contact> contacts) {
        this.mContext = context;
        this.mCurrentFilter = "";
        initRowsAndSections(contacts, mCurrentFilter, true);
    }

    /**
     * Reset content to give list and reapply filter on.
     *
     * @param contacts contacts list to set
     */
    public void setAll(@NonNull List<Contact> contacts) {

        initRowsAndSections(contacts, mCurrentFilter, true);
    }

    private void initRowsAndSections(@Nullable List<Contact> contacts, @NonNull String nameFilter, boolean
            clearSelectedContactList) {

        // With a null list, everything is emptied, including the selection, regardless of
        // clearSelectedContactList.
        if (contacts == null) {
            mContacts = new ArrayList<>(0);
            mFilteredContacts = new ArrayList<>(0);
            mSelectedContacts = new ArrayList<>(0);
            mSections = new String[0];
            mSectionIndexes = new LinkedHashMap<>(0);
        }
        else {
            mContacts = contacts;
            ArrayList<Contact> contactsWithNoName = new ArrayList<>(0);
            mFilteredContacts = new ArrayList<>(mContacts.size());
            // setAll clears the selection, while filter passes false and keeps it.
            if (clearSelectedContactList) {
                mSelectedContacts = new ArrayList<>(mContacts.size());
            }
            mSectionIndexes = new LinkedHashMap<>();
            String normalizeName;
            String firstLetter;
            // For example, a filter of "émi" becomes "EMI", which matches "Émile" after that name
            // is normalized to "EMILE".
            String filter = Normalizer.normalize(nameFilter.toUpperCase(), Normalizer.Form.NFD)
                                      .replaceAll("\\p{InCombiningDiacriticalMarks}+", ""); // Remove diacritical marks
            // idx counts flat list positions, headers included. For Anna, Alex, Bob this gives A
            // at 0, its rows at 1 and 2, and B at 3.
            int idx = -1;

            for (Contact contact : contacts) {
                normalizeName = Normalizer.normalize(contact.getDisplayname().toUpperCase(), Normalizer.Form.NFD)
                                          .replaceAll("\\p{InCombiningDiacriticalMarks}+", ""); // Remove diacritical marks
                if (filter.length() == 0 || normalizeName.contains(filter)) {
                    // A display name taken from the phone: contact with no name
                    if (contact.getDisplaynameSource() == Contact.DISPLAYNAME_SOURCE_PHONE) {
                        contactsWithNoName.add(contact);
                    }
                    else {
                        // The first character of the normalized name is the section key.
                        firstLetter = normalizeName.substring(0, 1);
                        if (!mSectionIndexes.containsKey(firstLetter)) {
                            mSectionIndexes.put(firstLetter, ++idx);
                            mFilteredContacts.add(new ArrayList<Contact>(1));
                        }
                        mFilteredContacts.get(mFilteredContacts.size() - 1).add(contact);
                        idx++;
                    }
                }
            }

            // Add contacts with no name in unique section at the beginning of the list
            if (contactsWithNoName.size() > 0) {
                // The shift equals the number of nameless contacts plus the "#" header. With 2
                // such contacts, "#" goes to 0, its rows to 1 and 2, and A moves from 0 to 3.
                int offset = contactsWithNoName.size() + 1;

                // Increase section and row indexes
                LinkedHashMap<String, Integer> originalSectionIndexes = mSectionIndexes;
                mSectionIndexes = new LinkedHashMap<>(originalSectionIndexes.size() + 1);
                // The linked map keeps insertion order, so "#" becomes section 0, matching its
                // list being inserted at index 0 below.
                mSectionIndexes.put("#", 0);                                                        // Add "#" header for
                // contacts with no name
                for (String key : originalSectionIndexes.keySet()) {                                // Shift all row
                    // indexes of section magnitude of contacts size plus the
                    // header
                    mSectionIndexes.put(key, originalSectionIndexes.get(key) + offset);
                }

                // Add contacts with no name at the beginning of the list
                mFilteredContacts.add(0, contactsWithNoName);
            }

            // Section i in mSections matches list i in mFilteredContacts because both follow the
            // same insertion order.
            mSections = new String[mSectionIndexes.size()];
            mSectionIndexes.keySet().toArray(mSections);
        }

        notifyDataSetChanged();
    }

    /**
     * Apply the given filter to the contact list.
     *
     * @param filter pattern to filter contacts on
     */
    public void filter(@NonNull String filter) {

        mCurrentFilter = filter;
        // The filter is reapplied to the full list, not to the previous result, and the selection
        // is kept.
        initRowsAndSections(mContacts, mCurrentFilter, false);
    }

    /**
     * Notify when a contact has been selected from the list to sort the selected contact in the
     * same order as they are checked.
     *
     * @param position   position of the item in the list
     * @param check      is the item checked or unchecked
     * @param isSingle   is selection mode single
     */
    public void onContactSelected(int position, boolean check, boolean isSingle) {

        // The selection is kept in the order items were checked. Single mode replaces the
        // selection, and unchecking removes one equal entry.
        Contact contact = (Contact) getItem(position);
        if (check) {
            if (isSingle) {
                mSelectedContacts.clear();
            }
            mSelectedContacts.add(contact);
        }
        else {
            mSelectedContacts.remove(contact);
        }
    }

    /**
     * Get the list of all the selected contacts in the list.
     *
     * @return list of all selected contacts
     */
    public List<Contact> getSelectedContacts() {
        // This is the adapter's own list, so any change to it changes the adapter's selection.
        return mSelectedContacts;
    }

    @Override
    public Object[] getSections() {

        return mSections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {

        // Negative indexes map to 0, and indexes past the end map to the last section's header.
        if (sectionIndex < 0) {
            return 0;
        }
        else {
            if (sectionIndex > mSections.length - 1) {
                return mSectionIndexes.get(mSections[mSections.length - 1]);
            }
            else {
                return mSectionIndexes.get(mSections[sectionIndex]);
            }
        }
    }

    @Override
    public int getSectionForPosition(int rowPos) {

        // Each section spans its header plus its rows. With section sizes 2 and 1, positions 0 to
        // 2 belong to section 0 and 3 to 4 to section 1. A position past every section returns the
        // section count.
        int acc = 0;
        int currentSection = 0;

        for (ArrayList<Contact> section : mFilteredContacts) {
            if (rowPos >= acc && rowPos <= acc + section.size()) {
                break;
            }
            else {
                acc += section.size() + 1;   // Include section header in accumulator
                currentSection++;
            }
        }

        return currentSection;
    }

    @Override
    public Object getItem(int section, int row) {

        return mFilteredContacts.get(section).get(row);
    }

    @Override
    public int getSectionCount() {

        return mSections.length;
    }

    @Override
    public int getCountForSection(int section) {

        return mFilteredContacts.get(section).size();
    }

    @Override
    public View getItemView(int section, int row, View convertView, ViewGroup parent) {
        Contact contact = (Contact) getItem(section, row);
        TextView tvName;
        TextView tvAdress;

        // Row views are recycled, so the text, the visibility of the second line and the checked
        // state are all set again on every call. The checked position is the section header's
        // position plus 1 plus the row.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext)
                                        .inflate(LAYOUT_ROW_ITEM_RES_ID, parent, false);
        }

        tvName = (TextView) convertView.findViewById(TEXTVIEW_1_RES_ID);
        tvAdress = (TextView) convertView.findViewById(TEXTVIEW_2_RES_ID);

        tvName.setText(contact.getDisplayname());

        // The second line shows the email, or the phone if there is no email, only when the
        // display name comes from another source than the email or phone. Otherwise it is hidden.
        if (contact.getDisplaynameSource() == Contact.DISPLAYNAME_SOURCE_OTHER) {
            if (contact.getEmail() != null) {
                tvAdress.setText(contact.getEmail());
            }
            else {
                tvAdress.setText(contact.getPhone());
            }
            tvAdress.setVisibility(View.VISIBLE);
        }
        else {
            tvAdress.setVisibility(View.GONE);
        }

        ((ListView) parent).setItemChecked(getPositionForSection(section) + 1 + row, mSelectedContacts.contains
                (contact));

        return convertView;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {

        // An out-of-range section returns convertView unchanged, which may be null.
        if (section < 0 || section > mSections.length - 1) {
            return convertView;
        }

        String currentSection = mSections[section];
        TextView tvSection;

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext)
                                        .inflate(LAYOUT_SECTION_ITEM_RES_ID, parent, false);
        }

        tvSection = (TextView) convertView.findViewById(TEXTVIEW_1_RES_ID);
        tvSection.setText(currentSection);

        return convertView;
    }

    @Override
    public long getItemId(int section, int row) {

        return 0;
    }
}
