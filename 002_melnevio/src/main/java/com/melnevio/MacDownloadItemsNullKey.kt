/*
 * Key selector that ignores its argument and always returns null.
 */
package com.melnevio

object MacDownloadItemsNullKey : (Any?) -> Any? {
    public override operator fun invoke(it: Any?): Nothing? = null
}
