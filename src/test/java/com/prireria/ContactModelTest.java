/*
 * Checks ContactModel in the three ways the app handles contacts: storing a list in shared
 * preferences and reading it back in name order, finding entries through equals, and carrying a
 * list through a parcelled Intent.
 */
package com.prireria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import com.prireria.entities.ContactModel;
import com.prireria.logic.Utils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class ContactModelTest extends AppTestBase {

    @Test
    public void storedSortedDeduplicatedAndCarriedInIntents() {
        // The arguments are, in order: name, phone number, null, an int and the phone type label.
        ContactModel bob = new ContactModel("bob", "+15550001", null, 7, "Mobile");
        ContactModel alice = new ContactModel("Alice", "+15550002", null, 3, "Home");

        // Stored with Gson and read back sorted by name, ignoring case.
        Utils.storeListToSharedPrefs(app.getSharedData(), new ArrayList<>(Arrays.asList(bob, alice)), "myEmergencyContacts");
        ArrayList<ContactModel> stored = Utils.getEmergencyContacts(app.getSharedData(), "myEmergencyContacts");
        assertEquals(Arrays.asList("Alice", "bob"), Arrays.asList(stored.get(0).getContactName(), stored.get(1).getContactName()));

        // The chosen list's contains() matches the same person and number, whatever the name.
        assertTrue(stored.contains(new ContactModel("Robert", "+15550001", null, 7, "Mobile")));
        // The same name with another number counts as a different contact.
        assertFalse(stored.contains(new ContactModel("bob", "+15550009", null, 7, "Mobile")));

        // Lists travel between the contact screens as parcelable intent extras.
        Intent intent = new Intent().putParcelableArrayListExtra("contacts", stored);
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts at the data just written.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        // The extras need ContactModel's class loader before they can rebuild ContactModel
        // objects.
        received.setExtrasClassLoader(ContactModel.class.getClassLoader());
        // Index 1 is bob, because the stored list was already sorted before it was sent.
        ContactModel back = received.<ContactModel>getParcelableArrayListExtra("contacts").get(1);
        assertEquals(bob, back);
        assertEquals("bob", back.getContactName());
        assertEquals("Mobile", back.getPhoneType());
        parcel.recycle();
    }
}
