/*
 * Turns a Throwable into a CrashRecord and serializes it as JSON. The constructor first has
 * buildErrorReport fill a platform ApplicationErrorReport with package, process, time and
 * CrashInfo. buildCrashRecord then copies those fields, plus device, system and app info, into a
 * CrashRecord and sets its type, either forced to 98 or chosen by resolveType from the trace and
 * ANR text. toJson only reads the stored record and gives "{}" when none was built. isJsonObject
 * is a separate static check that accepts non-empty text which parses to a JSONObject.
 */
package com.zennora.open.crash;

import android.app.ApplicationErrorReport;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.zennora.openapi.common.wkid.WKID;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class CrashReporter
{
  private boolean forceUnknownType = false;
  private CrashRecord crashRecord;
  private Context context;

  /**
   * The order matters: context must be stored before buildCrashRecord reads this.context.
   */
  CrashReporter(Context context, Throwable error, boolean forceUnknownType)
  {
    this.context = context;
    ApplicationErrorReport errorReport = buildErrorReport(context, error);
    // Must be assigned before buildCrashRecord runs, because that method reads this flag to choose
    // between type 98 and resolveType.
    this.forceUnknownType = forceUnknownType;
    this.crashRecord = buildCrashRecord(errorReport);
  }

  /**
   * A null record gives 0, and 98 is kept as is. Text containing "com.zennora.data.open" gives 99.
   * Failing that, "com.lantern" gives 97. Each probe has its own try, so a null exceptionInfo or
   * anrInfo only skips that probe.
   */
  private int resolveType(CrashRecord crashRecord) {
    if (crashRecord == null) {
      return 0;
    }
    if (crashRecord.type == 98) {
      return crashRecord.type;
    }
    try
    {
      if (crashRecord.exceptionInfo.stackTrace.contains("com.zennora.data.open")) {
        return 99;
      }
    } catch (Throwable tr) {
    }
    try {
      if (crashRecord.anrInfo.cause.contains("com.zennora.data.open")) {
        return 99;
      }
    } catch (Throwable tr) {
    }
    try {
      if (crashRecord.anrInfo.info.contains("com.zennora.data.open")) {
        return 99;
      }
    } catch (Throwable tr) {
    }
    // These probes run only after all three 99 probes miss, so text containing both package
    // strings yields 99.
    try {
      if (crashRecord.exceptionInfo.stackTrace.contains("com.lantern")) {
        return 97;
      }
    } catch (Throwable tr) {
    }
    try {
      if (crashRecord.anrInfo.cause.contains("com.lantern")) {
        return 97;
      }
    } catch (Throwable tr) {
    }
    try {
      if (crashRecord.anrInfo.info.contains("com.lantern")) {
        return 97;
      }
    } catch (Throwable tr) {
    }
    // No probe matched, so the type copied from the error report stays.
    return crashRecord.type;
  }

  private ApplicationErrorReport buildErrorReport(Context context, Throwable error)
  {
    // Below ICE_CREAM_SANDWICH no report is built; buildCrashRecord then returns null and toJson
    // yields "{}".
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
      return null;
    ApplicationErrorReport errorReport = new ApplicationErrorReport();
    errorReport.packageName = context.getPackageName();
    errorReport.processName = ProcessUtils.getProcessName(context);
    errorReport.time = System.currentTimeMillis();
    errorReport.type = ApplicationErrorReport.TYPE_CRASH;
    errorReport.crashInfo = new ApplicationErrorReport.CrashInfo(error);
    String stackTrace = errorReport.crashInfo.stackTrace;
    int len = stackTrace.length();
    // Very long traces keep only their head and tail
    if (stackTrace != null && len > 8192) {
      // For a 10000-char trace, front takes 4095 chars and end takes chars 5904 to 9998, so with
      // the six dots the stored trace is 8196 chars.
      String front = stackTrace.substring(0, 4095);
      String end = stackTrace.substring(len - 4096, len - 1);
      errorReport.crashInfo.stackTrace = (front + "......" + end);
    }
    return errorReport;
  }

  private CrashRecord buildCrashRecord(ApplicationErrorReport errorReport)
  {
    CrashRecord res = null;
    if (errorReport == null) {
      return null;
    }
    // The record exists before the try, so if a step throws (WKID, DeviceInfo, AppInfo), a partly
    // filled record is still returned and later fields stay unset.
    res = new CrashRecord();
    try
    {
      res.wkid = WKID.getInstance().get(this.context);

      // This report type is only a starting value; it is overwritten once all fields are copied.
      res.type = errorReport.type;
      res.time = errorReport.time;

      res.deviceInfo = new DeviceInfo();
      res.systemInfo = new SystemInfo();
      DeviceInfo.collect(this.context, res.deviceInfo);
      SystemInfo.collect(this.context, res.systemInfo);

      res.appInfo = AppInfo.load(this.context, errorReport.packageName);
      res.appInfo.installerPackageName = errorReport.installerPackageName;

      // Exception and ANR details are copied only when the report carries them, so either
      // sub-record may stay null, which is why resolveType guards each probe.
      if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (errorReport.crashInfo != null)) {
        res.exceptionInfo = new ExceptionInfo();
        res.exceptionInfo.exceptionClassName = errorReport.crashInfo.exceptionClassName;
        res.exceptionInfo.exceptionMessage = errorReport.crashInfo.exceptionMessage;
        res.exceptionInfo.throwFileName = errorReport.crashInfo.throwFileName;
        res.exceptionInfo.throwClassName = errorReport.crashInfo.throwClassName;
        res.exceptionInfo.throwMethodName = errorReport.crashInfo.throwMethodName;
        res.exceptionInfo.throwLineNumber = errorReport.crashInfo.throwLineNumber;
        res.exceptionInfo.stackTrace = errorReport.crashInfo.stackTrace;
      }
      if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (errorReport.anrInfo != null)) {
        res.anrInfo = new AnrInfo();
        res.anrInfo.activity = errorReport.anrInfo.activity;
        res.anrInfo.cause = errorReport.anrInfo.cause;
        res.anrInfo.info = errorReport.anrInfo.info;
      }
      // The forced flag bypasses resolveType entirely, even when the trace would match a probe.
      if (this.forceUnknownType)
        res.type = 98;
      else
        res.type = resolveType(res);
    }
    catch (Throwable tr)
    {
      tr.printStackTrace();
    }
    return res;
  }

  /**
   * Examples: " {\"a\":1} " gives true; "{}" gives false; "{ }" is not equal to "{}" after
   * trimming, parses to a JSONObject and gives true; "[1]" parses to an array and gives false;
   * malformed text is caught and gives false.
   */
  static boolean isJsonObject(String json)
  {
    if (TextUtils.isEmpty(json)) {
      return false;
    }
    String str = json.trim();

    // An empty object does not count
    if ("{}".equals(str)) {
      return false;
    }
    try {
      JSONTokener jsonParser = new JSONTokener(str);
      Object objJson = jsonParser.nextValue();

      if (objJson == null) {
        return false;
      }
      if ((objJson instanceof JSONObject)) {
        return true;
      }
      return false;
    }
    catch (JSONException ex)
    {
    }
    return false;
  }

  /**
   * The "{}" fallback is exactly the text isJsonObject rejects, so callers can use that check to
   * detect an empty report.
   */
  public String toJson()
  {
    if (this.crashRecord != null) {
      return this.crashRecord.toJson();
    }
    return "{}";
  }
}
