/*
 * Turns the fixed-position text from a terminal's get-card call into a JSON card record, and
 * provides helpers for card tracks, PANs, service codes, PIN rules, Luhn checks and product
 * lookup. Many fields are length-prefixed: getSharedLibraryStringByLength reads a two-digit
 * decimal count, then that many characters. Chip cards take most fields from fixed offsets.
 * Magstripe cards derive them from track 1, fall back from track 2 to track 1 for the PAN, and
 * rebuild a short track 2. Product lookup matches the clear PAN against the binRegex of each "ZP#"
 * parameter in APIParameters.
 */
package com.welvetix.zoopandroidsdk.commons;

import com.welvetix.zoopandroidsdk.terminal.ZoopTerminalException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parameters to read the card's data
 *
 */
public class ZoopCardUtils {

    /**
    * BYTE 2 bit 8 - “1”, Card requires PIN for the offline transaction
    * BYTE 2 bit7 to bit1 - Reserved
    */
    private static final byte BYTE2_CARD_REQUIRES_PIN = (byte) 0b10000000;

    /**
     * Compared with the first two characters of the get-card output to choose the parsing branch.
     */
    private static final String EMV_CHIP = "03";
    private static final String MAGSTRIPE = "00";

    /**
     * Milliseconds slept by sleepPoolingTerminal; public and static, so a change affects every
     * later polling call.
     */
    public static int sleepInterval=500;

