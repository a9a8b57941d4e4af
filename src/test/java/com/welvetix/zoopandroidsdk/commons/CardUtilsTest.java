package com.welvetix.zoopandroidsdk.commons;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CardUtilsTest {

    @Test
    public void theServiceCodeIsTheThreeDigitsAfterTheExpiry() {
        assertEquals("201", ZoopCardUtils.getServiceCode("4012001037141112=26122011234567890"));
    }
}
