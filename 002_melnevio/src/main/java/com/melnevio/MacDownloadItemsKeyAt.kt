/*
 * Maps an index to key(items[index]); out-of-range indexes throw.
 */
package com.melnevio

class MacDownloadItemsKeyAt(
    private val key: ((Any?) -> Any),
    private val items: (List<Any?>),
) : ((Int) -> Any) {
    override operator fun invoke(index: Int): Any = key(items[index])
}
