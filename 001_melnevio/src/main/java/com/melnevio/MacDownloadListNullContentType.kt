package com.melnevio

/**
 * 默认 contentType lambda: 对任意 item 都返回 null. 本身无状态, 故为单例.
 */

object MacDownloadListNullContentType : (Any?) -> Any? {
    /**
     * The item is ignored, so every row reports the same null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
