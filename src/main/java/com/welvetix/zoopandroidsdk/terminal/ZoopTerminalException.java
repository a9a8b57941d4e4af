/*
 * Carries a payment-terminal error as an exception together with up to three texts: a message for
 * the terminal screen, a message for the app and an explanation. The texts come from API parameter
 * strings laid out as terminal#app|explanation, chosen by the PP error code, then the Zoop API
 * error, then a fixed fallback key. The four-argument String constructor loads none of them. The
 * add methods can replace each text later, and getPaymentFailedJSONObject turns the codes and
 * texts into an error JSON object.
 */
package com.welvetix.zoopandroidsdk.terminal;

import com.welvetix.zoopandroidsdk.commons.APIParameters;
import com.welvetix.zoopandroidsdk.commons.Extras;
import com.welvetix.zoopandroidsdk.commons.ZLog;

import org.json.JSONObject;

/**
 * ZoopTerminal Exception.
 */
public class ZoopTerminalException 
	extends Exception
{
    public static final long serialVersionUID = 1L;

    /**
     * The three texts stay null until parsing succeeds or an add method sets them, and
     * hasFriendlyMessages depends on that null state.
     */
    private String exceptionMessageOnApp = null;
    private String exceptionExplanationOnApp = null;
    private String exceptionMessageOnTerminal = null;
    /**
     * Set to ERROR by the three-int constructor and to the given type by the typed constructor;
     * the other two constructors leave it null.
     */
    private TerminalMessageType exceptionTerminalMessageType = null;
    private boolean handlePPError = false;
    private int uniqueId;
    private int iZoopAPIError;
    private int iPPErrorCode;
    
    /**
     * Constructor.
     */
    public ZoopTerminalException(int pUniqueId, 
                                 int piZoopAPIError)
    {
        handlePPError = true;
        
        uniqueId = pUniqueId;
        iZoopAPIError = piZoopAPIError;
        
        String fullErrorMessage = null;

        // Each part is parsed in its own try, so one failure does not stop the others. For "A#B|C"
        // the terminal gets the formatted "A", the app "B" and the explanation "C". With no "#",
        // the terminal part throws, yet the app part still takes the text before "|", because
        // indexOf returns -1 and -1 + 1 is 0. If the lookup returns null, all three throw, are
        // logged and stay null.
        try
        {
            // The parameter key is the API error code plus a fixed offset, the same key that
            // processConstructor and getPaymentFailedJSONObject use.
            fullErrorMessage = APIParameters.getInstance().getStringParameter(878457 + piZoopAPIError);

            // Extract exception message to show on terminal.
            exceptionMessageOnTerminal = Extras.formatTerminalMultilineCenteredStrings(16, fullErrorMessage.substring(0,  fullErrorMessage.indexOf("#")));
        }
        catch (Exception e)
        {
            ZLog.exception(677569, e);
            ZLog.error(677570, "pUniqueId=" + pUniqueId + ", piZoopAPIError=" + piZoopAPIError);
        }

        try
        {
            exceptionMessageOnApp = fullErrorMessage.substring(fullErrorMessage.indexOf("#") + 1,  fullErrorMessage.indexOf("|"));
        }
        catch (Exception e)
        {
            ZLog.exception(677569, e);
        }
        
        try
        {
            exceptionExplanationOnApp = fullErrorMessage.substring(fullErrorMessage.indexOf("|") + 1);
        }
        catch (Exception e)
        {
            ZLog.exception(677569, e);
        }
    }
    
    /**
     * Constructor.
     */
    public ZoopTerminalException(int pUniqueId,             
                                 int pZoopAPIError,
                                 int piPPErrorCode)
    {
        // The unique id, as text, becomes the exception message, and the type defaults to ERROR.
        super(Integer.toString(pUniqueId));
        uniqueId = pUniqueId;
        iZoopAPIError = pZoopAPIError;
        iPPErrorCode = piPPErrorCode;
        exceptionTerminalMessageType = TerminalMessageType.ERROR;

        processConstructor();
    }

    /**
     * Constructor.
     */
    public ZoopTerminalException(int pUniqueId, 
                                 int pZoopAPIError,
                                 int piPPErrorCode,
                                 TerminalMessageType pTerminalMessageType)
    {
        super(Integer.toString(pUniqueId));
        uniqueId = pUniqueId;
        iZoopAPIError = pZoopAPIError;
        iPPErrorCode = piPPErrorCode;
        exceptionTerminalMessageType = pTerminalMessageType;

        processConstructor();
    }

    /**
     * Constructor.
     */
    public ZoopTerminalException(int pUniqueId, 
                                 int piZoopAPIError,
                                 int piPPErrorCode,
                                 String pExceptionMessage)
    {
        // Only the codes and the given message are kept and no parameter lookup runs, so
        // hasFriendlyMessages stays false until both the app and terminal add methods are called.
        super(pExceptionMessage);
        uniqueId = pUniqueId;
        iZoopAPIError = piZoopAPIError;
        iPPErrorCode = piPPErrorCode;
    }

    /**
     * Loads the terminal and application messages for the error codes from the API parameters.
     */
    public void processConstructor()
    {
        APIParameters ap = APIParameters.getInstance();
        // The lookup falls through three keys: the PP error code plus 1054, then the API error
        // plus the other offset, then a fixed key. It stops at the first non-null string.
        String fullErrorMessage = ap.getStringParameter(iPPErrorCode + 1054);
        if (fullErrorMessage == null)
        {
            fullErrorMessage = ap.getStringParameter(878457 + iZoopAPIError);
            if (fullErrorMessage == null)
            {
                fullErrorMessage = ap.getStringParameter("878224677810");
            }
        }

        // One try covers all three parts, so unlike the first constructor a missing "#" or "|"
        // leaves every later text null. A "|" before "#", as in "B|A#C", sets the terminal text
        // but throws on the app substring, leaving the app text and explanation null.
        try
        {
            // Extract exception message to show on terminal.
            exceptionMessageOnTerminal = Extras.formatTerminalMultilineCenteredStrings(16, fullErrorMessage.substring(0,  fullErrorMessage.indexOf("#")));

            // Extract exception message to show on application.
            exceptionMessageOnApp = fullErrorMessage.substring(fullErrorMessage.indexOf("#") + 1,  fullErrorMessage.indexOf("|"));
            
            // Exception message with an explanation ended after "|".
            exceptionExplanationOnApp = fullErrorMessage.substring(fullErrorMessage.indexOf("|") + 1);
        }
        catch (Exception e)
        {
            ZLog.exception(677568, e);
        }
    }

    /**
     * Indicates if there is a friendly message available between error and merchant.
     * @return TRUE if there are two friendly messages available (message in Application and Terminal), otherwise, FALSE.
     */
    public boolean hasFriendlyMessages()
    {
    	// True only when both the app and terminal messages are non-null; the explanation is not
    	// checked.
    	return (this.exceptionMessageOnApp != null) && (this.exceptionMessageOnTerminal != null);
    }
    
    public int getUniqueId()
    {
        return uniqueId;
    }
    
    public int getZoopAPIError()
    {
        return iZoopAPIError;
    }
    
    public int getPPResultError()
    {
        return iPPErrorCode;
    }
    
    public void addExceptionMessageToShowOnTerminal(String pMessage)
    {
        this.exceptionMessageOnTerminal = pMessage;
    }

    public void addExceptionExplanationOnApp(String pMessage)
    {
        this.exceptionExplanationOnApp = pMessage;
    }

    public String getExceptionMessageToShowOnTerminal()
    {
        return exceptionMessageOnTerminal;
    }
    
    /**
     * Returns the explanation parsed or set for the app, the same field that
     * addExceptionExplanationOnApp writes.
     */
    public String getExceptionExplanationMessageToShowOnTerminal()
    {
        return exceptionExplanationOnApp;
    }
    
    public void addExceptionMessageToShowOnApp(String pMessage)
    {
        this.exceptionMessageOnApp = pMessage;
    }
    
    public String getExceptionMessageToShowOnApp()
    {
        return exceptionMessageOnApp;
    }

    public void addExceptionTerminalMessageType(TerminalMessageType pTerminalMessageType)
    {
        this.exceptionTerminalMessageType = pTerminalMessageType;
    }

    public TerminalMessageType getExceptionTerminalMessageType()
    {
        return exceptionTerminalMessageType;
    }

    public JSONObject getPaymentFailedJSONObject()
    {
        try
        {
            // response_code holds the API error as a decimal string, e.g. 5 becomes "5".
            JSONObject joErrorObject = new JSONObject();
            joErrorObject.put("response_code", Integer.toString(this.iZoopAPIError));

            JSONObject joAPIResponseFailedJSONObject = new JSONObject();
            joAPIResponseFailedJSONObject.put("error", joErrorObject);

            // When a parameter exists for the API error, texts already on the exception win, and
            // the raw parameter string, separators included, fills any that are null. Otherwise
            // both fields take one fixed fallback parameter.
            String sErrorMessageForApplication = APIParameters.getInstance().getStringParameter(iZoopAPIError + 878457);
            if (sErrorMessageForApplication != null)
            {
                if (getExceptionMessageToShowOnApp() != null)
                {
                    joErrorObject.put("i18n_checkout_message", getExceptionMessageToShowOnApp());
                }
                else
                {
                    joErrorObject.put("i18n_checkout_message", sErrorMessageForApplication);
                }
                if (getExceptionExplanationMessageToShowOnTerminal() != null)
                {
                    joErrorObject.put("i18n_checkout_message_explanation", getExceptionExplanationMessageToShowOnTerminal());
                }
                else
                {
                    joErrorObject.put("i18n_checkout_message_explanation", APIParameters.getInstance().getStringParameter(iZoopAPIError + 878457));
                }
            }
            else
            {
                joErrorObject.put("i18n_checkout_message", APIParameters.getInstance().getStringParameter(8781030));
                joErrorObject.put("i18n_checkout_message_explanation", APIParameters.getInstance().getStringParameter(8781030));
            }

            // The terminal display uses the same raw API-error parameter, or a second fallback key
            // when that parameter is absent.
            String sErrorMessageForTerminalDisplay = APIParameters.getInstance().getStringParameter(iZoopAPIError + 878457);
            if (sErrorMessageForTerminalDisplay == null)
            {
                sErrorMessageForTerminalDisplay = APIParameters.getInstance().getStringParameter(8781031);
            }
            joErrorObject.put("i18n_terminal_display", sErrorMessageForTerminalDisplay);

            return joErrorObject;
        }
        catch (Exception e)
        {
            // Any failure, such as a JSONException from put, is logged and the method returns
            // null, so callers must handle null.
            ZLog.exception(677492, e);
        }

        return null;
    }
}
