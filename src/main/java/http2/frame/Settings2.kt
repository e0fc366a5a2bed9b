package http2.frame

/** Ten integer settings, each of which is either set or unset. */
class Settings2 {

    /**
     * Bit i marks setting i as set; only bits 0 to 9 are ever set, because set() ignores other
     * ids.
     */
    private var flags: Int = 0
    private val values: IntArray = IntArray(10)

    /** Returns the value stored for [id].  */
    operator fun get(id: Int): Int = values[id]

    companion object

    fun getValue1(): Int =
            if (flags and (1 shl 1) != 0) values[1] else -1

    fun getValue5OrDefault(defaultValue: Int): Int =
            if (flags and (1 shl 5) != 0)
                values[5] else defaultValue

    fun getValue7(): Int =
            if (flags and (1 shl 7) != 0)
                values[7] else 65535

    fun getValue4(): Int =
            if (flags and (1 shl 4) != 0)
                values[4] else Int.MAX_VALUE

    fun isSet(id: Int): Boolean = flags and (1 shl id) != 0

    fun size(): Int = Integer.bitCount(flags)

    fun set(id: Int, value: Int): Settings2 {
        // Ids outside 0..9 are silently ignored, and the call still returns this for chaining.
        if (id in 0 until values.size) {
            flags = flags or (1 shl id)
            values[id] = value
        }
        return this
    }

    /** Writes the set values of `other` into this. */
    fun merge(other: Settings2) {
        for (i in 0 until 10) {
            if (!other.isSet(i)) continue
            set(i, other[i])
        }
    }
}
