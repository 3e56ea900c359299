package io.rong.message;

import android.net.Uri;

import io.rong.imlib.model.MessageContent;

/**
 * Stand-in for the IM kit's image message: the address of the uploaded image.
 */
public class ImageMessage extends MessageContent {
    private Uri remoteUri;

    public static ImageMessage obtain(Uri remoteUri) {
        ImageMessage message = new ImageMessage();
        message.remoteUri = remoteUri;
        return message;
    }

    public Uri getRemoteUri() {
        return remoteUri;
    }
}
