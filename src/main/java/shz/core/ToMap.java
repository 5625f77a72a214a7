/*
 * Builds empty HashMaps sized from an expected element count.
 */
package shz.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Map构建器
 */
public final class ToMap {
    /** 预计元素个数 */
    private final int size;

    private ToMap(int size) {
        this.size = size;
    }

    /**
     * @param size 预计元素个数
     * @return 构建器
     */
    public static ToMap get(int size) {
        return new ToMap(size);
    }

    /**
     * 构建一个可修改的空Map，容量足以放下预计的元素而不扩容
     */
    public <K, V> Map<K, V> build() {
        // With load factor 0.75, a size of 12 gives a capacity of 12/0.75+1 = 17, so 12 entries
        // stay below the resize threshold.
        return new HashMap<>((int) (size / 0.75f) + 1);
    }
}
