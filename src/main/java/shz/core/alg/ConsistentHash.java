/*
 * Maps string keys to nodes on a hash ring holding num virtual points per node, stored in a
 * concurrent sorted map from a 32-bit MD5-derived value to the node name. After construction, init
 * must run before get returns anything. get walks clockwise from the key's hash to the next point,
 * wrapping past the largest point to the smallest. add and delete change the ring and the shared
 * nodes set. When storage is true, they also work out which hash ranges change owner and pass each
 * affected key from keySupplier to transfer, both of which subclasses override.
 */
package shz.core.alg;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.LongPredicate;
import java.util.function.Supplier;

import shz.core.Coder;
import shz.core.NullHelp;
import shz.core.ToMap;
import shz.core.model.tag.zxx.ZLTag;
import shz.core.model.tag.zxx.ZStringTag;

/**
 * 一致性哈希
 */
public class ConsistentHash {
    /** 虚拟节点数 */
    protected final int num;
    /** 源节点集合 */
    protected final Set<String> nodes;
    /** 是否需要存储数据功能的支持 */
    private final boolean storage;
    /** 循环 */
    protected final ConcurrentSkipListMap<Long, String> loop;

    /**
     * @param num      虚拟节点数
     * @param nodes    源节点集合
     * @param storage  是否需要存储数据功能的支持
     */
    public ConsistentHash(int num, Set<String> nodes, boolean storage) {
        // Rejects a zero or negative count, since each node needs at least one ring point.
        if (num <= 0)
            throw new IllegalArgumentException("虚拟节点数不能小于1");
        if (NullHelp.isEmpty(nodes))
            throw new IllegalArgumentException("节点集不能为空");
        this.num = num;
        // The set itself is kept, not a copy, so add and delete change the caller's set.
        this.nodes = nodes;
        this.storage = storage;
        loop = new ConcurrentSkipListMap<>();
    }

    /**
     * 初始化
     */
    public final void init() {
        // Each node gets points named node-0 through node-(num-1), hashed independently.
        nodes.forEach(node -> {
            for (int i = 0; i < num; i++)
                loop.put(hash(joint(node, i)), node);
        });
    }

    /**
     * 连接字符串
     */
    private String joint(String node, int i) {
        return node + "-" + i;
    }

    /**
     * hash算法，默认MD5
     */
    protected long hash(String key) {
        byte[] bytes = Coder.hash(key.getBytes(StandardCharsets.UTF_8), "MD5");
        // Reads the first four digest bytes little-endian into a non-negative long below 2^32, for
        // example bytes 01 02 03 04 give 0x04030201.
        return ((long) (bytes[3] & 0xFF) << 24) | ((bytes[2] & 0xFF) << 16) | ((bytes[1] & 0xFF) << 8) | (bytes[0] & 0xFF);
    }

    /**
     * 获取key的缓存节点
     *
     * @param key key
     * @return 缓存节点
     */
    public final String get(String key) {
        // The ring is empty after the last node is deleted, so null is returned then.
        return loop.isEmpty() ? null : ceiling(hash(key));
    }

    /**
     * 获取一个哈希值的缓存节点
     *
     * @param hash 哈希
     * @return 缓存节点
     */
    private String ceiling(long hash) {
        String node = loop.get(hash);
        // With points 10, 50 and 90, hash 95 has no ceiling key and wraps to point 10, while hash
        // 50 is taken directly.
        if (node == null && !loop.containsKey(hash)) {
            Long ceilingKey = loop.ceilingKey(hash);
            return loop.get(ceilingKey == null ? loop.firstKey() : ceilingKey);
        }
        return node;
    }

