package com.melnevio

import com.melnevio.domain.DownloadItem

/**
 * key lambda 包装: 按位置 index 取出 [items] 中的 item, 再用 [key] 映射出该 item 的 key.
 */

class MacDownloadListKeyAt(
    private val key: (DownloadItem) -> Any,
    private val items: List<DownloadItem>
) : (Int) -> Any {
    /**
     * The index must lie within items, otherwise items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
