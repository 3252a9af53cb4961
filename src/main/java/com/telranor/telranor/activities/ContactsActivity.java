/*
 * Hosts a contacts picker and turns the user's choice into this activity's result.
 * ContactsFragment fills the whole content area, gets the single-pick flag from the launching
 * intent, and reports back through onContactsSelected, which sets the result and closes the
 * activity. Permission results go only to the Permission singleton.
 */
package com.telranor.telranor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.telranor.telranor.fragments.ContactsFragment;
import com.telranor.telranor.util.Permission;

import org.json.JSONObject;

public final class ContactsActivity extends AppCompatActivity {
    /**
     * Key of the selected contacts, stored as a JSON string in the result intent.
     */
    public static final String CONTACTS_EXTRA = "com.telranor.telranor.activities.ContactsActivity.CONTACTS_EXTRA";
    public static final String SINGLE_PICK_EXTRA = "com.telranor.telranor.activities.ContactsActivity.SINGLE_PICK_EXTRA";

    private static final String TAG = "ContactsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ContactsFragment fragment = new ContactsFragment();
        Bundle bundle = new Bundle(1);
        // Single pick is false when the caller did not set the extra.
        bundle.putBoolean(SINGLE_PICK_EXTRA, getIntent().getBooleanExtra(SINGLE_PICK_EXTRA, false));
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    public void onContactsSelected(@Nullable JSONObject contacts) {
        Intent resultIntent = new Intent();

        // A null selection means cancel: RESULT_CANCELED with an empty intent. Otherwise the
        // result is RESULT_OK with CONTACTS_EXTRA set, and the activity finishes in both cases.
        if (contacts == null) {
            setResult(RESULT_CANCELED, resultIntent);
        } else {
            resultIntent.putExtra(CONTACTS_EXTRA, contacts.toString());
            setResult(RESULT_OK, resultIntent);
        }

        finish();
    }

    /**
     * Called to handle permission result, see android.os.Build.VERSION_CODES#M
     * @param requestCode see {@link ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult for a explanation}
     * @param permissions see {@link ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult for a explanation}
     * @param grantResults see {@link ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult for a explanation}
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Permission.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