    /**
     * Writes fields into joCardData. Most per-field failures are only logged, so the record can
     * come back partly filled. It throws ZoopTerminalException when the type code is neither "03"
     * nor "00".
     */
    public static void getCardInformationFromGetCardOutput(StringBuffer psOutput, JSONObject joCardData) throws Exception, ZoopTerminalException {

        // raw Track2 have to be present in all transactions
        int track2Size = -1;
        try {
            // The count for track 2 sits at offsets 87-88; a non-numeric count leaves -1, which
            // the next check also logs.
            track2Size = Integer.parseInt(psOutput.substring(87, 89));
        } catch (Exception eParsingInteger) {
            ZLog.exception(677246, eParsingInteger);
        }
        // A short track 2 is only logged; parsing goes on.
        if (track2Size <= 13) {
            ZLog.error(677247, track2Size);
        }

        //raw track2
        joCardData.put("raw_track_2", ZoopCardUtils.getSharedLibraryStringByLength(psOutput, 87, 89));

        // card type used
        String cardTypeUsed = psOutput.substring(0, 2);
        joCardData.put("card_type_used", cardTypeUsed);

        //EMV chip
        if (cardTypeUsed.compareTo(EMV_CHIP) == 0) {

            // card holder name
            String cardholderName = psOutput.substring(275, 301).trim();
            // The name field is offsets 275-300, trimmed; when it is blank, the name is taken from
            // track 1, whose count sits at offsets 9-10.
            if (cardholderName.length() > 0) {
                joCardData.put("holder_name", cardholderName);
            } else {
                try {
                    String track1 = ZoopCardUtils.getSharedLibraryStringByLength(psOutput, 9, 11);
                    String sHolderName = ZoopCardUtils.getHolderNameFromTrack1(track1);
                    // An empty name is still stored after the warning.
                    if (sHolderName.length() == 0) {
                        ZLog.warning(677038);
                    }
                    joCardData.put("holder_name", sHolderName);
                } catch (Exception eCardholderName) {
                    ZLog.exception(677339, eCardholderName);
                }
            }
            joCardData.put("selected_application", psOutput.substring(3, 5));
            joCardData.put("selected_emv_application", psOutput.substring(7, 9));
            joCardData.put("acquirer_network_id", psOutput.substring(5, 7));


            joCardData.put("application_label", psOutput.substring(256, 272).trim());

            // PAN sequence number
            String panSequenceNumber = psOutput.substring(254, 256);
            // Two spaces or "00" mean no sequence number, and the key is then left out.
            if (panSequenceNumber.compareTo("  ") != 0 &&
                panSequenceNumber.compareTo("00") != 0) {
                        joCardData.put("pan_sequence_number", panSequenceNumber);
            }

            joCardData.put("service_code", psOutput.substring(272, 275));
            joCardData.put("app_expiration_date", psOutput.substring(301, 307));
            joCardData.put("issuer_country_code", psOutput.substring(336, 339));

            // The PAN count is at offsets 233-234; null comes back when the count is not numeric
            // or the data runs past the buffer.
            String sEncryptedPANFromGetCardOutput = ZoopCardUtils.getSharedLibraryStringByLength(psOutput, 233, 235);
            if (sEncryptedPANFromGetCardOutput != null) {
                joCardData.put("encrypted_pan", sEncryptedPANFromGetCardOutput);
            } else {
                ZLog.warning(677524);
            }

        } else if ((cardTypeUsed.compareTo(MAGSTRIPE) == 0)) { // magstripe

                ZLog.t(677256);
                try {
                    // Magstripe output carries no network id at offsets 5-6, so the configured
                    // default is used.
                    joCardData.put("acquirer_network_id", APIParameters.getInstance().getStringParameter("defaultAcquirerId"));
                    String track1 = ZoopCardUtils.getSharedLibraryStringByLength(psOutput, 9, 11);
                    joCardData.put("holder_name", ZoopCardUtils.getHolderNameFromTrack1(track1));
                    // After the second '^' of track 1 come four expiry digits, then three
                    // service-code digits; for "B4111^DOE/J^2512101..." this gives "2512" and
                    // "101". A failure here skips the rest of this block, including encrypted_pan.
                    int secondSeparator = track1.indexOf('^', track1.indexOf('^')+1);
                    joCardData.put("app_expiration_date", track1.substring(secondSeparator+1, secondSeparator+1+4));
                    joCardData.put("service_code", track1.substring(secondSeparator+1+4, secondSeparator+1+4+3));
                    String sCardNumberFromGetCard = ZoopCardUtils.getSharedLibraryStringByLength(psOutput, 233, 235);
                    if (sCardNumberFromGetCard != null) {
                        joCardData.put("encrypted_pan", sCardNumberFromGetCard);
                    } else {
                        ZLog.warning(677526);
                    }
                } catch (Exception eGettingTrack1) {
                    ZLog.exception(677028, eGettingTrack1);
                }

                String sEncryptedPAN = null;
                // getString throws when the key is absent, leaving sEncryptedPAN null, so a
                // missing or empty PAN sends control to the track fallbacks.
                boolean hasEncryptedPAN = joCardData.has("encrypted_pan");
                try {
                    sEncryptedPAN = joCardData.getString("encrypted_pan");
                } catch (Exception eGettingPAN) {
                    ZLog.t(677309);
                }
                int iEncryptedPANLength = -1;
                if (sEncryptedPAN != null) {
                    iEncryptedPANLength = sEncryptedPAN.length();
                }

                if((hasEncryptedPAN == true) && (sEncryptedPAN != null) && (iEncryptedPANLength > 0)) {
                    ZLog.t(677124);
                } else {
                    ZLog.t(677123);
                    String sEncryptedPan = null;
                    try {
                        // Without an '=' in track 2, or with track 2 null, the extraction throws
                        // and the track 1 path is tried instead.
                        String track2 = ZoopCardUtils.getSharedLibraryStringByLength(psOutput, 87, 89);
                        sEncryptedPan = ZoopCardUtils.getPANFromTrack2(track2);
                        if (sEncryptedPan == null) {
                            throw new Exception("E5690 can't get PAN from track2");
                        }
                    } catch(Exception exceptionCantGetPANFromTrack2) {
                            ZLog.exception(677522, exceptionCantGetPANFromTrack2);
                            try {
                                String track1 = ZoopCardUtils.getSharedLibraryStringByLength(psOutput, 9, 11);
                                sEncryptedPan = ZoopCardUtils.getPANFromTrack1(track1);
                                if (sEncryptedPan == null) {
                                    throw new Exception("E5691 can't get PAN from track1");
                                }
                            } catch(Exception exceptionCantGetPANFromTrack1) {
                                ZLog.exception(677523, exceptionCantGetPANFromTrack1);
                            }
                    	}

                        if (sEncryptedPan != null) {
                            joCardData.put("encrypted_pan", sEncryptedPan);
                        } else {
                            ZLog.warning(677525);
                        }
                } // end of if-else PAN

                try {
                        // A raw track 2 under 8 characters is rebuilt as PAN, '=', then the track
                        // 1 data after its last '^'. If raw_track_2 or encrypted_pan was never
                        // stored, getString throws and the rebuild is skipped.
                        if (joCardData.getString("raw_track_2").length() < 8) {
                            ZLog.warning(677245);
                            // try to fix it, it comes without end of string
                            StringBuffer track2 = new StringBuffer();
                            track2.append(joCardData.getString("encrypted_pan"));
                            track2.append('=');
                            // take up to 20 chars after the last '^' of track1
                            String track1 = ZoopCardUtils.getSharedLibraryStringByLength(psOutput, 9, 11);
                            // With no '^', lastIndexOf gives -1, so the position becomes 0 and the
                            // whole of track 1 is used.
                            int posEndNameSeparator = track1.lastIndexOf('^') + 1;
                            int track2Part2Size = track1.length() - posEndNameSeparator;
                            ZLog.t(677256, track2Part2Size);
                            String trackDataAfterNameSeparator;
                            // At most 20 characters are kept after the separator.
                            if (track2Part2Size < 20) {
                                trackDataAfterNameSeparator = track1.substring(posEndNameSeparator);
                            } else {
                                trackDataAfterNameSeparator = track1.substring(posEndNameSeparator, posEndNameSeparator+20);
                            }

                            // pad the trackDataAfterNameSeparator with '0' until 17 chars
                            if (trackDataAfterNameSeparator.length() < 17) {
                                ZLog.warning(677248, trackDataAfterNameSeparator.length());
                                trackDataAfterNameSeparator = Extras.rPadCharToTotalLength(trackDataAfterNameSeparator, '0', 17);
                            }
                            track2.append(trackDataAfterNameSeparator);
                            joCardData.put("raw_track_2", track2.toString());
                        }
                } catch (Exception eMontandoTrack2) {
                    ZLog.exception(677030, eMontandoTrack2);
                }
            ZLog.t(677125);
        } else {
            // A non-numeric type code makes parseInt throw NumberFormatException here instead of
            // the terminal exception.
            throw new ZoopTerminalException(677021, 8781012, Integer.parseInt(cardTypeUsed), "");
        }

    }

