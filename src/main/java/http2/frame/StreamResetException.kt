/*
 * An IOException that carries the HTTP/2 ErrorCode of a reset stream.
 */
package http2.frame

import java.io.IOException
import okhttp3.internal.http2.ErrorCode

class StreamResetException(@JvmField val errorCode: ErrorCode) : IOException("stream was reset: $errorCode")
