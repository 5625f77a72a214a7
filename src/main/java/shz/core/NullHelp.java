package shz.core;

import java.util.Collection;

/**
 * 空值判断
 */
public final class NullHelp {
    private NullHelp() {
    }

    /**
     * 集合是否为空
     *
     * @param c 集合
     * @return 为null或没有元素时为true
     */
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
