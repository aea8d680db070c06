/*
 * Returns the trimmed text inside the first shim script tag of a body, or null when the body,
 * either tag, or any content is missing.
 */
package unnamed

internal object MraidShimExtractor {
    fun extractMraidShim(body: String?): String? {
        if (body == null) return null
        val startMarker = "<script type=\"text/vlc-mraid-shim\" id=\"vlc-mraid-shim\">"
        val start = body.indexOf(startMarker)
        if (start < 0) return null

        val contentStart = start + startMarker.length
        val end = body.indexOf("</script>", contentStart)
        if (end < 0) return null

        return body.substring(contentStart, end).trim().ifEmpty { null }
    }
}