    /**
     * Returns the trimmed text between the first and second '^'. When either separator is missing,
     * or the track is null, substring throws, and "" is returned after logging.
     */
    public static String getHolderNameFromTrack1(String psTrackData) {
        String sHolderName = "";
        try {
            ZLog.warning(677252);
            int firstSeparator = psTrackData.indexOf('^');
            int secondSeparator = psTrackData.indexOf('^', firstSeparator+1);
            sHolderName = psTrackData.substring(firstSeparator+1, secondSeparator);
            sHolderName = sHolderName.trim();
        } catch (Exception eGettingTrack1) {
            ZLog.exception(677253, eGettingTrack1);
        }
        return sHolderName;
    }

    /**
     * The two characters in [startLength, endLength) give a decimal count; that many characters
     * are returned from endLength on, so "12ABCDEFGHIJKL" at offset 0 with range 0-2 yields
     * "ABCDEFGHIJKL". Null comes back on a bad count or a short buffer.
     */
    public static String getSharedLibraryStringByLength(StringBuffer ps, int startLength, int endLength) {
        try {
            int stringSize = Integer.parseInt(ps.substring(startLength, endLength));
            return ps.substring(endLength, endLength+stringSize);
        } catch (Exception eParameter) {
            ZLog.exception(677251, eParameter);
            return null;
        }
    }

    /**
     * Same layout, but the count is doubled, so a count of 08 reads 16 characters.
     */
    public static String getSharedLibraryHexStringByLength(StringBuffer ps, int startLength, int endLength) {
        try {
            int stringSize = Integer.parseInt(ps.substring(startLength, endLength));
            stringSize *= 2;
            return ps.substring(endLength, endLength+stringSize);
        } catch (Exception eParameter) {
            ZLog.exception(677521, eParameter);
            return null;
        }
    }

    /**
     * The first call (counter 0) returns at once, and each later call blocks for sleepInterval ms;
     * an interrupt is logged and swallowed.
     */
    public static void sleepPoolingTerminal(int counterCalls) {
        if (counterCalls != 0) {
            try {
                Thread.sleep(sleepInterval);
            } catch (Exception exception) {
                ZLog.exception(677126, exception);
            }
        }
    }

