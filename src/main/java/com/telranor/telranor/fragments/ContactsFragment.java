/*
 * Lists the device contacts for ContactsActivity and returns the picked ones as JSON. The
 * single-pick flag is read from the arguments on attach and sets the list's choice mode. Creating
 * the options menu wires the search view and starts the contacts request, whose result either
 * shows a denied view or installs a ContactsAdapter. Row clicks and search text are passed to that
 * adapter. The Done item packs the selected contacts into JSON for onContactsSelected, while Done
 * with nothing selected and the home item hand back null. Both menu items are looked up before the
 * request starts, so they exist when its result arrives.
 */
package com.telranor.telranor.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.telranor.telranor.R;
import com.telranor.telranor.activities.ContactsActivity;
import com.telranor.telranor.adapters.ContactsAdapter;
import com.telranor.telranor.util.Contact;
import com.telranor.telranor.util.Contacts;
import com.telranor.telranor.views.CheckableLinearLayout;
import com.telranor.telranor.views.ContactsSearchView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContactsFragment extends ListFragment
				implements Contacts.ContactsListListener,
				ContactsSearchView.ContactsSearchListener
{
	/***********************************************************************************************
	 *
	 * ATTRIBUTES
	 *
	 **********************************************************************************************/

	/***********************************************************************************************
	 * LOG
	 **********************************************************************************************/

	@SuppressWarnings("unused")
    private final static String TAG = "ContactsFragment";

	/***********************************************************************************************
	 * WIDGETS
	 **********************************************************************************************/

	private MenuItem mDoneMenuItem;
	private MenuItem mSearchMenuItem;

	/***********************************************************************************************
	 * BEHAVIOR
	 **********************************************************************************************/

	/**
	 * <p>Whether a single or multiple contacts are to be picked.</p>
	 */
	private boolean mSinglePick;

	/***********************************************************************************************
	 *
	 * LIFE CYCLE
	 *
	 **********************************************************************************************/

	/***********************************************************************************************
	 * FRAGMENT
	 **********************************************************************************************/

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Arguments are read here, so they must be set before the fragment is attached; a missing
		// flag reads as false, meaning multiple pick.
		mSinglePick = getArguments().getBoolean(ContactsActivity.SINGLE_PICK_EXTRA);
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = layoutInflater.inflate(R.layout.contacts_fragment, container, false);

		// Single pick limits the list to one checked row; otherwise the choice mode stays as the
		// layout sets it.
		if(mSinglePick) {
			ListView listView = (ListView) view.findViewById(android.R.id.list);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Opting into the menu is what triggers onCreateOptionsMenu and, through it, the contacts
		// request.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.contacts_menu, menu);

		mDoneMenuItem = menu.findItem(R.id.done);
		mSearchMenuItem = menu.findItem(R.id.search);

		ContactsActivity activity = (ContactsActivity) getActivity();
		if (activity != null) {

			// The search view takes the host activity's searchable configuration and reports typed
			// text to onSearchTextChanged.
			SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
			ContactsSearchView searchView = (ContactsSearchView) mSearchMenuItem.getActionView();
			searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
			searchView.setListener(this);

			// The request starts only after both menu items are found, since onResultContactsList
			// changes them.
			Contacts.getInstance().getContactsList(activity, this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ContactsActivity activity = (ContactsActivity) getActivity();
		if (activity == null)
		{
			return super.onOptionsItemSelected(item);
		}
		else
		{
			switch (item.getItemId()) {
				case R.id.done:
					ContactsAdapter adapter = (ContactsAdapter) getListAdapter();
					// No adapter means the list never loaded, or access was refused, so Done ends
					// the pick with null, just as an empty selection does.
					if(adapter == null)
					{
						activity.onContactsSelected(null);
						return true;
					}
					List<Contact> contacts = adapter.getSelectedContacts();
					if(contacts.size() == 0)
					{
						activity.onContactsSelected(null);
						return true;
					}

					try
					{
						// Single pick sends only the first selected contact under "contact";
						// multiple pick sends all of them under "contacts", so two picks give an
						// array of two objects.
						if(mSinglePick) {
							JSONObject selectedContact = new JSONObject();
							selectedContact.put("contact", contacts.get(0).toJSONObject());
							activity.onContactsSelected(selectedContact);
						}
						else {
							JSONArray contactsArray = new JSONArray();
							for (Contact contact : contacts) {
								contactsArray.put(contact.toJSONObject());
							}

							JSONObject selectedContacts = new JSONObject();
							selectedContacts.put("contacts", contactsArray);
							activity.onContactsSelected(selectedContacts);
						}
					} catch (JSONException exception)
					{
						// On a JSON error onContactsSelected is not called, but the item still
						// counts as handled.
						exception.printStackTrace();
					}
					return true;

				case android.R.id.home:
					// Home acts as cancel, matching the cancel icon set once contacts load.
					activity.onContactsSelected(null);
					return true;

				default:
					return super.onOptionsItemSelected(item);
			}
		}
	}

	/***********************************************************************************************
	 *
	 * CONTACTS RETRIEVING
	 *
	 **********************************************************************************************/

	@Override
	public void onResultContactsList(@Nullable ArrayList<Contact> contacts, int result) {
		ContactsActivity activity = (ContactsActivity) getActivity();
		if (activity != null) {
			// The progress bar is hidden whatever the outcome.
			activity.findViewById(R.id.contacts_progressbar).setVisibility(View.GONE);
			// Any nonzero result swaps the list for the denied view, retitles Done to the next
			// label and hides search. A result of 0 installs the adapter and shows the cancel icon
			// as home.
			if(result != 0)
			{
				mDoneMenuItem.setTitle(R.string.next);
				mSearchMenuItem.setVisible(false);
				activity.findViewById(android.R.id.list).setVisibility(View.GONE);
				activity.findViewById(R.id.denied_view).setVisibility(View.VISIBLE);
			}
			else {
				ActionBar actionBar = activity.getSupportActionBar();
				if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(true);
					actionBar.setHomeAsUpIndicator(R.drawable.ic_cancel);
				}
				setListAdapter(new ContactsAdapter(activity, contacts));
			}
		}
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		// The row view's current checked state is passed with the pick mode to the adapter; the
		// row must be a CheckableLinearLayout.
		super.onListItemClick(listView, view, position, id);
		((ContactsAdapter) getListAdapter()).onContactSelected(position, ((CheckableLinearLayout) view).isChecked(), mSinglePick);
	}

	@Override
	public void onSearchTextChanged(String text) {
		ContactsAdapter adapter = (ContactsAdapter) getListAdapter();
		// Text typed before the contacts arrive is ignored.
		if(adapter != null) {
			adapter.filter(text);
		}
	}
}
