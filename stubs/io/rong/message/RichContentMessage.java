package io.rong.message;

import io.rong.imlib.model.MessageContent;

/**
 * Stand-in for the IM kit's rich content message: a title, a text and an image address.
 */
public class RichContentMessage extends MessageContent {
    private String title;
    private String content;
    private String imgUrl;

    public static RichContentMessage obtain(String title, String content, String imgUrl) {
        RichContentMessage message = new RichContentMessage();
        message.title = title;
        message.content = content;
        message.imgUrl = imgUrl;
        return message;
    }

    public String getContent() {
        return content;
    }
}