    /**
     * A 19-digit PAN loses its first three characters, leaving 16. Anything shorter than 16 is
     * filled with 'F' up to 16, so 12 digits get four 'F's. Lengths 16 to 18 pass through
     * unchanged.
     */
    public static String getBCFormattedPANAccordingToDigitsRule(String sPAN) {
            int iPANLength = sPAN.length();
            if (19 == iPANLength) { // drop the first three characters
                sPAN = sPAN.substring(3);
            } else if (iPANLength < 16) {
                ZLog.t(677426, iPANLength);
                sPAN = Extras.rPadCharToTotalLength(sPAN, 'F', 16);
            }
            return sPAN;
    }

    /**
     * Starts at the first digit and ends at the first '=', else the first '^', else the end of the
     * string. Spaces in the result become 'E'. A string with no digit throws.
     */
    private static String getPANFromTrack1Or2Or3(String trackX) throws Exception {
        int separatorPos;

        for (int i=0; i<trackX.length(); i++) {
            char c = trackX.charAt(i);
            if (c >= '0' && c <= '9') {
                separatorPos = trackX.indexOf("=");
                if (-1 == separatorPos) {
                    separatorPos = trackX.indexOf("^");
                }
                if (-1 == separatorPos) {
                    separatorPos = trackX.length();
                }
                if(-1 != separatorPos) {
                    String sPAN = trackX.substring(i, separatorPos);
                    if (-1 != sPAN.indexOf(' ')) {
                        ZLog.t(677425);
                        sPAN= sPAN.replace(' ', 'E');
                    }
                    return sPAN;
                }
            }
        }
        throw new Exception("677427 Invalid PAN parsing exception");
    }

    /**
     * Everything before the first '='; throws StringIndexOutOfBoundsException when there is no
     * '='.
     */
    private static String getPANFromTrack2(String track2) throws Exception {
        ZLog.warning(677249);
        return track2.substring(0, track2.indexOf('='));
    }

    /**
     * Drops the leading character and stops at the first '^'; throws when '^' is absent.
     */
    private static String getPANFromTrack1(String track1) throws Exception {
        ZLog.warning(677250);
        return track1.substring(1, track1.indexOf('^'));
    }

    /**
     * Charge types 0 and 2 map to label index 1, type 1 maps to 2, and any other value gives -1.
     */
    public static int getPaymentTypeLabelIndexForChargeType(int chargeType) {

        /* for each element, [0] is chargeType, [1] is paymentTypeIndex
         */
        final int[][] paymentTypeLabelIndex = {
                {0,  1},
                {1,  2},
                {2,  1},
        };

        for (int index=0; index<paymentTypeLabelIndex.length; index++) {
            if (chargeType == paymentTypeLabelIndex[index][0]) {
                return paymentTypeLabelIndex[index][1];
            }
        }
        return (-1);
    }

    /**
     * For "4111111111111111=2512101..." the separator is followed by "2512", so the result is
     * "101". Without an '=', the index -1 makes this read characters 4-6 of the string.
     */
    public static String getServiceCode(String track2Data) {
        int track2SeparatorIndex = track2Data.indexOf('=');
        // skip the four expiry date digits after the '=' separator
        return track2Data.substring(track2SeparatorIndex+1+4, track2SeparatorIndex+1+4+3);
    }

    /**
     * A PIN is needed when the features value has a bit set under the BYTE2 mask, or when the
     * service code's third digit is 0, 3, 5, 6 or 7. Features 0x80 give true for any code;
     * features 0 with code "201" give false. The service code needs at least three characters.
     */
    public static boolean shouldGetPINForOperation(String sServiceCode, int iProductParametersCardFeatures2) {

        // 3rd digit of the service code states the PIN requirement
        char cServiceCodeThirdDigit = sServiceCode.charAt(2);
        ZLog.t(677411, ((iProductParametersCardFeatures2 & BYTE2_CARD_REQUIRES_PIN) > 0));
        ZLog.t(677412, cServiceCodeThirdDigit);

        return ((iProductParametersCardFeatures2 & BYTE2_CARD_REQUIRES_PIN) > 0
                || ('0' == cServiceCodeThirdDigit)
                || ('3' == cServiceCodeThirdDigit)
                || ('5' == cServiceCodeThirdDigit)
                || ('6' == cServiceCodeThirdDigit)
                || ('7' == cServiceCodeThirdDigit));

    }

