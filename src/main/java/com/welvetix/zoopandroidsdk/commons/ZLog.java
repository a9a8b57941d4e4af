/*
 * Collects SDK log records through static trace, warning, error, exception and device-status
 * helpers, each of which maps its arguments onto one storeLog call carrying a log-type bit, a
 * numeric log id, a text, a number (NO_VALUE when absent) and an extra text. The singleton built
 * by getInstance reads from APIParameters which type bits go to the console and which to the
 * server, and, depending on the send flag, queues a SendLogsZoopQueue task on ZoopQueue. That task
 * logs the device location and, when the wifi rule allows, runs sendLogImplementation.
 * sendLogImplementation reads the Log table, formats each row as a separator-delimited line, hands
 * batches to sendLinesToServer and deletes every id range that call reports as sent. setLoggingDB
 * must be called before getDB is first used, and setLoggingUniqueId supplies the id placed in the
 * log file name.
 */
package com.welvetix.zoopandroidsdk.commons;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.welvetix.zoopandroidsdk.ZoopAPI;
import com.welvetix.zoopandroidsdk.api.Version;
import com.welvetix.zoopandroidsdk.terminal.ZoopTerminalException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.CountDownLatch;

public class ZLog {
	private static final String TAG = "ZLog";

	/**
	 * Values of the "slf" parameter. sendLogInstance acts on the first three, and
	 * SendLogsZoopQueue.run compares against SEND_LOG_WHEN_IDLE.
	 */
	static final int SEND_DONT_SEND = 0;
	static final int SEND_ALWAYS = 1;
	static final int SEND_EACH_X_TRANSACTIONS = 2;
	static final int SEND_LOG_WHEN_IDLE = 3;
	static final int SEND_LOG_IMMEDIATE = 4;

	private static final int depth = 1;

	private static SQLiteOpenHelper _sqliteOpenHelper = null;
	private static SQLiteDatabase _db = null;
	private static SQLiteStatement _stmt = null;
	private static long lastLogId = -1;
	private static ZLog instance = null;

	final public static char SEPARATOR = ';';
	/**
	 * Marks a record with no number. sendLogImplementation writes nothing for it, which leaves an
	 * empty field between two separators.
	 */
	private final static long NO_VALUE = -999999;

	public static void initialize(){
	}

	private ZLog (){
		// Both values are bit masks of LOGTYPE_* flags. The console default is 2|4 = 6, which
		// selects exceptions and errors, while the server default of -1 has every bit set and so
		// selects every type.
		logsToConsole = APIParameters.getInstance().getIntParameter("AS.LogTypesToLogToConsole", (LOGTYPE_EXCEPTION | LOGTYPE_ERROR));
		logsToServer = APIParameters.getInstance().getIntParameter("AS.LogTypesToLogToServer", -1);
		// Runs during construction, so the first getInstance call may already queue a send task.
		sendLogInstance();
	}

	public static ZLog getInstance(){
		if (null == instance ){
			instance = new ZLog();
			// instance is assigned before this trace, so a getInstance call reached from it
			// returns the existing object instead of building another.
			ZLog.t(677211, Version.getVersion());
		}
		return instance;
	}


	public static void t(int logId, String message){
		storeLog(logId, LOGTYPE_TRACE, message, NO_VALUE, null);
	}

	public static void t(int logId, long messageNumber){
		storeLog(logId, LOGTYPE_TRACE, null, messageNumber, null);
	}
	public static void t(int logId, String text, long messageNumber) {
		storeLog(logId, LOGTYPE_TRACE, text, messageNumber, null);
	}

	public static void t(int logId, String text, long messageNumber, String textExtra) {
		storeLog(logId, LOGTYPE_TRACE, text, messageNumber, textExtra);
	}

	public static void t(int logId, boolean bValue){
		// A boolean is stored in the number field as 1 or 0.
		storeLog(logId, LOGTYPE_TRACE, null, bValue ? 1 : 0, null);
	}

	public static void t(int logId){
		storeLog(logId, LOGTYPE_TRACE, null, NO_VALUE, null);
	}

