/*
 * StorageRing's keySupplier returns this once it has no more keys.
 */
package shz.core.model.tag.zxx;

/**
 * 字符串标记，默认标记为false且没有数据
 */
public class ZStringTag extends ZLTag<String> {
    public ZStringTag() {
        super(false, null);
    }
}
