package com.renriza.cloud.shared.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;

/**
 * Helpers for SSC authentication tokens.
 */
public final class TokenUtil {

    /** Form of a decoded token: letters, digits and hyphens (e.g. a UUID). */
    private static final Pattern DECODED_TOKEN = Pattern.compile("[A-Za-z0-9-]+");

    private TokenUtil() {
    }

    /**
     * Returns the token in its encoded (base64) form. A token counts as already encoded when it is
     * valid base64 whose decoded bytes read as a decoded token (letters, digits and hyphens only);
     * it is then returned as given. Any other non-blank token is base64-encoded (UTF-8). A null or
     * blank token is returned unchanged.
     */
    public static String encodeIfDecoded(String token) {
        if (token == null || token.isBlank()) {
            return token;
        }
        String trimmed = token.trim();
        if (isEncoded(trimmed)) {
            return trimmed;
        }
        return Base64.getEncoder().encodeToString(trimmed.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean isEncoded(String token) {
        try {
            byte[] decoded = Base64.getDecoder().decode(token);
            return DECODED_TOKEN.matcher(new String(decoded, StandardCharsets.UTF_8)).matches();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
