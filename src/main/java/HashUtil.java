import org.apache.commons.codec.digest.DigestUtils;

/**
 * This class gives the lowercase hex digests that the System Identifier and the licence keys
 * are built from.
 *
 */
public final class HashUtil {

    /**
     * Appended to the machine id before hashing, so that the identifier is not a plain digest of
     * the id.
     */
    protected static String salt = "WhatsAppRecovery-SID-2014";

    /**
     * SHA-256, 64 hex characters.
     */
    protected static String hash(String text) {
        return DigestUtils.sha256Hex(text);
    }

    /**
     * MD5, 32 hex characters.
     */
    protected static String md5(String text) {
        return DigestUtils.md5Hex(text);
    }

    /**
     * SHA-1, 40 hex characters.
     */
    protected static String sha(String text) {
        return DigestUtils.sha1Hex(text);
    }

}
