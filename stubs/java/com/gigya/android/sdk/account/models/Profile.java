package com.gigya.android.sdk.account.models;

/** Stand-in for the Gigya account profile; the stand-in leaves it empty. */
public class Profile {
    private String firstName;
    private String lastName;
    private String email;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }
}
