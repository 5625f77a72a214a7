package shz.core.model.tag.zxx;

/**
 * 带数据的布尔标记
 *
 * @param <T> 数据类型
 */
public class ZLTag<T> {
    /** 标记 */
    private final boolean tag;
    /** 数据 */
    private final T data;

    /**
     * @param tag  标记
     * @param data 数据
     */
    public ZLTag(boolean tag, T data) {
        this.tag = tag;
        this.data = data;
    }

    public boolean isTag() {
        return tag;
    }

    public T getData() {
        return data;
    }
}