    /**
     * 删除一个节点
     *
     * @param node 节点
     */
    public final void delete(String node) {
        // An unknown node leaves the ring and data untouched.
        if (!nodes.remove(node))
            return;
        if (nodes.isEmpty()) {
            loop.clear();
            clear(node);
            return;
        }
        // 获取需要删除节点的hash
        long[] hashes = new long[num];
        // Hashes are kept so each removed point's range can be rebuilt against the remaining ring.
        for (int i = 0; i < num; i++) {
            hashes[i] = hash(joint(node, i));
            loop.remove(hashes[i]);
        }
        // 搬运数据
        if (!storage)
            return;
        Supplier<ZLTag<String>> keySupplier = keySupplier(node);
        if (keySupplier == null)
            return;
        Map<String, LongPredicate> map = ToMap.get(nodes.size()).build();
        for (int i = 0; i < num; i++) {
            long hash = hashes[i];
            // The removed point owned (predecessor, hash], for example predecessor 4000000000 and
            // hash 100 wrap, giving v above 4000000000 or v at most 100.
            long floorKey = floorKey(hash);
            // 区间跨越环的起点时需要回绕
            LongPredicate predicate = floorKey < hash ? v -> v > floorKey && v <= hash
                    : v -> v > floorKey || v <= hash;
            String ceiling = ceiling(hash);
            LongPredicate oldPredict = map.get(ceiling);
            // A successor can inherit several ranges, so their tests are ORed into one predicate
            // per destination node.
            map.put(ceiling, oldPredict == null ? predicate
                    : v -> oldPredict.test(v) || predicate.test(v));
        }
        String[] ceilings = new String[map.size()];
        LongPredicate[] predicates = new LongPredicate[map.size()];
        int i = 0;
        for (Map.Entry<String, LongPredicate> kv : map.entrySet()) {
            ceilings[i] = kv.getKey();
            predicates[i++] = kv.getValue();
        }
        ZLTag<String> tag;
        // Keys are pulled until the supplier gives null or a tag whose isTag is false, and null
        // keys are skipped.
        while ((tag = keySupplier.get()) != null && tag.isTag()) {
            String key = tag.getData();
            if (key == null)
                continue;
            long hash = hash(key);
            // i now holds the number of destinations, and the first range that matches picks the
            // target.
            for (int j = 0; j < i; j++)
                if (predicates[j].test(hash)) {
                    transfer(node, key, ceilings[j]);
                    break;
                }
        }
    }

    /**
     * 清理数据
     *
     * @param node 节点
     */
    protected void clear(String node) {

    }

    /**
     * 不大于某一个hash的最大key，没有则取最后一个key
     */
    private long floorKey(long hash) {
        Long floorKey = loop.floorKey(hash);
        // No point at or below the hash means its predecessor wraps to the largest point.
        return floorKey == null ? loop.lastKey() : floorKey;
    }

    /**
     * key供应器（storage为true时才会使用）
     *
     * @param node 节点
     * @return key供应器
     */
    protected Supplier<ZLTag<String>> keySupplier(String node) {
        return ZStringTag::new;
    }

    /**
     * 转移数据
     *
     * @param src  源节点
     * @param key  需要转移的key
     * @param dest 目标节点
     */
    protected void transfer(String src, String key, String dest) {

    }

    /**
     * 追加一个节点
     *
     * @param node 节点
     */
    public final void add(String node) {
        // Re-adding an existing node is ignored, so its points are never duplicated.
        if (nodes.contains(node))
            return;
        long[] hashes = new long[num];
        for (int i = 0; i < num; i++) hashes[i] = hash(joint(node, i));
        Map<String, LongPredicate> map = null;
        // 转移数据
        if (storage && !nodes.isEmpty()) {
            map = ToMap.get(nodes.size()).build();
            for (int i = 0; i < num; i++) {
                long hash = hashes[i];
                long floorKey = floorKey(hash);
                // 区间跨越环的起点时需要回绕
                LongPredicate predicate = floorKey < hash ? v -> v > floorKey && v <= hash
                        : v -> v > floorKey || v <= hash;
                String ceiling = ceiling(hash);
                LongPredicate oldPredict = map.get(ceiling);
                map.put(ceiling, oldPredict == null ? predicate
                        : v -> oldPredict.test(v) || predicate.test(v));
            }
        }
        // Inserting only now keeps the new node from owning its own ranges during the computation
        // above.
        nodes.add(node);
        for (int i = 0; i < num; i++)
            loop.put(hashes[i], node);
        if (map != null)
            map.forEach((ceiling, predicate) -> {
                Supplier<ZLTag<String>> keySupplier = keySupplier(ceiling);
                if (keySupplier == null)  // 容错处理
                    return;
                ZLTag<String> tag;
                while ((tag = keySupplier.get()) != null && tag.isTag()) {
                    String key = tag.getData();
                    if (key == null || !predicate.test(hash(key)))
                        continue;
                    transfer(ceiling, key, node);
                }
            });
    }
}
