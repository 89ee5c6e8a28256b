package com.melnevio

import com.melnevio.domain.DownloadItem

/**
 * contentType lambda 包装: 按位置 index 取出 [items] 中的 item, 再用 [contentType] 映射.
 */

class MacDownloadListContentTypeAt(
    private val contentType: (DownloadItem) -> Any?,
    private val items: List<DownloadItem>
) : (Int) -> Any? {
    /**
     * Same index rule as the key lambda: an index outside items throws before contentType is
     * called.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
