package unnamed

/**
 * Where a click-through web page opens: the in-app browser (Custom Tab) or an external app.
 */
enum class OpenMode {
    EXTERNAL,
    IN_APP;

    companion object {
        /**
         * Reads the `clickOpenMode` value: "in_app" / "inApp" / "in-app" (any case) give IN_APP, anything
         * else EXTERNAL.
         */
        @JvmStatic
        fun fromString(value: String?): OpenMode =
            when (value?.trim()?.lowercase()?.replace("-", "_")) {
                "in_app", "inapp" -> IN_APP
                else -> EXTERNAL
            }
    }
}
