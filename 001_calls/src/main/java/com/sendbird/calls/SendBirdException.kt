package com.sendbird.calls

/**
 * A code of 0 marks an exception built from a message alone; 0 is not among the SendBirdError
 * codes.
 */
class SendBirdException : Exception {
    var code: Int

    constructor(message: String?) : super(message) {
        code = 0
    }

    constructor(message: String?, code: Int) : super(message) {
        this.code = code
    }

    companion object {
        @JvmStatic
        internal val initRuntimeException: RuntimeException
            get() = RuntimeException(SendBirdError.getErrorString(SendBirdError.INSTANCE_NOT_INITIALIZED))

        @JvmStatic
        internal fun getSendBirdException(errorCode: Int): SendBirdException {
            return SendBirdException(SendBirdError.getErrorString(errorCode), errorCode)
        }

        /**
         * Overloaded by argument type: an Int looks up that code's text, while a String is treated
         * as a parameter name under INVALID_PARAMETER_VALUE.
         */
        @JvmStatic
        internal fun getSendBirdException(invalidParameter: String): SendBirdException {
            return SendBirdException(
                SendBirdError.getErrorString(
                    SendBirdError.INVALID_PARAMETER_VALUE,
                    invalidParameter
                ), SendBirdError.INVALID_PARAMETER_VALUE
            )
        }

        /**
         * Use `SendBirdError.getErrorString(errorCode)` and `message` parameter to specify
         * what went wrong by which SendBird error code.
         * @param errorCode SendBird error code
         * @param message Additional information for error
         * @return A detailed exception is returned containing the specified error details.
         */
        @JvmStatic
        internal fun getSendBirdExceptionWithMessage(errorCode: Int, message: String?): SendBirdException {
            var errorString = SendBirdError.getErrorString(errorCode)
            // Example: DIAL_CANCELED with "x" gives "Call canceled before receiving a callback.
            // (x)". ERR_NOT_FOUND with "x" gives just "x", since that code has no text. A null or
            // empty message leaves the code's text unchanged, which may be empty.
            if (!message.isNullOrEmpty()) {
                errorString = if (errorString.isEmpty()) {
                    message
                } else {
                    "$errorString ($message)"
                }
            }
            return SendBirdException(errorString, errorCode)
        }
    }
}
