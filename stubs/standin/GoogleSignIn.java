// Stand-in for Google sign-in: hands an access token for an account name. Not app code.
package standin;

import java.util.UUID;

/**
 * The token is accepted by every DriveServer of this process.
 */
public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    /**
     * Any account name gets a token, without the credential check real Google sign-in requires.
     */
    public static String signIn(String account) {
        String token = "ya29." + UUID.randomUUID();
        DriveServer.TOKENS.put(token, account);
        return token;
    }
}
