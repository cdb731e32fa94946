package com.landaza.generic.interfaces;

public interface GetUrlCallback {
    void onUrlFound(String url);

    /** @param code -1: no Internet connection, -2: the key is not in the DNS records */
    void onError(String message, int code);
}
