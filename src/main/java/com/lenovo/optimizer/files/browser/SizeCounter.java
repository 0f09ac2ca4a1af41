/*
 * Keeps one running byte total for SizedItem sizes. updateTotal adds or subtracts one item as it
 * is checked or unchecked, while computeTotal resets the total and sums a whole list, either
 * directly or group by group through sumItems; both return that shared total, so later updates
 * continue from the last computation.
 */
package com.lenovo.optimizer.files.browser;

import java.util.Iterator;
import java.util.List;

/**
 * 辅助计算大小的工具类。
 * 
 */
public final class SizeCounter
{
    /** 记录选择的项的总大小。 */
    private long total;

    /**
     * 默认构造函数。
     */
    public SizeCounter()
    {
        total = 0;
    }

    /**
     * 给定一个具有大小的对象，更新认识了大小记录。
     * @param item 要更新的项
     * @param checked  是否选中当前的项
     * @return 更新后的大小总和
     */
    public long updateTotal( SizedItem item, boolean checked )
    {
        // E.g. with 1000 recorded, checking a 300-byte item gives 1300 and unchecking it gives
        // 1000 again.
        if ( checked )
        {
            total += item.getSize();
        }
        else
        {
            total -= item.getSize();
        }
        return total;
    }

    /**
     * 计算列表中所有项的大小。
     * @param list 需要计算大小的列表，它的内容必须是SizedItem或者SizableGroup类型。
     * @return 列表内一的总大小
     */
    public long computeTotal( List<?> list )
    {
        // 清空之前的记录。
        total = 0;

        do
        {
            // The do/while(false) block lets break skip straight to the return, so a null or empty
            // list gives 0.
            if ( list == null || list.isEmpty() )
            {
                break;
            }
            Object object = list.get( 0 );
            // The first element decides how the whole list is read; a list starting with anything
            // else gives 0.
            if ( object instanceof SizedItem )
            {
                // 当项具有大小属性的时候
                sumItems( (List<? extends SizedItem>) list );
            }
            else if ( object instanceof SizableGroup )
            {
                for ( Iterator<? extends SizableGroup> iterSizableLists = (Iterator<? extends SizableGroup>) list
                        .iterator(); iterSizableLists.hasNext(); )
                {
                    SizableGroup sizableList = iterSizableLists.next();
                    // Null groups are skipped, and sumItems skips a null item list.
                    if ( sizableList != null )
                    {
                        sumItems( sizableList.getItems() );
                    }
                }
            }
        }
        while ( false );

        return total;
    }

    /**
     * 计算列表内所有成员的大小之和。
     * @param sizableItemList 要计算的列表
     */
    private void sumItems( List<? extends SizedItem> sizableItemList )
    {
        if ( sizableItemList != null )
        {
            for ( Iterator<? extends SizedItem> iterator = sizableItemList
                    .iterator(); iterator.hasNext(); )
            {
                SizedItem item = iterator.next();
                total += item.getSize();
            }
        }
    }

    /**
     * 具有类似列表性质的对象，它里面包含对象也是SizedItem类型。
     * 
     */
    public interface SizableGroup
    {
        /**
         * 获取该容器的所有成员
         * @return 容器内的成员列表
         */
        List<? extends SizedItem> getItems();
    }
}
