package obvitia.br.infoluckmobile.util;

import java.util.UUID;

/**
 * Makes the token that ties a combo item to its complements (ItemVO.tokenCombo). The server
 * compares tokens ignoring case and uses "0" for "no combo", so the token is a random UUID in
 * lower-case hex without dashes, which is never "0".
 */
public class TokenUtil {

    public TokenUtil() {
    }

    /**
     * Returns 32 random hex characters, for example "3f2c9a0e4b7d41c8a6e51f0b2d9c7e84".
     */
    public String randomString() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
