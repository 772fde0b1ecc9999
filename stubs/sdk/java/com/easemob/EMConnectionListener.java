// Stand-in for the Easemob chat SDK's EMConnectionListener (state of the chat connection).
package com.easemob;

public interface EMConnectionListener {
    void onConnected();

    /** error: -1023 the account was removed, -1014 the account logged in elsewhere */
    void onDisconnected(int error);
}
