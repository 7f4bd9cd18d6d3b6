/*
 * Stand-in for the Klarna on-demand SDK's origin proof: the purchase's amount, currency and user
 * token with a fresh id, as base64 JSON. The real SDK signs it with a key kept on the device; the
 * stand-in has none, so the signature is empty.
 */
package com.klarna.ondemand;

import android.util.Base64;

import java.util.UUID;

public class OriginProof {

    private final String proof;

    public OriginProof(int amount, String currency, String userToken, android.content.Context context) {
        String json = "{\"data\":{\"amount\":" + amount + ",\"currency\":\"" + currency + "\",\"user_token\":\""
                + userToken + "\",\"id\":\"" + UUID.randomUUID() + "\"},\"signature\":\"\"}";
        proof = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
    }

    @Override
    public String toString() {
        return proof;
    }
}