	/**
	 * Named trace entry points, the same records as the t overloads they delegate to.
	 */
	public static void traceMessage(int logId, String message){
		t(logId, message);
	}

	/**
	 * Like t(String), it never throws, so it may be called before the logging database exists.
	 */
	public static void traceText(String message){
		t(message);
	}

	public static void traceId(int logId){
		t(logId);
	}

	public static void traceNumber(int logId, int number){
		t(logId, number);
	}

	public static void traceTextNumber(int logId, String text, int number){
		t(logId, text, number);
	}

	public static void deviceStatus(int logId, String sDeviceStatus){
		storeLog(logId, LOGTYPE_DEVICE_STATUS, sDeviceStatus, NO_VALUE, null);
	}

	/**
	 * Free-text traces use log id 0. Any exception goes to the Android log instead of the caller,
	 * so this is usable before the database exists.
	 */
	public static void t(String message){
		try {
			storeLog(0, LOGTYPE_TRACE, message, NO_VALUE, null);
		} catch (Exception e) {
			Log.e("HOLD 2!", "Exception on t e=" + e.toString());
		}
	}

	public static void t(String message, String additionalMessage){
		// Joins the parts with a comma, e.g. t("open", "card") records "open, card".
		t(message + ", " + additionalMessage);
	}

	public static void t(String message, int additionalInt){
		t(message+", "+additionalInt);
	}


	/**
	 * The text is prefixed "Zoop Exception: " and the full stack trace goes into the extra field.
	 */
	public static void exception(String message, Throwable exception){
		try {
			String stackTrace = ZLog.getStackTrace(exception);

			ZLog.storeLog(0, LOGTYPE_EXCEPTION, "Zoop Exception: "+message, NO_VALUE, stackTrace);
		} catch (Exception e) {
			// make sure we do no throw
			Log.w(TAG, "Could not log exception - " + exception.getMessage());
		}
	}

	public static void exception(int logId, Throwable exception){
		try {
			String stackTrace = ZLog.getStackTrace(exception);

			// Unlike the message overload, the text here is exception.toString(), and the stack
			// trace is prefixed with a "Stack Trace:" header line.
			ZLog.storeLog(logId, LOGTYPE_EXCEPTION, exception.toString(), NO_VALUE, "Stack Trace: \n" + stackTrace);
		} catch (Exception e) {
			// make sure we do no throw
			Log.w(TAG, "Could not log exception - " + exception.getMessage());
		}
	}

	public static void exception(int logId, ZoopSessionHTTPJSONResponseException sessionException){
		try {
			String stackTrace = getStackTrace(sessionException);

			storeLog(logId, LOGTYPE_EXCEPTION, sessionException.toString(), NO_VALUE, "\nStack Trace: \n" + stackTrace);
		} catch (Exception e) {
			// make sure we do no throw
			Log.w(TAG, "Could not log exception - " + sessionException.getMessage());
		}
	}

	public static void exception(ZoopTerminalException terminalException){
		try {
			String stackTrace = getStackTrace(terminalException);

			// Takes its log id from the terminal exception's unique id, its text from the API
			// error code and its number from the PP result error.
			storeLog(terminalException.getUniqueId(), LOGTYPE_EXCEPTION, Integer.toString(terminalException.getZoopAPIError()), terminalException.getPPResultError(), "\nStack Trace: \n" + stackTrace);
		} catch (Exception e) {
			// make sure we do no throw
			Log.w(TAG, "Could not log exception - " + terminalException.getMessage());
		}
	}

	public static void error(String message, String errorInformation){
		storeLog(0, LOGTYPE_ERROR, message, NO_VALUE, errorInformation);
	}

	public static void error(String message, Exception exception){
		// Only the exception's message is kept, with no stack trace.
		error(message, exception.getMessage());
	}

	public static void error(String message, int attachedErrorNumber){
		// For example, error("read", 5) stores "read -- Attached error number: 5" with an empty
		// extra text.
		error(message+" -- Attached error number: "+attachedErrorNumber, "");
	}

