/*
 * Points the inherited event-based provider at the http_retry table keyed by its oid column, and
 * builds per-event URIs under its own authority with the httpRetry path.
 */
package com.pelnenix.bearing.net.httpclient;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

public final class HttpRetryContentProvider extends EventBasedContentProvider {

    public static Uri.Builder getUri(@NonNull String eventOid) {
        return EventBasedContentProvider.getUri("com.pelnenix.appi3vlBY8vJa.httpretry.provider", eventOid, "httpRetry");
    }

    @Override
    public String getTableName() {
        return "http_retry";
    }

    @Override
    public String getOidColumn() {
        return "oid";
    }
}
