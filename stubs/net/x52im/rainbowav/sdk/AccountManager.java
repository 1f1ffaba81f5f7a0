// Stand-in for the audio/video SDK's AccountManager (net.x52im.rainbowav.sdk): the local account of
// the calls.
package net.x52im.rainbowav.sdk;

public final class AccountManager {

    /** The logged-in user's account number (0 until set). */
    public static long myAccount;

    private AccountManager() {
    }
}