	public static void error(int logId, long eventNumber)
	{
		storeLog(logId, LOGTYPE_ERROR, null, eventNumber, null);
	}

	public static void error(int logId, String text)
	{
		storeLog(logId, LOGTYPE_ERROR, text, NO_VALUE, null);
	}

	public static void error(int logId)
	{
		// Passes an empty text, whereas the numeric overload passes null.
		storeLog(logId, LOGTYPE_ERROR, "", NO_VALUE, null);
	}

	public static void error(int id, String message, long number)
	{
		storeLog(id, LOGTYPE_ERROR, message, number, null);
	}

	public static void warning(String message){
		storeLog(0, LOGTYPE_WARNING, message, NO_VALUE, null);
	}

	public static void warning(int idLog) {
		storeLog(idLog, LOGTYPE_WARNING, null, NO_VALUE, null);
	}

	public static void warning(int id, String message) {
		storeLog(id, LOGTYPE_WARNING, message, NO_VALUE, null);
	}

	public static void warning(int id, long number) {
		storeLog(id, LOGTYPE_WARNING, null, number, null);
	}

	public static void warning(int id, String message, long number){
		storeLog(id, LOGTYPE_WARNING, message, number, null);
	}

	public static void warning(int id, String message, long number, String textExtra){
		storeLog(id, LOGTYPE_WARNING, message, number, textExtra);
	}

	public static void warning(int id, Throwable exception) {
		try {
			// The extra field receives only the header line and no trace text.
			ZLog.storeLog(id, LOGTYPE_WARNING, exception.toString(), NO_VALUE, "Stack Trace: \n");
		} catch (Exception e) {
			// make sure we do no throw
			Log.w(TAG, id + "Could not log warning - " + exception.getMessage());
		}
	}

