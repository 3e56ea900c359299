package io.rong.message;

import io.rong.imlib.model.MessageContent;

/**
 * Stand-in for the IM kit's text message.
 */
public class TextMessage extends MessageContent {
    private String content;

    /**
     * Keeps only the text, without the kit's extra field.
     */
    public static TextMessage obtain(String content) {
        TextMessage message = new TextMessage();
        message.content = content;
        return message;
    }

    public String getContent() {
        return content;
    }
}
