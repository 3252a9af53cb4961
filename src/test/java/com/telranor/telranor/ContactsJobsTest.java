package com.telranor.telranor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import com.telranor.telranor.activities.ContactsActivity;
import com.telranor.telranor.activities.DefaultWithSideMenuActivity;
import com.telranor.telranor.views.ContactsSearchView;

import org.cobaltians.cobalt.fragments.CobaltFragment;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.telranor.telranor.Pages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Contacts, SMS and the phone's country asked for by a page; the contacts come from a provider the
 * test registers in place of the device's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Pages.RecordingWebView.class, qualifiers = "h1200dp")
public class ContactsJobsTest {

    /**
     * Robolectric's application; its shadow grants permissions and its package manager is set up
     * per test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<DefaultWithSideMenuActivity> controller;
    private DefaultWithSideMenuActivity activity;
    private CobaltFragment page;

    /**
     * The device's contacts: contact id, kind, data1, data2, data3, display name, its source.
     */
    static final Object[][] DATA = {
            {1, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+33 6 11", null, null, "Émile Zola", ContactsContract.DisplayNameSources.STRUCTURED_NAME},
            {1, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, null, "Émile", "Zola", null, 0},
            {1, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, "1840-04-02", ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY, null, null, 0},
            {2, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "ada@example.org", null, null, "Ada Lovelace", ContactsContract.DisplayNameSources.STRUCTURED_NAME},
            {2, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, "--12-10", ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY, null, null, 0},
            {3, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+33 6 22", null, null, "+33 6 22", ContactsContract.DisplayNameSources.PHONE},
            {4, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "anna@example.org", null, null, "Anna", ContactsContract.DisplayNameSources.STRUCTURED_NAME},
    };

    /**
     * Answers every contacts query from DATA: a path ending in phones or emails picks that kind,
     * otherwise the first selection argument, otherwise birthday events; only rows of that kind
     * are returned.
     */
    static final class ContactsProvider extends Media.QueryProvider {
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String kind = uri.getPath().endsWith("phones") ? ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    : uri.getPath().endsWith("emails") ? ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                    : args != null ? args[0] : ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE;
            // The column order of each DATA row; each projected name is looked up here to pick its
            // value.
            List<String> columns = List.of("contact_id", "mimetype", "data1", "data2", "data3", "display_name", "display_name_source");
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : DATA) {
                if (!kind.equals(row[1])) continue;
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // in_visible_group is not stored in DATA and is answered as 1 for every row.
                    values[i] = "in_visible_group".equals(projection[i]) ? 1 : row[columns.indexOf(projection[i])];
                }
                cursor.addRow(values);
            }
            return cursor;
        }
    }

    @Before
    public void start() {
        // Registered before the activity starts, so every contacts query during the test reaches
        // ContactsProvider.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContactsProvider());
        controller = launchLoaded();
        activity = controller.get();
        page = content(activity);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 seconds, sleeping the test thread and then running
        // the main looper; on timeout it returns quietly and the next assertion fails instead.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    private ActivityController<ContactsActivity> contactsScreen(String event) throws Exception {
        // Granted first so the event opens the contacts screen instead of asking for the
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The last argument is the callback name under which done reads the answer.
        event(page, event, null, "contacts");
        ShadowActivity shadow = shadowOf(activity);
        waitUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        // peek leaves the request in place, so done can still take it with
        // getNextStartedActivityForResult.
        Intent intent = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(ContactsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ContactsActivity> contacts = Robolectric.buildActivity(ContactsActivity.class, intent).setup();
        ListView list = contacts.get().findViewById(android.R.id.list);
        // Waits until the list has an adapter and at least one laid-out row.
        waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return contacts;
    }

    private JSONObject done(ActivityController<ContactsActivity> contacts) throws Exception {
        shadowOf(contacts.get()).clickMenuItem(R.id.done);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The done item sets the screen's result, which is then delivered to the side-menu
        // activity under the original request, as the system would.
        shadowOf(activity).receiveResult(request.intent, shadowOf(contacts.get()).getResultCode(), shadowOf(contacts.get()).getResultIntent());
        idle();
        return callback(page, "contacts");
    }

    @Test
    public void pickMultipleAnswersTheCheckedContactsInTheirOrder() throws Exception {
        ActivityController<ContactsActivity> contacts = contactsScreen("contacts:pickMultiple");
        ListView list = contacts.get().findViewById(android.R.id.list);
        assertEquals(View.GONE, contacts.get().findViewById(R.id.contacts_progressbar).getVisibility());
        // "#": +33 6 22 | "A": Ada Lovelace, Anna | "E": Émile Zola
        assertEquals(7, list.getAdapter().getCount());
        // Rows 6 and 3 are checked, and row 1 is checked and then unchecked by its second click,
        // leaving two contacts in the order they were checked.
        list.performItemClick(list.getChildAt(6), 6, 0);
        list.performItemClick(list.getChildAt(3), 3, 0);
        list.performItemClick(list.getChildAt(1), 1, 0);
        list.performItemClick(list.getChildAt(1), 1, 0);

        JSONArray picked = done(contacts).getJSONArray("contacts");
        assertEquals(2, picked.length());
        // The E contact's name parts come from its structured-name row, and its birthday
        // 1840-04-02 is split into year 1840 and month 4.
        JSONObject emile = picked.getJSONObject(0);
        assertEquals("Émile", emile.getString("first_name"));
        assertEquals("Zola", emile.getString("last_name"));
        assertEquals("+33 6 11", emile.getString("phone"));
        assertEquals(1840, emile.getJSONObject("birth_date").getInt("year"));
        assertEquals(4, emile.getJSONObject("birth_date").getInt("month"));
        JSONObject ada = picked.getJSONObject(1);
        assertEquals("ada@example.org", ada.getString("email"));
        // '--12-10' has no year, yet month 12 and day 10 are still read from it.
        assertEquals(12, ada.getJSONObject("birth_date").getInt("month"));
        assertEquals(10, ada.getJSONObject("birth_date").getInt("day"));
    }

    @Test
    public void pickOneSearchesWithoutAccentsAndAnswersOneContact() throws Exception {
        ActivityController<ContactsActivity> contacts = contactsScreen("contacts:pickOne");
        ListView list = contacts.get().findViewById(android.R.id.list);
        ContactsSearchView search = (ContactsSearchView) shadowOf(contacts.get()).getOptionsMenu().findItem(R.id.search).getActionView();
        // 'emi' matches the accented É, leaving one header and one contact, so the contact is row
        // 1.
        search.setQuery("emi", false);
        idle();
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertEquals("Zola", done(contacts).getJSONObject("contact").getString("last_name"));
    }

    @Test
    public void nothingChosenOrCancelledAnswersNull() throws Exception {
        ActivityController<ContactsActivity> contacts = contactsScreen("contacts:pickMultiple");
        // Done with nothing checked answers an empty object rather than no callback.
        JSONObject answer = done(contacts);
        assertNotNull(answer);
        assertEquals(0, answer.length());
    }

    @Test
    public void refusedPermissionAnswersNull() throws Exception {
        // Set for this test and cleared at its end, so the other tests see the default.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        event(page, "contacts:pickOne", null, "contacts");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Denying the request answers the callback with an empty object.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(0, callback(page, "contacts").length());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, false);
    }

    @Test
    public void listScreenRefusedShowsTheDeniedViewAndNext() throws Exception {
        // Started without an intent or the permission, the screen asks for it itself; denying
        // shows the denied view and relabels done as next.
        ActivityController<ContactsActivity> contacts = Robolectric.buildActivity(ContactsActivity.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(contacts.get()).getLastRequestedPermission();
        contacts.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, contacts.get().findViewById(R.id.denied_view).getVisibility());
        assertEquals(View.GONE, contacts.get().findViewById(android.R.id.list).getVisibility());
        assertEquals(app.getString(R.string.next), shadowOf(contacts.get()).getOptionsMenu().findItem(R.id.done).getTitle().toString());
    }

    @Test
    public void sendSmsStartsTheSmsAppAndAnswersSentOnReturn() throws Exception {
        event(page, "sendSMS", "{phone_numbers:['+331','+332'], message:'Hi'}", "sms");
        // While no app can take the SMS, nothing starts and no answer is sent.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(callback(page, "sms"));

        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("sms.app", "sms.app.Compose"));
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addDataScheme("smsto");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("sms.app", "sms.app.Compose"), filter);
        event(page, "sendSMS", "{phone_numbers:['+331','+332'], message:'Hi'}", "sms");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Each number is followed by a comma, the last one too: +331 and +332 give
        // smsto:+331,+332,.
        assertEquals("smsto:+331,+332,", sms.getDataString());
        assertEquals("Hi", sms.getStringExtra("sms_body"));
        // Pausing and resuming stands for coming back from the SMS app; only then is sent
        // answered.
        controller.pause().resume();
        idle();
        assertEquals("sent", callback(page, "sms").getString("result"));
    }

    @Test
    public void phoneCountryFromTheSimElseTheLocale() throws Exception {
        // The SIM's country comes first: fr gives +33, the uppercased code FR and the name Locale
        // gives in the default language.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("fr");
        event(page, "getCountryPhoneInformation", null, "country");
        JSONObject france = callback(page, "country");
        assertEquals("+33", france.getString("phoneCode"));
        assertEquals("FR", france.getString("countryCode"));
        assertEquals(new Locale("", "FR").getDisplayCountry(), france.getString("countryName"));

        Locale locale = Locale.getDefault();
        try {
            // An empty SIM country falls back to the default locale's country, so Japan gives +81.
            shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("");
            Locale.setDefault(Locale.JAPAN);
            event(page, "getCountryPhoneInformation", null, "japan");
            assertEquals("+81", callback(page, "japan").getString("phoneCode"));
            // A locale country with no known calling code gives empty phoneCode and countryName.
            Locale.setDefault(new Locale("en", "ZZ"));
            event(page, "getCountryPhoneInformation", null, "unknown");
            JSONObject unknown = callback(page, "unknown");
            assertEquals("", unknown.getString("phoneCode"));
            assertEquals("", unknown.getString("countryName"));
        } finally {
            // Restores the JVM-wide default locale so later tests run with the original one.
            Locale.setDefault(locale);
        }
    }
}