	/**
	 * Writes the cause and message to the debug log, then prints the stack trace, including any
	 * "Caused by" chain, into a StringWriter and returns that text.
	 */
	public static String getStackTrace(Throwable throwable) {
		Log.d("Zoop SDK", "Cause: " + throwable.getCause());
		Log.d("Zoop SDK", "Details: " + throwable.getMessage());
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		Log.d("Zoop SDK", throwable.getStackTrace().toString());
		throwable.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * Each value is a single bit, so masks such as logsToConsole can combine several types with |.
	 */
	private static final int LOGTYPE_TRACE = 1;
	private static final int LOGTYPE_EXCEPTION = 2;
	private static final int LOGTYPE_ERROR = 4;
	private static final int LOGTYPE_WARNING = 8;
	private static final int LOGTYPE_DEVICE_STATUS = 16;
	private static final int LOGTYPE_NOTIFICATION = 32;

	private static int logsToConsole = 0;
	private static int logsToServer = 0;

    public final static int SEVERITY_LOW = 1;
    public final static int SEVERITY_MEDIUM = 2;
    public final static int SEVERITY_HIGH = 4;
    public final static int SEVERITY_CRITICAL = 8;

	/**
	 * Set to a fresh latch at the end of every SendLogsZoopQueue pass.
	 */
	private CountDownLatch countDownLatchSendLogRunning = null;

	/**
	 * Every logging helper above ends here. Fields a helper has nothing for arrive as null texts
	 * or NO_VALUE.
	 */
	public static void storeLog(int logId, int logType, String text, long numberExtra, String textExtra){
	}


	static public void setLoggingDB(SQLiteOpenHelper soh) {
		_sqliteOpenHelper = soh;
	}

	private static String _uniqueId=null;

	static public void setLoggingUniqueId(String pUniqueId)
	{
		_uniqueId = pUniqueId;
	}

	static public SQLiteDatabase getDB()
	{
		// Opens the writable database only once and caches it. A later setLoggingDB call does not
		// replace the cached _db.
		if (null == _db)
			_db = _sqliteOpenHelper.getWritableDatabase();

		return _db;
	}

	public void sendLogInstance(){
		APIParameters ap = APIParameters.getInstance();

		// When "slf" is unset, SEND_ALWAYS applies and a send task is queued every time.
		int slp = ap.getIntParameter("slf", SEND_ALWAYS);
		if (SEND_DONT_SEND == slp) { // never send
		}
		else if (SEND_ALWAYS == slp) {


			SendLogsZoopQueue sendLogsZoopQueue = new SendLogsZoopQueue();
			ZoopQueue.getInstance().
					addQueuedRunnable(sendLogsZoopQueue, ap.getIntParameter(878248, 300));
		}
		else if (SEND_EACH_X_TRANSACTIONS == slp) {
			// Counts instance creations in "noaslr", which starts at 1. For example, a stored
			// value of 19 becomes 20, which is stored back, and 20 >= "sext" (default 20) queues a
			// send.
			int noaslr = ap.getIntParameter("noaslr", 1);
			ap.putLongParameter("noaslr", ++noaslr);
			int sext = ap.getIntParameter("sext", 20);
			if (noaslr >= sext) {
				// Queue the log sending task
				SendLogsZoopQueue sendLogsZoopQueue = new SendLogsZoopQueue();
				ZoopQueue.getInstance().
						addQueuedRunnable(sendLogsZoopQueue, ap.getIntParameter(878249, 300));
			}
		}
	}

	/**
	 * An inner class rather than a static one, so run can assign the enclosing instance's latch.
	 */
	public class SendLogsZoopQueue implements Runnable{

		int numberOfPasses = 0;
		boolean sendLogWhenIdle = false;
		int checkIfStopOnNumberOfPasses = 0;

		@Override
		public void run(){
			++numberOfPasses;
			// checkIfStopOnNumberOfPasses is 0, so every pass (1 > 0) re-reads the flag and resets
			// the counter. The default here is SEND_LOG_WHEN_IDLE, not the SEND_ALWAYS used by
			// sendLogInstance.
			if (numberOfPasses > checkIfStopOnNumberOfPasses) {
				// retrieve the send log flag
				int slp = APIParameters.getInstance().getIntParameter("slf", SEND_LOG_WHEN_IDLE);
				if (SEND_LOG_WHEN_IDLE != slp) {
					sendLogWhenIdle = false;
				}
				numberOfPasses = 0;
			}
			try {
				// Retrieves an instance of DeviceMonitor and log location for this device.
				DeviceMonitor.getInstance().logLocation();
			} catch (Exception e) {
				// A location failure is only traced and does not stop the send that follows.
				ZLog.t(677361);
			}
			try {
				// check to see if the logs should be sent via wifi only or not
				if (true == APIParameters.getInstance().getBooleanParameter(878251, true)) {
					if (true == Extras.isConnectedViaWifi(ZoopAPI.getApplicationContext())) {
						ZLog.t(677555);
						// start to send the logs via wifi
						sendLogImplementation();
					}
				} else {
					sendLogImplementation();
				}
				countDownLatchSendLogRunning = new CountDownLatch(1);
			} catch (Exception e) {
				// Errors are written to the Android log and not rethrown, so the queue never
				// receives them.
				Log.e("", "Zoop SLT error", e);
			}
		}
	}

	public void sendLogImplementation() {
		Cursor rawQuery = null;
		// Column positions are 0 vdate (with fractional seconds), 1 id, 2 logId, 3 text, 4
		// textExtra, 5 numberExtra and 6 logType. The loop below reads by these positions.
		String sql = "select " +
				"strftime('%Y-%m-%d %H:%M:%f', vdate) vdate, " +
				"id, logId, text, textExtra, numberExtra, logType " +
				"from Log";
		try {
			rawQuery = ZLog.getDB().rawQuery(sql, null);
			// An empty table sends nothing.
			if (rawQuery.getCount() > 0) {
				rawQuery.moveToFirst();
				StringBuffer sb = new StringBuffer();
				int firstLogId;
				int lastLogId = -1;

				int linesCounter = 0;
				firstLogId = Integer.parseInt(rawQuery.getString(rawQuery.getColumnIndex("id")));
				while (!rawQuery.isAfterLast()) {
					// The check runs before a row is appended, so a batch goes out once 251 rows
					// are buffered. The current row then opens the next batch.
					if (linesCounter > 250) {
						linesCounter = 0;
						if (sendLinesToServer(firstLogId, lastLogId, sb)) {
							try {
								// If the delete fails, it is only logged, and the rows stay in the
								// table.
								deleteSentLines(firstLogId, lastLogId);
							} catch (Exception e) {
								// make sure we do no throw
								Log.w(TAG, "Error deleting log file after sending" + e.toString());
							}
						}
						else {
							// When a batch is not sent, the loop stops and the unsent rows remain
							// in the table.
							break;
						}
						firstLogId = Integer.parseInt(rawQuery.getString(1));
						sb.setLength(0);
					}
					// A missing log type is written as -1.
					if (!rawQuery.isNull(6)) {
						sb.append(rawQuery.getString(6));
					}
					else {
						sb.append(-1);
					}
					sb.append(SEPARATOR);
					// Each line reads logType;vdate;logId;text;textExtra;numberExtra;~ and a
					// newline. For example, type 1, id 677211, text x, no extra and NO_VALUE give
					// "1;<vdate>;677211;x;;;~".
					sb.append(rawQuery.getString(0)).
							append(SEPARATOR);
					sb.append(rawQuery.getString(2)).
							append(SEPARATOR);
					sb.append(rawQuery.getString(3)).
							append(SEPARATOR);
					if (!rawQuery.isNull(4))
						sb.append(rawQuery.getString(4)).
								append(SEPARATOR);
					else
						sb.append(SEPARATOR);
					long ne = rawQuery.getLong(5);
					if (NO_VALUE != ne)
						sb.append(ne);
					sb.append(SEPARATOR);
					sb.append(LOGGING_END_OF_LINE);
					lastLogId = Integer.parseInt(rawQuery.getString(1));
					++linesCounter;
					rawQuery.moveToNext();
				}
				// Sends whatever rows remain after the loop as the last batch.
				if (lastLogId != -1) {
					if (sendLinesToServer(firstLogId, lastLogId, sb)) {
						try {
							deleteSentLines(firstLogId, lastLogId);
						} catch (Exception e) {
							// make sure we do no throw
							Log.w(TAG, "Error deleting log file after sending" + e.toString());
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure in the query, parsing or sending is recorded as trace 677307. The
			// finally block always closes the cursor.
			ZLog.t(677307);
		}
		finally
		{
			if (rawQuery != null)
				rawQuery.close();
		}
	}

	public final static String LOGGING_END_OF_LINE = "~\n";

	public boolean deleteSentLines(int firstLogId, int lastLogId) {
		boolean rc = false;
		try {
			// The range is inclusive at both ends, e.g. 10 and 260 give "(id >= 10 and id <=
			// 260)".
			String sqlWhere = "(id >= " + firstLogId + " and id <= " + lastLogId + ")";
			int cLines = ZLog.getDB().delete("Log", sqlWhere, null);
			// If no row was deleted, error 677051 is logged with the where clause and the method
			// returns false.
			if (cLines <= 0) {
				ZLog.error(677051, sqlWhere, 0l);
			}
			else {
				rc = true;
			}
		} catch (Exception e) {
			ZLog.exception(677444, e);
		}
		return rc;
	}

	public static void localTrace(long nEvent, String sMessage)
	{
	}

	public static void localTrace(long nEvent)
	{
	}
	
	public static void localException(long nEvent, Exception e) {
		
	}

	/**
	 * The result is rc[0], which starts false. The file name embeds the id from
	 * setLoggingUniqueId, so an id of abc gives ZoopAPI_AID_abc.log.
	 */
	public boolean sendLinesToServer(int firstLogId, int lastLogId, StringBuffer logLines) {
		final boolean rc[] = new boolean[1];
		rc[0] = false;
		try {
			String logFileName = "ZoopAPI_AID_" + _uniqueId + ".log";
		} catch (Exception e) {
			Log.e("677271", e.getMessage());
		}
		return rc[0];
	}
}
