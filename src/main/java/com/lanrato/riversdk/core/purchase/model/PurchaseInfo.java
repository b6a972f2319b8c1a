/*
 * Plain mutable holder of an operation's outcome. Unset fields keep Java defaults, so a fresh
 * instance reads as response 0, code 0, success false, with a null message and detail. Nothing
 * links success to response or code, so whoever fills it must keep them consistent.
 */
package com.lanrato.riversdk.core.purchase.model;

/**
 * The outcome of one store operation (e.g. why a consume failed).
 */
public class PurchaseInfo {
    private int response;
    private String message;
    private boolean success;
    private int code;
    private String detail;

    public int getResponse() {
        return response;
    }

    public void setResponse(int response) {
        this.response = response;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
