// Stand-in for the Easemob chat SDK's ImageMessageBody: a picture kept on the chat server, with the secret that
// its download needs. This stand-in creates no image messages.
package com.easemob.chat;

public class ImageMessageBody extends MessageBody {
    private String secret;

    public String getSecret() {
        return secret;
    }
}
