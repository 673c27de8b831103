/*
 * Details of one thrown exception for a crash record: its class and message, where it was thrown,
 * and the stack trace as text, each written by toJson under its field's name.
 */
package com.zennora.open.crash;

import org.json.JSONException;
import org.json.JSONObject;

class ExceptionInfo {
    String exceptionClassName;
    String exceptionMessage;
    String throwFileName;
    String throwClassName;
    String throwMethodName;
    int throwLineNumber;
    String stackTrace;

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("exceptionClassName", exceptionClassName).put("exceptionMessage", exceptionMessage)
                .put("throwFileName", throwFileName).put("throwClassName", throwClassName)
                .put("throwMethodName", throwMethodName).put("throwLineNumber", throwLineNumber)
                .put("stackTrace", stackTrace);
    }
}
