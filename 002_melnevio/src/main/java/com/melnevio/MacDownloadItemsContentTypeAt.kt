/*
 * Maps an index to contentType(items[index]), which may be null; bad indexes throw.
 */
package com.melnevio

class MacDownloadItemsContentTypeAt(
    private val contentType: ((Any?) -> Any?),
    private val items: (List<Any?>),
) : ((Int) -> Any?) {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
