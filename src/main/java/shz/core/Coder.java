package shz.core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 编码工具
 */
public final class Coder {
    private Coder() {
    }

    /**
     * 摘要
     *
     * @param data      数据
     * @param algorithm 算法名，如MD5
     * @return 摘要
     */
    public static byte[] hash(byte[] data, String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
