package com.lanrato.riversdk.core.purchase.callback;

/**
 * The same callback as ResultCallback, under the name the legacy purchase path uses.
 */
public interface PurchaseCallback<T> extends ResultCallback<T> {
}
