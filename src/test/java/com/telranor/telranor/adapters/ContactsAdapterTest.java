/*
 * Exercises Contact's accent-blind ordering and JSON form, then ContactsAdapter's sectioned list:
 * header rows, section lookups, filtering and selection. contacts() gives each test the same six
 * sorted contacts, one of them named only by its phone number.
 */
package com.telranor.telranor.adapters;

import com.telranor.telranor.util.Contact;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ContactsAdapterTest {

    /**
     * A contact known only by its display name; every other field is null.
     */
    private static Contact named(String name) {
        return new Contact(name, Contact.DISPLAYNAME_SOURCE_OTHER, null, null, null, null, null);
    }

    private static List<Contact> contacts() {
        List<Contact> contacts = new ArrayList<>(Arrays.asList(named("Zoé"), named("Ève"), named("Adam"), named("Éric"),
                new Contact("0611", Contact.DISPLAYNAME_SOURCE_PHONE, null, null, null, null, "0611"), named("Anne")));
        // Contact's own ordering puts the digit-only name first and compares É, È and E alike,
        // giving the order asserted below.
        Collections.sort(contacts);
        return contacts;
    }

    @Test
    public void contactsSortWithoutAccentsAndGiveTheirJson() throws Exception {
        List<String> names = new ArrayList<>();
        for (Contact contact : contacts()) names.add(contact.getDisplayname());
        assertEquals(Arrays.asList("0611", "Adam", "Anne", "Éric", "Ève", "Zoé"), names);

        // GregorianCalendar months start at 0, so 11 is December; the JSON month of 12 shows it is
        // written 1-based.
        Contact ada = new Contact("Ada", 2, "Ada", "Lovelace", new GregorianCalendar(1815, 11, 10).getTime(), "ada@example.org", null);
        JSONObject json = ada.toJSONObject();
        assertEquals("Lovelace", json.getString("last_name"));
        assertEquals(12, json.getJSONObject("birth_date").getInt("month"));
        // A null phone or birth date leaves its key out instead of writing null.
        assertFalse(json.has("phone"));
        assertFalse(named("Bob").toJSONObject().has("birth_date"));
    }

    @Test
    public void sectionsPutNamelessContactsFirstThenOneHeaderPerLetter() {
        ContactsAdapter adapter = new ContactsAdapter(RuntimeEnvironment.getApplication(), contacts());
        // # 0611 | A Adam Anne | E Éric Ève | Z Zoé
        assertArrayEquals(new String[]{"#", "A", "E", "Z"}, adapter.getSections());
        // Rows are 0 "#", 1 0611, 2 "A", 3 Adam, 4 Anne, 5 "E", 6 Éric, 7 Ève, 8 "Z", 9 Zoé: six
        // contacts plus four headers give 10.
        assertEquals(10, adapter.getCount());
        assertEquals(0, adapter.getPositionForSection(0));
        assertEquals(2, adapter.getPositionForSection(1));
        assertEquals(5, adapter.getPositionForSection(2));
        assertEquals(8, adapter.getPositionForSection(3));
        // A section past the end gives the last header and a negative one the first. Position 10,
        // one past the list, maps to 4, the count of sections.
        assertEquals(8, adapter.getPositionForSection(9));
        assertEquals(0, adapter.getPositionForSection(-1));
        assertEquals(1, adapter.getSectionForPosition(4));
        assertEquals(2, adapter.getSectionForPosition(5));
        assertEquals(4, adapter.getSectionForPosition(10));
        // Header rows are disabled and contact rows enabled.
        assertFalse(adapter.isEnabled(5));
        assertTrue(adapter.isEnabled(6));
        assertEquals("Éric", ((Contact) adapter.getItem(6)).getDisplayname());

        // a name with no Latin letter heads a section of its own
        adapter = new ContactsAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(named("Борис")));
        assertArrayEquals(new String[]{"Б"}, adapter.getSections());
    }

    @Test
    public void filterIgnoresAccentsAndKeepsTheSelection() {
        ContactsAdapter adapter = new ContactsAdapter(RuntimeEnvironment.getApplication(), contacts());
        // In the unfiltered rows, positions 4 and 9 are Anne and Zoé.
        adapter.onContactSelected(4, true, false);
        adapter.onContactSelected(9, true, false);
        // "e" matches Anne, Éric, Ève and Zoé with accents ignored, leaving 0 A, 1 Anne, 2 E, 3
        // Éric, 4 Ève, 5 Z, 6 Zoé. Both earlier selections survive the filter.
        adapter.filter("e");
        assertArrayEquals(new String[]{"A", "E", "Z"}, adapter.getSections());
        assertEquals("Anne", ((Contact) adapter.getItem(1)).getDisplayname());
        assertEquals(2, adapter.getSelectedContacts().size());

        // Positions now refer to the filtered rows, so 1 unselects Anne.
        adapter.onContactSelected(1, false, false);
        assertEquals("Zoé", adapter.getSelectedContacts().get(0).getDisplayname());
        // With the last argument true, selecting Éric at 3 replaces the whole selection.
        adapter.onContactSelected(3, true, true);
        assertEquals(1, adapter.getSelectedContacts().size());
        assertEquals("Éric", adapter.getSelectedContacts().get(0).getDisplayname());
    }
}
