/*
 * Loads the portal list. load fetches the configured API URL through PanelNetwork, and decode
 * turns the JSON into an RTXArry of RTXModle entries. Any failure is logged and yields an empty
 * list instead of propagating.
 */
package com.calnetec.sparkle;

import lombok.SneakyThrows;

public final class PortalClient {
    // Parses the panel response; an optional "data" field holds AES-CBC encrypted JSON with the IV prefixed
    @SneakyThrows
    private static com.renvavo.spark195.MODS.itam.RTXArry decode(String payload) {
        com.renvavo.spark195.MODS.itam.RTXArry<com.renvavo.spark195.MODS.itam.RTXModle> result =
            new com.renvavo.spark195.MODS.itam.RTXArry<com.renvavo.spark195.MODS.itam.RTXModle>();
        org.json.JSONObject root = new org.json.JSONObject(payload);
        // With no "data" field, the root itself is read for "portals"; with one, the decrypted
        // JSON replaces root.
        String data = root.optString("data", "");
        if (!data.isEmpty()) {
            byte[] encrypted = android.util.Base64.decode(data, 0);
            // Needs the 16-byte IV plus at least one ciphertext byte; anything shorter gives an
            // empty result instead of a cipher error.
            if (encrypted.length < 17) {
                return result;
            }
            byte[] iv = java.util.Arrays.copyOfRange(encrypted, 0, 16);
            byte[] body = java.util.Arrays.copyOfRange(encrypted, 16, encrypted.length);
            // The UTF-8 bytes of this string form the AES key; their length must be 16, 24 or 32,
            // or cipher.init throws.
            byte[] key = "YOUR_32_BYTE_AES_KEY_PLACEHOLDER".getBytes("UTF-8");
            javax.crypto.spec.SecretKeySpec spec =
                new javax.crypto.spec.SecretKeySpec(key, "AES");
            javax.crypto.spec.IvParameterSpec parameters =
                new javax.crypto.spec.IvParameterSpec(iv);
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, spec, parameters);
            root = new org.json.JSONObject(new String(cipher.doFinal(body), "UTF-8"));
        }
        org.json.JSONArray portals = root.optJSONArray("portals");
        if (portals == null) {
            return result;
        }
        for (int index = 0; index < portals.length(); index++) {
            org.json.JSONObject item = portals.optJSONObject(index);
            if (item == null) {
                continue;
            }
            // An entry may use either name/url or DNSName/DNSUrl keys, and the first pair wins.
            // Entries whose trimmed URL is empty are skipped, and a missing name defaults to
            // "Server".
            String name = item.optString("name", "");
            if (name.isEmpty()) {
                name = item.optString("DNSName", "");
            }
            String url = item.optString("url", "");
            if (url.isEmpty()) {
                url = item.optString("DNSUrl", "");
            }
            url = url.trim();
            if (!url.isEmpty()) {
                if (name.isEmpty()) {
                    name = "Server";
                }
                com.renvavo.spark195.MODS.itam.RTXModle model =
                    new com.renvavo.spark195.MODS.itam.RTXModle();
                model.DNSName = name;
                model.DNSUrl = url;
                result.add(model);
            }
        }
        return result;
    }

    @SneakyThrows
    private static String fetch(String value) {
        return PanelNetwork.fetch(value);
    }

    public static com.renvavo.spark195.MODS.itam.RTXArry load() {
        try {
            String url = com.renvavo.spark195.mPanelURL.mApiUrl;
            return decode(fetch(url));
        } catch (Throwable e) {
            android.util.Log.e("GizmosSparkle", e.toString());
            return new com.renvavo.spark195.MODS.itam.RTXArry<com.renvavo.spark195.MODS.itam.RTXModle>();
        }
    }
}
