/*
 * Tests a consistent hash ring: argument checks, point placement, the hash, lookups with
 * wrap-around, and key movement when nodes are added or deleted. Store records the owner get gives
 * each of 300 keys right after init, then logs every transfer and clear. Each test can then
 * compare the logged moves with a snapshot of owners taken before a change.
 */
package shz.core.alg;

import static org.junit.Assert.*;

import java.util.*;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.Test;

import shz.core.model.tag.zxx.ZLTag;

/** 一致性哈希测试 */
public class ConsistentHashTest {
    /** 测试用存储环：记录每个key所在节点、每次转移和清理 */
    static class Store extends ConsistentHash {
        /**
         * transfer keeps this map current, so later keySupplier calls list each node's present
         * keys.
         */
        final Map<String, String> owner = new HashMap<>();
        final List<String> moves = new ArrayList<>();
        final List<String> cleared = new ArrayList<>();

        Store(String... nodes) {
            super(50, set(nodes), true);
            init();
            for (int i = 0; i < 300; i++)
                owner.put("k" + i, get("k" + i));
        }

        /**
         * push puts the null-data tag at the head so it is served first, and poll gives null once
         * the deque is empty. assertMovedSince requires the moves to be exactly the changed keys,
         * so that tag must produce no transfer.
         */
        @Override
        protected Supplier<ZLTag<String>> keySupplier(String node) {
            // 先给出一个数据为null的标记，最后以null结束
            Deque<ZLTag<String>> tags = owner.keySet().stream().filter(k -> owner.get(k).equals(node))
                    .map(k -> new ZLTag<>(true, k)).collect(Collectors.toCollection(ArrayDeque::new));
            tags.push(new ZLTag<>(true, null));
            return tags::poll;
        }

        @Override
        protected void transfer(String src, String key, String dest) {
            moves.add(src + " " + key + " " + dest);
            owner.put(key, dest);
        }

        @Override
        protected void clear(String node) {
            cleared.add(node);
        }

        /** 断言恰好转移了归属节点与before不同的key，各一次，并返回这些转移 */
        Set<String> assertMovedSince(Map<String, String> before) {
            // Expected moves are the keys whose get result differs from before, in the same "src
            // key dest" form that transfer logs.
            Set<String> expected = before.keySet().stream().filter(k -> !before.get(k).equals(get(k)))
                    .map(k -> before.get(k) + " " + k + " " + get(k)).collect(Collectors.toSet());
            assertEquals(expected, new HashSet<>(moves));
            // Set equality alone would hide a key moved twice, so the sizes must match as well.
            assertEquals(expected.size(), moves.size());
            return expected;
        }
    }

    private static Set<String> set(String... nodes) {
        return new HashSet<>(Arrays.asList(nodes));
    }

    @Test
    public void buildRefusesBadArgumentsAndPlacesNumPointsPerNode() {
        try {
            new ConsistentHash(0, set("a"), false);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("虚拟节点数不能小于1", e.getMessage());
        }
        // null and an empty set are both rejected with the same message.
        for (Set<String> nodes : Arrays.asList(null, set()))
            try {
                new ConsistentHash(1, nodes, false);
                fail();
            } catch (IllegalArgumentException e) {
                assertEquals("节点集不能为空", e.getMessage());
            }
        ConsistentHash ring = new ConsistentHash(3, set("a", "b"), false);
        ring.init();
        // 2 nodes × 3 points gives 6 entries, each keyed at hash(node + "-" + i).
        assertEquals(6, ring.loop.size());
        for (String node : ring.nodes)
            for (int i = 0; i < 3; i++)
                assertEquals(node, ring.loop.get(ring.hash(node + "-" + i)));
    }

    @Test
    public void hashIsUnsignedLittleEndianMd5Prefix() {
        // MD5("a") 以 0c c1 75 b9 开头
        assertEquals(0xB975C10CL, new ConsistentHash(1, set("a"), false).hash("a"));
    }

    @Test
    public void getGivesEqualOrNextPointAndWraps() {
        // hash parses the number before '-', so with one point each, node "100" sits at 100 and
        // node "200" at 200.
        ConsistentHash ring = new ConsistentHash(1, set("100", "200"), false) {
            @Override
            protected long hash(String key) {
                return Long.parseLong(key.split("-")[0]);
            }
        };
        assertNull(ring.get("100"));
        ring.init();
        // 50 maps to the next point, 100, and 100 maps to its equal point. 150 maps to 200, and
        // 250 wraps to the first point, 100.
        assertEquals("100", ring.get("50"));
        assertEquals("100", ring.get("100"));
        assertEquals("200", ring.get("150"));
        assertEquals("100", ring.get("250"));
    }

    /**
     * The timeout stops the test if add or delete keeps waiting for keys that never come.
     */
    @Test(timeout = 10000)
    public void storageRingWithoutKeysStillAddsAndDeletes() {
        // 默认的keySupplier不给出key，返回null的keySupplier被跳过
        for (ConsistentHash ring : Arrays.asList(new ConsistentHash(50, set("a", "b"), true),
                new ConsistentHash(50, set("a", "b"), true) {
                    @Override
                    protected Supplier<ZLTag<String>> keySupplier(String node) {
                        return null;
                    }
                })) {
            ring.init();
            ring.add("d");
            ring.delete("a");
            // After adding d and deleting a, only b and d own points.
            assertEquals(set("b", "d"), new HashSet<>(ring.loop.values()));
        }
    }

    @Test
    public void addTransfersExactlyTheKeysOfTheNewNode() {
        Store ring = new Store("a", "b", "c");
        Map<String, String> before = new HashMap<>(ring.owner);
        // Adding a node that is already present keeps 3×50 points and moves nothing.
        ring.add("a");
        assertEquals(150, ring.loop.size());
        assertTrue(ring.moves.isEmpty());
        ring.add("z");
        // z占有环上最小的点，其区间跨越环的起点
        assertEquals("z", ring.loop.firstEntry().getValue());
        // Every changed key must now belong to z.
        assertTrue(ring.assertMovedSince(before).stream().allMatch(m -> m.endsWith(" z")));
    }

    @Test
    public void deleteTransfersTheNodesKeysToTheirHeirAndClearsTheLast() {
        Store ring = new Store("a", "b", "c");
        Map<String, String> before = new HashMap<>(ring.owner);
        // Deleting an unknown node leaves all 150 points.
        ring.delete("x");
        assertEquals(150, ring.loop.size());
        // c占有环上最小的点，其区间跨越环的起点
        assertEquals("c", ring.loop.firstEntry().getValue());
        ring.delete("c");
        Set<String> moved = ring.assertMovedSince(before);
        assertTrue(moved.stream().allMatch(m -> m.startsWith("c ")));
        // Every key c owned moves exactly once and none stays.
        assertEquals(before.values().stream().filter("c"::equals).count(), moved.size());
        ring.delete("a");
        ring.delete("b");
        // clear runs only for the last node deleted, after which get has no point to return.
        assertEquals(Collections.singletonList("b"), ring.cleared);
        assertNull(ring.get("k0"));
    }
}
