package com.welvetix.zoopandroidsdk.commons;

public class GenderText {
    // Returns the Portuguese singular article ending for the given gender
    public static String getSingularPronom(Gender gender) {
        // Any value other than FEMALE, null included, gets "o".
        return Gender.FEMALE == gender ? "a" : "o";
    }
}
