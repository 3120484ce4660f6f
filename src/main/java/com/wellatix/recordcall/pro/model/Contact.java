/*
 * Public-field contact record that uses the phone number as the name when no name is given,
 * derives a colour code from the number, and sorts by name ignoring case.
 */
package com.wellatix.recordcall.pro.model;

import com.wellatix.recordcall.pro.util.AppUtils;

public class Contact implements Comparable<Contact> {

    public  String peopleName;
    public  String phoneNumber;
    public String photoUri;
    public int colorCode;
    public boolean isSelected = false;

    /**
     * Both constructors run the same name fallback and colour hashing; this one leaves photoUri
     * null.
     */
    public Contact(String phoneNumber, String peopleName) {
        this.phoneNumber = phoneNumber;
        if (peopleName == null) {
            this.peopleName = phoneNumber;
        } else {
            this.peopleName = peopleName;
        }
        this.colorCode  = AppUtils.hashColor(this.phoneNumber, 5);
    }

    public Contact(String phoneNumber, String peopleName, String photoUri) {
        this.phoneNumber = phoneNumber;
        if (peopleName == null) {
            this.peopleName = phoneNumber;
        } else {
            this.peopleName = peopleName;
        }
        this.photoUri = photoUri;
        this.colorCode  = AppUtils.hashColor(this.phoneNumber, 5);
    }

    @Override
    public int compareTo(Contact another) {
        return  this.peopleName.toLowerCase().compareTo(another.peopleName.toLowerCase());
    }
}