    /**
     * Walking from the rightmost digit, every second digit is doubled, and a result over 9 becomes
     * (n%10)+1, the same as subtracting 9. "79927398713" sums to 70, so it is valid. A non-digit
     * character throws NumberFormatException; an empty string sums to 0 and passes.
     */
    public static boolean LuhnCheck(String ccNumber){
        boolean bIsValid = true;
        int sum = 0;
        boolean alternate = false;
        for (int i = ccNumber.length() - 1; i >= 0; i--){
            int n = Integer.parseInt(ccNumber.substring(i, i + 1));
            if (alternate){
                n *= 2;
                if (n > 9){
                    n = (n % 10) + 1;
                }
            }
            sum += n;
            if (!alternate) {
                alternate = true;
            } else {
                alternate = false;
            }
        }
        if ((sum%10) != 0) {
            bIsValid = false;
        }
        return bIsValid;
    }


    /**
     * Unlike the other lookups this is an instance method; it returns the first product allowing
     * keyed entry whose BIN pattern matches.
     */
    public JSONObject getCardProductForCardnumberAndKeyedEntry(String sCardPAN) throws JSONException {
        APIParameters ap = APIParameters.getInstance();
        String[] saMagstripeProducts = ap.getParameterNamesByString("ZP#", true);
        return getMagstripeProduct(saMagstripeProducts, sCardPAN, "allowKeyed");
    }

    /**
     * Returns the first product whose allowMagstripe flag is true and whose BIN pattern matches.
     */
    public static JSONObject getEMPProductForCardNumber(String sCardPAN) throws JSONException {
        APIParameters ap = APIParameters.getInstance();
        String[] saMagstripeProducts = ap.getParameterNamesByString("ZP#", true);
        return getMagstripeProduct(saMagstripeProducts, sCardPAN, "allowMagstripe");
    }

    /**
     * Each parameter value is parsed as JSON that must hold sTagToCheckIfAllowed and binRegex, or
     * JSONException is thrown. The short name is the text after the first '_' of the parameter
     * name, or the whole name when there is no '_'.
     */
    private static JSONObject getMagstripeProduct(String[] saMagstripeProducts,
                                                  String sCardPAN,
                                                  String sTagToCheckIfAllowed) throws JSONException {
        APIParameters ap = APIParameters.getInstance();

        class ZoopProduct {
            public String sProductName;
            public JSONObject joProductDetails;
        }
        ZoopProduct[] ZoopProducts = new ZoopProduct[saMagstripeProducts.length];

        for (int i=0; i<saMagstripeProducts.length; i++) {
            ZoopProducts[i] = new ZoopProduct();
            String sProductName = saMagstripeProducts[i];
            ZoopProducts[i].sProductName = sProductName.substring(sProductName.indexOf('_')+1);
            ZoopProducts[i].joProductDetails = new JSONObject(ap.getStringParameter(saMagstripeProducts[i]));
        }

        // keyed or magstripe
        // sCardPAN may be padded with 'F'
        int iEndOfPan = sCardPAN.indexOf('F');

        String sClearPAN;
        if (-1 != iEndOfPan) {
            sClearPAN = sCardPAN.substring(0, iEndOfPan);
        } else {
            sClearPAN = sCardPAN;
        }

        for (int i=0; i<ZoopProducts.length; i++) {
            if(ZoopProducts[i].joProductDetails.getBoolean(sTagToCheckIfAllowed) == true) {
                String sBINRegEx = ZoopProducts[i].joProductDetails.getString("binRegex");
                // String.matches needs the pattern to cover the whole clear PAN. Products are
                // tried in parameter-name order, and the first match wins.
                if (sClearPAN.matches(sBINRegEx)) {
                    boolean bValidPAN = LuhnCheck(sClearPAN);
                    // validPAN and shortName are added to the object parsed in this call before it
                    // is returned.
                    ZoopProducts[i].joProductDetails.put("validPAN", bValidPAN);
                    ZoopProducts[i].joProductDetails.put("shortName", ZoopProducts[i].sProductName);
                    return ZoopProducts[i].joProductDetails;
                }
            }
        }

        return null;
    }

}
