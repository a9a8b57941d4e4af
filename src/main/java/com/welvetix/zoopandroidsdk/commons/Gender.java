package com.welvetix.zoopandroidsdk.commons;

/**
 * Grammatical gender, used to pick the Portuguese article (GenderText).
 */
public enum Gender {
    MALE,
    FEMALE
}
