/*
 * Holds one phone entry of a contact, filled either by the public constructor or read back from a
 * Parcel in the order writeToParcel writes it. Sorting uses only the name, ignoring case. Equality
 * and hash use only the person id and phone number, so two entries with the same id and number are
 * equal even when their name or type differ.
 */
package com.prireria.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One phone number of a contact. Stored with Gson and passed in intent extras; sorted by name.
 */
public class ContactModel implements Comparable<ContactModel>, Parcelable {

    private String contactName;
    private String phoneNumber;
    private String photo;
    private long personId;
    private String phoneType;

    public ContactModel(String contactName, String phoneNumber, String photo, long personId, String phoneType) {
        this.contactName = contactName;
        this.phoneNumber = phoneNumber;
        this.photo = photo;
        this.personId = personId;
        this.phoneType = phoneType;
    }

    /**
     * Reads three strings, the long, then the type string, exactly as writeToParcel writes them;
     * changing one order without the other shifts every later field.
     */
    protected ContactModel(Parcel in) {
        contactName = in.readString();
        phoneNumber = in.readString();
        photo = in.readString();
        personId = in.readLong();
        phoneType = in.readString();
    }

    public static final Creator<ContactModel> CREATOR = new Creator<ContactModel>() {
        @Override
        public ContactModel createFromParcel(Parcel in) {
            return new ContactModel(in);
        }

        @Override
        public ContactModel[] newArray(int size) {
            return new ContactModel[size];
        }
    };

    public String getContactName() {
        return contactName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public long getPersonId() {
        return personId;
    }

    public String getPhoneType() {
        return phoneType;
    }

    @Override
    public int compareTo(ContactModel other) {
        // Name only, ignoring case, so "anna" and "Anna" compare as 0 even when their numbers
        // differ.
        return contactName.compareToIgnoreCase(other.contactName);
    }

    /**
     * Same person id and phone number, as the contacts list matches a chosen row.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ContactModel))
            return false;
        ContactModel other = (ContactModel) o;
        // A null number matches only another null number, so the null case is safe on both sides.
        return personId == other.personId
                && (phoneNumber == null ? other.phoneNumber == null : phoneNumber.equals(other.phoneNumber));
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its two halves; id 1 gives 1, then the result
        // is 31 * 1 plus the number's hash. It uses the same two fields as equals, so equal
        // entries hash alike.
        int result = (int) (personId ^ (personId >>> 32));
        return 31 * result + (phoneNumber != null ? phoneNumber.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        // 0 declares no file descriptors among the parcelled fields.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(contactName);
        dest.writeString(phoneNumber);
        dest.writeString(photo);
        dest.writeLong(personId);
        dest.writeString(phoneType);
    }
}
