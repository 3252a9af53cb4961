/*
 * Registers itself as its own query listener when built, so each text change is passed to the
 * listener given by setListener, and a submit only drops focus.
 */
package com.telranor.telranor.views;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;

/**
 * The contacts bar's search view: it reports each change of its text to its listener.
 */
public class ContactsSearchView extends SearchView implements SearchView.OnQueryTextListener {

    public interface ContactsSearchListener {
        void onSearchTextChanged(String text);
    }

    private ContactsSearchListener mListener;

    public ContactsSearchView(Context context) {
        this(context, null);
    }

    public ContactsSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // If another query listener is set from outside, it replaces this view and cuts off the
        // forwarding to setListener's listener.
        setOnQueryTextListener(this);
    }

    public void setListener(ContactsSearchListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        clearFocus();
        // Returning true marks the submit as handled by this listener.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Text changes made before a listener is set are dropped, not replayed later.
        if (mListener != null) {
            mListener.onSearchTextChanged(newText);
        }
        return true;
    }
}
