package com.gigya.android.sdk.interruption;

/** Stand-in for the Gigya pending-registration resolver (a type only). */
public interface IPendingRegistrationResolver {
}
