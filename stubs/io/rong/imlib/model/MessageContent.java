package io.rong.imlib.model;

/**
 * Stand-in for the IM kit's base of every message content type.
 */
public abstract class MessageContent {
}
