package com.lenovo.optimizer.files.browser;

/**
 * 具有大小属性的项的接口
 * 
 */
public interface SizedItem
{
    /**
     * 获取该对象的大小
     * @return 对象的大小（字节）
     */
    long getSize();
}
