package io.rong.imlib;

import io.rong.imlib.model.Message;

/**
 * Stand-in for the IM kit's client callbacks and error codes.
 */
public class RongIMClient {
    public enum ErrorCode {
        /** The call needs a connection, and there is none. */
        NOT_CONNECTED,
        /** The server issued no such token. */
        TOKEN_UNKNOWN
    }

    public abstract static class ConnectCallback {
        /** The token is empty. */
        public abstract void onTokenIncorrect();

        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T result);

        public abstract void onError(ErrorCode errorCode);
    }

    public interface OnReceiveMessageListener {
        /**
         * @param left how many messages are still to be fetched
         * @return true when the listener handles sound and notification itself
         */
        boolean onReceived(Message message, int left);
    }
}
