/*
 * Carries an operation's outcome: a value, a failure code, a cancel, or an error with extras.
 */
package com.lanrato.riversdk.core.purchase.callback;

import java.util.Map;

public interface ResultCallback<T> {
    void onSuccess(T t);

    void onFailure(int code, String message);

    void onCancel();

    void onError(int code, String message, Map<String, Object> ext);
}
