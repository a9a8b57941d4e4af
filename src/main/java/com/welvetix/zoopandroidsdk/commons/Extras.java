/*
 * Provides the SDK's shared helpers for money formatting, padding and centering text for a
 * fixed-width terminal display, splitting configured terminal messages, running SQL scripts,
 * reading device location, and building or matching pinpad terminal descriptors. Most members are
 * static, but the two locale formatters live in a lazily created singleton, so the money methods
 * reach them through getInstance(). Message texts, URLs and manufacturer patterns are looked up by
 * key in APIParameters, and URLs then pass through URLRewriter before use. Terminal messages
 * follow one layout, "terminal#application|explanation", which several methods cut apart with
 * indexOf.
 */
package com.welvetix.zoopandroidsdk.commons;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateFormat;
import android.util.Log;

import com.welvetix.zoopandroidsdk.ZoopAPI;
import com.welvetix.zoopandroidsdk.terminal.ApplicationDisplayListener;
import com.welvetix.zoopandroidsdk.terminal.TerminalMessageType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Extras {
    /**
     * Created on the first getInstance() call and kept for the process lifetime, so both
     * formatters keep the default locale in effect at that moment.
     */
    private static Extras instance = null;
    private DecimalFormat currencyDecimalFormatter;
    private DecimalFormat numberDecimalFormatter;
    private String sCurrencySymbol;
    private static String sZoopPaymentsReplacementURL = null;
    public String sReplacingURL = null;

    @SuppressLint("NewApi")
    private Extras() {
        // Currency formatter includes the locale's currency symbol, always shows two decimals, and
        // parses to BigDecimal so parsed amounts keep exact cents.
        currencyDecimalFormatter = (DecimalFormat) DecimalFormat.getCurrencyInstance(Locale.getDefault());
        currencyDecimalFormatter.setGroupingUsed(true);
        currencyDecimalFormatter.setDecimalSeparatorAlwaysShown(true);
        currencyDecimalFormatter.setParseBigDecimal(true);
        currencyDecimalFormatter.setMinimumFractionDigits(2);
        currencyDecimalFormatter.setMaximumFractionDigits(2);
        try {
            // HALF_DOWN rounds an exact half down: 1.005 formats as 1.00, while 1.006 formats as
            // 1.01.
            currencyDecimalFormatter.setRoundingMode(RoundingMode.HALF_DOWN);
        } catch (Exception e) {
            ZLog.exception(677314, e);
        }
        sCurrencySymbol = currencyDecimalFormatter.getDecimalFormatSymbols().getCurrencySymbol();

        // Same two-decimal, grouped setup as the currency formatter, but without a currency
        // symbol.
        numberDecimalFormatter = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());
        numberDecimalFormatter.setGroupingUsed(true);
        numberDecimalFormatter.setDecimalSeparatorAlwaysShown(true);
        numberDecimalFormatter.setParseBigDecimal(true);
        numberDecimalFormatter.setMinimumFractionDigits(2);
        numberDecimalFormatter.setMaximumFractionDigits(2);
        try {
            numberDecimalFormatter.setRoundingMode(RoundingMode.HALF_DOWN);
        }catch(Exception e) {
            ZLog.exception(677315, e);
        }

    }

    /**
     * Takes milliseconds since the epoch and formats them in the default time zone, with a colon
     * before the milliseconds.
     */
    public static String getISOExtendedFormattedDateForUTCTime(long lUTCTime) {
        Date date = new Date(lUTCTime);
        return getISOExtendedFormattedDateForDate(date);
    }

    public static String getISOExtendedFormattedDateForDate(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        return formatter.format(date);
    }

    /**
     * Uses the default time zone; MONTH is zero-based in Calendar, hence the +1, and no field is
     * zero-padded, giving e.g. "5/3/" plus the year.
     */
    public static String getFormattedDateForUTCTimestamp(long timestamp) {
        Calendar utcDate = Calendar.getInstance(TimeZone.getDefault());
        utcDate.setTimeInMillis(timestamp);
        return utcDate.get(Calendar.DAY_OF_MONTH) + "/" + (utcDate.get(Calendar.MONTH) + 1) + "/" + utcDate.get(Calendar.YEAR);
    }

    public static String getFormattedDate(Date date, String sDateFormat) {
        // The pattern follows android.text.format.DateFormat conventions, not SimpleDateFormat.
        return DateFormat.format(sDateFormat, date).toString();
    }

    /**
     * Each static money helper calls this to reach the shared formatters.
     */
    public static Extras getInstance() {
        if (instance == null) {
            instance = new Extras();
        }
        return instance;
    }

    /**
     * Every line, including the last, gets a trailing '\n'; a read failure returns null instead of
     * partial text.
     */
    public static String readRawTextFile(Context ctx, int resId) {
        InputStream inputStream = ctx.getResources().openRawResource(resId);
        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();

        try {
            while ((line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            return null;
        }
        return text.toString();
    }

    /**
     * Pads on the left with zeros: rPadZero(255, 16, 4) gives "ff", then "0000" with its last two
     * chars replaced, giving "00ff"; if the digits are longer than length, the start index goes
     * negative and replace throws.
     */
    public static String rPadZero(int number, int radix, int length) {
        String string = Integer.toString(number, radix);
        return new StringBuilder().append(String.format("%0" + length + "d", 0)).replace(length - string.length(), length, string).toString();
    }

    /**
     * Appends c until the length reaches totalStringLength; a string already that long or longer
     * is returned unchanged.
     */
    public static String rPadCharToTotalLength(String s, char c, int totalStringLength) {
        int sLength = s.length();
        for (int i = sLength; i < totalStringLength; i++) {
            s = s + c;
        }
        return s;
    }

    /**
     * Builds the padding separately and puts it before s; nothing is added when s already reaches
     * the total length.
     */
    public static String lPadCharToTotalLength(String s, char c, int totalStringLength) {
        int sLength = s.length();
        String sTemp = "";
        for (int i = sLength; i < totalStringLength; i++) {
            sTemp = sTemp + c;
        }
        return sTemp + s;
    }

    /**
     * Adds exactly numberOfCharsToAdd copies of c whatever the current length; zero or a negative
     * count adds nothing.
     */
    public static String rPadNChars(String s, char c, int numberOfCharsToAdd) {
        for (int i = 0; i < numberOfCharsToAdd; i++) {
            s = s + c;
        }
        return s;
    }

    public static String lPadNChars(String s, char c, int numberOfCharsToAdd) {
        String sTemp = "";
        for (int i = 0; i < numberOfCharsToAdd; i++) {
            sTemp = sTemp + c;
        }
        return sTemp + s;
    }

    /**
     * Joins the strings in vector order with no separator; an empty vector yields an empty buffer.
     */
    public static StringBuffer createLongStringFromVectorOfStrings(Vector<String> v) {
        Iterator<String> vInterator = v.iterator();

        StringBuffer sb = new StringBuffer();
        while (vInterator.hasNext()) {
            sb.append(vInterator.next());
        }

        return sb;
    }

    /**
     * One line per entry: ["ab","c"] gives "SIZE: 2 - ab\nSIZE: 1 - c\nTOTAL SIZE=3".
     */
    public static StringBuffer createLongStringFromVectorOfStringsToDebug(Vector<String> v) {
        Iterator<String> vInterator = v.iterator();
        int sumOfStrings = 0;

        StringBuffer sb = new StringBuffer();
        while (vInterator.hasNext()) {
            String s = vInterator.next();
            sumOfStrings += s.length();
            sb.append("SIZE: ").append(Integer.toString(s.length())).append(" - ").append(s).append("\n");
        }
        sb.append("TOTAL SIZE="+sumOfStrings);
        return sb;
    }

    /**
     * Shifts a digit into the cents, as on a keypad: the parsed 1.23 becomes 1230 after
     * movePointRight(3), 1235 after adding 5, and 12.35 after movePointLeft(2). The input must be
     * in the default locale's currency format.
     */
    public static BigDecimal addDigitToBigDecimal(String sCurrentValue, int intDigitValue) throws Exception{
        String customValueString = sCurrentValue;
        try {

            BigDecimal newValue = (BigDecimal) getInstance().currencyDecimalFormatter.parse(customValueString);
            newValue = newValue.movePointRight(3);
            newValue = newValue.add(new BigDecimal(Integer.toString(intDigitValue)));
            return newValue.movePointLeft(2);
        } catch (Exception exception) {
            ZLog.exception(677510, exception);
            // The parse or arithmetic failure is logged and then rethrown to the caller.
            throw exception;
        }
    }



    /**
     * Two decimals with locale grouping, e.g. 1234.5 becomes "1,234.50" in an English locale.
     */
    public String formatBigDecimalAsLocalString(BigDecimal value) {
        return numberDecimalFormatter.format(value);
    }

    public static String formatBigDecimalAsMoneyString(BigDecimal value) {
        return getInstance().currencyDecimalFormatter.format(value);
    }

    public BigDecimal getBigDecimalFromMoneyString(String sMoneyValue) {
        BigDecimal decimal;
        try {
            // Only "R$" and "$" are stripped; BigDecimal then needs a plain number with a '.'
            // decimal point, so "R$12.50" gives 12.50, while spaces, grouping or a comma decimal
            // make it fail and return null.
            String s = sMoneyValue.replace("R$","").replace("$","");
            decimal = new BigDecimal(s);
        }catch(Exception e) {
            ZLog.exception(677231, e);
            decimal = null;
        }
        return decimal;
    }

    public static String leftPadZerosInteger(int number, int numberLength) {
        // leftPadZerosInteger(7, 3) gives "007"; numbers longer than numberLength are not
        // truncated.
        return String.format("%0" + numberLength + "d", number);
    }

    public static String getReceiptCardholderName(JSONObject joTransactionResponse) {
        String string;
        if (joTransactionResponse != null) {
            try {
                string = joTransactionResponse.getJSONObject("payment_method").getString("holder_name");
                // A literal "null" holder name is treated like a missing one and replaced with the
                // configured fallback name.
                if (string.compareTo("null") == 0) {
                    string =  APIParameters.getInstance().getStringParameter("unidentified_cardholder_name");
                }
                return string;
            } catch (Exception e) {
                ZLog.exception(300026, e);
            }
        }
        // Reached when the response is null or holder_name cannot be read; both get the same
        // fallback parameter.
        return APIParameters.getInstance().getStringParameter("unidentified_cardholder_name");
    }

    /**
     * Splits the script at ';' and runs each piece. A block whose "BEGIN" comes before the next
     * ';' runs up to the first ';' after the next "END", so a trigger body stays one statement.
     * Text after the last ';' is not executed when it contains neither "BEGIN" nor ';'.
     */
    public static void executeSQLScriptFromString(SQLiteDatabase db, String sqlScript) {
        int beginTagPosition;
        int commandSeparatorPosition;
        int endCommandPosition;
        int currentOffset = 0;
        String sql;

        do {
            beginTagPosition    = sqlScript.indexOf("BEGIN", currentOffset);
            commandSeparatorPosition     = sqlScript.indexOf( ";", currentOffset);
            endCommandPosition = -1;

            if (-1 != beginTagPosition || -1 != commandSeparatorPosition) {
                if (beginTagPosition < commandSeparatorPosition && -1 != beginTagPosition) {
                    endCommandPosition = sqlScript.indexOf(";", sqlScript.indexOf("END", currentOffset));
                } else {
                    endCommandPosition = sqlScript.indexOf(";", currentOffset);
                }

                sql = sqlScript.substring(currentOffset, endCommandPosition);
                try {
                    // A failing statement is only logged, and the remaining statements still run,
                    // except while the database is created (version 0), where it is thrown on.
                    db.execSQL(sql);
                } catch (Exception e) {
                    if (db.getVersion() == 0) {
                        throw e;
                    }
                    Log.w("executeSQLScriptFromStr", "EXCEPTION SQL", e);
                }
                // Skips past the ';' so the next search starts after the statement just run.
                currentOffset = endCommandPosition + 1;
            }
        } while(-1 != beginTagPosition || -1 != commandSeparatorPosition);
    }

    /**
     * Returns null when no application context is set; SecurityException from the location service
     * propagates to the caller.
     */
    public static Location getLastBestLocation() throws SecurityException, Exception {
        Context applicationContext = ZoopAPI.getApplicationContext();
        Location locationGPS = null, locationNet = null;
        if (applicationContext != null) {
            LocationManager mLocationManager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
            locationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            locationNet = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            // A missing fix counts as time 0, so it loses to any fix that exists.
            long GPSLocationTime = 0;
            if (null != locationGPS) {
                GPSLocationTime = locationGPS.getTime();
            }

            long NetLocationTime = 0;

            if (null != locationNet) {
                NetLocationTime = locationNet.getTime();
            }

            // Prefer the GPS fix only when it is newer than the network fix
            if (0 >= GPSLocationTime - NetLocationTime) {
                // Ties, including both fixes missing, return the network result, which may itself
                // be null.
                return locationNet;
            } else {
                return locationGPS;
            }
        }
        return null;
    }

    /**
     * Produces "lat/lon/accuracy/altitude/time/", leaving a field empty when the fix lacks it and
     * always ending with '/'; "(LocNA)" marks no location.
     */
    public static String getLastBestLocationStringFormatted() throws SecurityException, Exception {

        String s;
        Location currentLocation = getLastBestLocation();
        if (currentLocation != null) {
            StringBuffer sb = new StringBuffer();
            sb.append(currentLocation.getLatitude());
            sb.append('/');
            sb.append(currentLocation.getLongitude());
            sb.append('/');
            if (currentLocation.hasAccuracy()) {
                sb.append(currentLocation.getAccuracy());
            }
            sb.append('/');
            if (currentLocation.hasAltitude()) {
                sb.append(currentLocation.getAltitude());
            }
            sb.append('/');
            sb.append(currentLocation.getTime());
            sb.append('/');
            s = sb.toString();
        } else {
            s = "(LocNA)";
        }
        return s;
    }

    public static Date getDateFromFullZoopAPITimestampString(String sTimestamp) throws ParseException {
        // Expects a 'T' between date and time and a time zone after the seconds; a ParseException
        // goes to the caller.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sszzzzz");
        Date dateAtServer = new Date();

        return dateFormat.parse(sTimestamp);
    }

    public static String getDateString(Date date) {
        // Uses the default locale's long date style.
        java.text.DateFormat dateFormat = SimpleDateFormat.getDateInstance(java.text.DateFormat.LONG);
        return dateFormat.format(date);
    }

    /**
     * Integer division drives both values: step 2 of 4 gives 50% and 8 '=' chars; "50%" is copied
     * from index 7, giving seven '=' then "50%" then six spaces. With 3 steps, the last step shows
     * 99%; with more than 16 steps no '=' is drawn, and zero steps throws ArithmeticException.
     */
    public static String generate16CharProgressLineWithPercentage(int currentStep, int totalSteps) {
        final int lineSizeInChars = 16;
        char[] progressBarChars=new char[lineSizeInChars];
        int currentPercentage = (100/totalSteps)*currentStep;
        int currentProgressBarChars =(lineSizeInChars/totalSteps)*currentStep;
        String sCurrentPercentage = Integer.toString(currentPercentage)+"%";

        for (int i=0; i<currentProgressBarChars;i++) {
            progressBarChars[i] = '=';
        }

        int centerPositionStart = 8-(sCurrentPercentage.length()/2);
        System.arraycopy(sCurrentPercentage.toCharArray(), 0, progressBarChars, centerPositionStart, sCurrentPercentage.length());

        // Unfilled slots of the char array are '\0' and become spaces here.
        return new String(progressBarChars).replace('\0', ' ');

    }

    public static String getURL(String sURLId) {
        // The configured URL goes through URLRewriter, which may rewrite its host.
        String sURL = APIParameters.getInstance().getStringParameter(sURLId);
        // The configured URL goes through URLRewriter, which may rewrite its host.
        return URLRewriter.rewrite(sURL);
    }

    /**
     * Same as the key-based overload, but the parameter is found by an int resource id.
     */
    public static String getURL(int iURLResource) {
        String sURL = APIParameters.getInstance().getStringParameter(iURLResource);
        return URLRewriter.rewrite(sURL);
    }

    public static String getTransactionAcquirer16CharCheckoutMessageForResponseCode(String responseCode) {
        // The stored text for a response code has the form "customer#checkout|explanation"; this
        // returns the part between '#' and '|', or everything after '#' when no '|' exists.
        String sComposedMessage = APIParameters.getInstance().getStringParameter("878224"+responseCode);
        int endOfMessage = sComposedMessage.indexOf('|');
        return (-1 != endOfMessage ? sComposedMessage.substring(sComposedMessage.indexOf("#")+1, endOfMessage) : sComposedMessage.substring(sComposedMessage.indexOf("#")+1));
    }

    public static String getTransactionAcquirer16CharCustomerMessageForResponseCode(String responseCode) {
        String sComposedMessage = APIParameters.getInstance().getStringParameter("878224"+responseCode);
        // Text before '#'; with no '#', substring(0, -1) throws.
        return sComposedMessage.substring(0, sComposedMessage.indexOf("#"));
    }

    public static String getTransactionAcquirerCheckoutExplanationMessage(String responseCode) {
        String sComposedMessage = APIParameters.getInstance().getStringParameter("878224"+responseCode);
        // With no '|', indexOf gives -1, so the whole composed text is returned.
        return sComposedMessage.substring(sComposedMessage.indexOf('|')+1);
    }

    public static JSONObject getZoopTerminalJSONObjectForBluetoothPinpad(String psBluetoothName, String psBluetoothAddress, String psDateTimeSelected) throws Exception {
        JSONObject joZoopTerminal = new JSONObject();

        joZoopTerminal.put("name",                  psBluetoothName);
        joZoopTerminal.put("uri",                   "btspp://" + psBluetoothAddress);
        joZoopTerminal.put("communication",         "Bluetooth");
        joZoopTerminal.put("persistent",            true);
        joZoopTerminal.put("dateTimeDetected",        psDateTimeSelected);
        joZoopTerminal.put("manufacturer",          "PAX");

        return joZoopTerminal;
    }

    public static JSONObject getZoopTerminalJSONObjectForUSBPinpad(String sUSBVendorName, String sUSBProductName, int piVendorId, int piProductId, String psDateTimeSelected) throws Exception {
        JSONObject joZoopTerminal = new JSONObject();

        joZoopTerminal.put("name",                  sUSBVendorName + " " + sUSBProductName);
        joZoopTerminal.put("uri",                   "zusb://" + piVendorId + ":" + piProductId);
        joZoopTerminal.put("communication",         "USB");
        joZoopTerminal.put("persistent",            false);
        joZoopTerminal.put("dateTimeDetected",      psDateTimeSelected);
        joZoopTerminal.put("manufacturer",          sUSBVendorName);


        return joZoopTerminal;
    }

    /**
     * Find and return UsbDevice
     */
    public static UsbDevice getZoopUSBTerminals(Context context, UsbManager usbManager, JSONObject joZoopUSBPinpad) {
        UsbDevice usbDeviceSelected = null;

        try {
            String sURI = joZoopUSBPinpad.getString ("uri");

            int iCollonSeparator              = sURI.indexOf(":", 8);
            int iSelectedVendorId             = Integer.parseInt(sURI.substring(7, iCollonSeparator));
            int iEndOfProductId               = sURI.indexOf('/',iCollonSeparator+1);

            if (-1 == iEndOfProductId) {
                iEndOfProductId = sURI.length();
            }

            String sProductId                 = sURI.substring(iCollonSeparator+1,iEndOfProductId);
            int iSelectedProductId            = Integer.parseInt(sProductId);

            HashMap<String, UsbDevice> deviceList = usbManager
                    .getDeviceList();

            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

            // The first attached device matching both ids wins; with no match, or after a logged
            // parse error, null is returned.
            while(deviceIterator.hasNext()){
                UsbDevice usbDevice = deviceIterator.next();

                if (iSelectedVendorId == usbDevice.getVendorId() && iSelectedProductId == usbDevice.getProductId()) {
                    usbDeviceSelected = usbDevice;
                    break;
                }
            }
        } catch (Exception e) {
            ZLog.exception(677598, e);
        }


        return usbDeviceSelected;
    }

    /**
     * The device name and address returned by Android are passed through unchanged.
     */
    public static JSONObject getZoopTerminalJSONObjectFromBluetoothDevice(BluetoothDevice pbtDevice, String psDateTimeDiscovered) throws Exception {
        return getZoopTerminalJSONObjectForBluetoothPinpad(pbtDevice.getName(), pbtDevice.getAddress(), psDateTimeDiscovered);
    }

    public static String getMACAddressFromURI (String psZoopTerminalURI) {
        int iIndexOfSeparator = psZoopTerminalURI.indexOf("//");
        String sMACAddressFromURI;

        if (-1 == iIndexOfSeparator) {
            sMACAddressFromURI = psZoopTerminalURI;
        } else {
            sMACAddressFromURI = psZoopTerminalURI.substring(iIndexOfSeparator+2);
        }
        return sMACAddressFromURI;
    }

    public static String  getZoopTerminalManufacturerByTerminalName (String psZoopTerminalName) {
        APIParameters ap = APIParameters.getInstance();
        // Each matched parameter name carries a manufacturer after its first ':', and its value is
        // a regex tested against the terminal name.
        String[] saTerminalManufacturersListWithRegex = ap.getParameterNamesByString("ZTM:", true);
        String sRegexPattern;

        for (int i=0;i< saTerminalManufacturersListWithRegex.length;i++) {
            sRegexPattern = ap.getStringParameter(saTerminalManufacturersListWithRegex[i]);

            // String.matches requires the whole name to match; the first matching pattern in array
            // order decides, and null means none matched.
            if (psZoopTerminalName.matches(sRegexPattern)) {
                return saTerminalManufacturersListWithRegex[i].substring(saTerminalManufacturersListWithRegex[i].indexOf(':') + 1);
            }
        }
        return null;
    }

    public static boolean isConnectedViaWifi(Context applicationContext) {
        ConnectivityManager connManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports only the Wi-Fi network's connected state, not other network types.
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }


    public static String getTerminalMessageFromTerminalAndApplicationZoopMessage(String sTerminalAndApplicationMessage) {
        String s;
        try {
            // With no '#', substring(0, -1) throws; it is logged and null is returned.
            s = sTerminalAndApplicationMessage.substring(0, sTerminalAndApplicationMessage.indexOf('#'));
        } catch (Exception e) {
            ZLog.exception(677577, e);
            s = null;
        }
        return s;
    }

    public static String getApplicationMessageFromTerminalAndApplicationZoopMessage(String sTerminalAndApplicationMessage) {
        String s;
        try {
            int indexOfCommentSeparator = sTerminalAndApplicationMessage.indexOf('|');

            // Takes the text between '#' and '|', or all of the text after '#' when there is no
            // '|'.
            s = indexOfCommentSeparator > -1 ? sTerminalAndApplicationMessage.substring(sTerminalAndApplicationMessage.indexOf('#')+1,indexOfCommentSeparator) : sTerminalAndApplicationMessage.substring(sTerminalAndApplicationMessage.indexOf('#')+1);
        } catch (Exception e) {
            ZLog.exception(677578, e);
            s = null;
        }
        return s;
    }

    public static String getApplicationCommentFromTerminalAndApplicationZoopMessage(String sTerminalAndApplicationMessage) {
        String s;
        try {
            int indexOfCommentSeparator = sTerminalAndApplicationMessage.indexOf('|');
            if (indexOfCommentSeparator > -1) {
                // An empty comment after '|' is returned as null, the same as a missing '|'.
                s = sTerminalAndApplicationMessage.substring(indexOfCommentSeparator + 1);
                if(s.length() == 0) {
                    s = null;
                }
            } else {
                s = null;
            }
        } catch (Exception e) {
            ZLog.exception(677578, e);
            s = null;
        }
        return s;
    }

    /**
     * Splits only at the first newline; each half is padded to a full row, and the two rows are
     * joined with no separator so they fill two display lines.
     */
    public static String formatTerminalMultilineCenteredStrings(int iNumberOfColumnsPerLine, String sMessage) {
        int indexOfNewLine = sMessage.indexOf('\n');
        String s;
        if (-1 != indexOfNewLine) {
            String sLine1 = sMessage.substring(0, indexOfNewLine);
            String sLine2 = sMessage.substring(indexOfNewLine + 1);
            s = getCenteredString(iNumberOfColumnsPerLine, sLine1) + getCenteredString(iNumberOfColumnsPerLine, sLine2);
        } else {
            s = getCenteredString(iNumberOfColumnsPerLine, sMessage);
        }
        return s;
    }

    /**
     * An odd amount of padding puts the extra space on the right: 16 columns with "ABC" gives 6
     * spaces left and 7 right. Text longer than the width gives a negative remainder, takes the
     * even branch, and comes back unpadded.
     */
    public static String getCenteredString(int iNumberOfColumnsPerLine, String lineText ) {
        String sCenteredString;
        int iSpacesToPadAndGetCenteredString = iNumberOfColumnsPerLine - lineText.length();
        if (1 == iSpacesToPadAndGetCenteredString%2) {
            int iSpaces = (iSpacesToPadAndGetCenteredString-1)/2;
            sCenteredString = lPadNChars(lineText,' ',iSpaces);
            sCenteredString = rPadNChars(sCenteredString,' ',iSpaces+1);
        } else {
            int iSpaces = iSpacesToPadAndGetCenteredString/2;
            sCenteredString = rPadNChars(lPadNChars(lineText,' ',iSpaces),' ',iSpaces);
        }
        return sCenteredString;
    }

    public static void showFullTerminalMessageInApplication( ApplicationDisplayListener applicationDisplayListener,
                                                             String sFullMessage,
                                                             TerminalMessageType messageType) {
        try {
            // With no '|' the end index is -1, the substring throws, and the exception is logged
            // without calling the listener.
            String sMessageOnApp = sFullMessage.substring(sFullMessage.indexOf('#')+1,sFullMessage.indexOf('|'));
            String sExplanationOnApp = sFullMessage.substring(sFullMessage.indexOf('|')+1);
            applicationDisplayListener.showMessage(sMessageOnApp,messageType,sExplanationOnApp);

        } catch (Exception e) {
            ZLog.exception(677569, e);
        }
    }

    public static boolean inStringList(String sList, char cSeparator, int iLookupNumber) {
        // Wrapping both sides in the separator lets the first and last entries match: 34 in
        // "12,34" becomes a search for ",34," in ",12,34,". Entries with spaces around them never
        // match.
        String sNumber = Integer.toString(iLookupNumber);
        // Matched as a whole entry: 2 is not in "12,34".
        return (cSeparator + sList + cSeparator).indexOf(cSeparator + sNumber + cSeparator) > -1;
    }

    /**
     * Python-like findall() for Java.
     */
    public static Iterable<MatchResult> allMatches(final Pattern p, final CharSequence input) {
        // Each iterator() call builds a new matcher, so the result can be iterated more than once.
        return new Iterable<MatchResult>() {
            public Iterator<MatchResult> iterator() {
                return new Iterator<MatchResult>() {
                    // Use a matcher internally.
                    final Matcher matcher = p.matcher(input);
                    // Keep a match around that supports any interleaving of hasNext/next calls.
                    MatchResult pending;

                    public boolean hasNext() {
                        // Lazily fill pending, and avoid calling find() multiple times if the
                        // clients call hasNext() repeatedly before sampling via next().
                        if (pending == null && matcher.find()) {
                            // toMatchResult takes a snapshot, so the returned result keeps its
                            // groups after the next find().
                            pending = matcher.toMatchResult();
                        }
                        return pending != null;
                    }

                    public MatchResult next() {
                        // Fill pending if necessary (as when clients call next() without
                        // checking hasNext()), throw if not possible.
                        if (!hasNext()) { throw new NoSuchElementException(); }
                        // Consume pending so next call to hasNext() does a find().
                        MatchResult next = pending;
                        pending = null;
                        return next;
                    }

                    /** Required to satisfy the interface, but unsupported. */
                    public void remove() { throw new UnsupportedOperationException(); }
                };
            }
        };
    }

    public static String getAdjustedFixedWidthTextForNewWidth(String sText, int iDesiredWidth) {
        return null;
    }

}
