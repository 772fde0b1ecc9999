// Stand-in for the Easemob chat SDK's ImageMessageBody: a picture kept on the chat server (here a file that the
// app's server serves), as it comes from another device: its URL, its thumbnail's URL (fetched on delivery, see
// EMChatManager) and the secret their download needs (the server here asks for none). This device keeps the
// picture under the name the app gives a downloaded one, and its thumbnail beside it (ImageUtils).
package com.easemob.chat;

import com.al.salam.utils.FileUtils;
import com.easemob.applib.controller.HXSDKHelper;

public class ImageMessageBody extends MessageBody {
    private final String remoteUrl;
    final String thumbnailUrl;
    private String secret;

    ImageMessageBody(String remoteUrl, String thumbnailUrl) {
        this.remoteUrl = remoteUrl;
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public String getLocalUrl() {
        return new FileUtils(HXSDKHelper.getInstance().getAppContext()).getFilePath(
                remoteUrl.substring(remoteUrl.lastIndexOf('/') + 1) + ".jpg");
    }

    public String getSecret() {
        return secret;
    }
}
