package http2.frame

import java.io.IOException

/**
 * The error code is also kept in the message text, as "stream was reset: <code>".
 */
class StreamResetException(@JvmField val errorCode: ErrorCode) : IOException("stream was reset: $errorCode")
