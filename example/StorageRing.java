/*
 * Keeps keys in memory per node on a consistent hash ring: put stores each key in the set of the
 * node that get picks, and keys creates a node's set in data on first use. keySupplier, transfer
 * and clear are the hooks the ring calls when nodes are added or deleted, reading from, moving
 * between or dropping these sets. main places twelve keys on three nodes and prints after each
 * change.
 */
import java.util.*;
import java.util.function.Supplier;

import shz.core.alg.ConsistentHash;
import shz.core.model.tag.zxx.ZLTag;
import shz.core.model.tag.zxx.ZStringTag;

/**
 * 存储示例：每个节点的key保存在内存中，节点增删时由一致性哈希搬运
 */
public class StorageRing extends ConsistentHash {
    /** 节点 -> 其保存的key */
    private final Map<String, Set<String>> data = new HashMap<>();

    public StorageRing(Set<String> nodes) {
        // 100 points per node, with the flag set to true as in the tests' storage rings.
        super(100, nodes, true);
    }

    /**
     * 把key存到get给出的节点
     */
    void put(String key) {
        keys(get(key)).add(key);
    }

    private Set<String> keys(String node) {
        return data.computeIfAbsent(node, n -> new TreeSet<>());
    }

    @Override
    protected Supplier<ZLTag<String>> keySupplier(String node) {
        // Iterates a copy because transfer may remove keys from this same set while the supplier
        // is still handing them out. Once the copy runs out, it returns a ZStringTag, whose flag
        // is false.
        Iterator<String> it = new ArrayList<>(keys(node)).iterator();
        return () -> it.hasNext() ? new ZLTag<>(true, it.next()) : new ZStringTag();
    }

    @Override
    protected void transfer(String src, String key, String dest) {
        keys(src).remove(key);
        keys(dest).add(key);
    }

    @Override
    protected void clear(String node) {
        data.remove(node);
    }

    /**
     * 打印每个节点的key，以及有多少key正在get指向的节点上
     */
    void print(String step) {
        System.out.println(step);
        new TreeSet<>(nodes).forEach(node -> System.out.println("  " + node + " " + keys(node)));
        long all = data.values().stream().mapToLong(Set::size).sum();
        // placed counts the keys whose stored node is still the one get picks, so it equals all
        // when every move matched get.
        long placed = data.entrySet().stream()
                .mapToLong(e -> e.getValue().stream().filter(k -> e.getKey().equals(get(k))).count()).sum();
        System.out.println("  " + placed + " of " + all + " keys where get points");
    }

    public static void main(String[] args) {
        StorageRing ring = new StorageRing(new HashSet<>(Arrays.asList("node-a", "node-b", "node-c")));
        // init must come before put, because get gives null on a ring that has not been
        // initialised.
        ring.init();
        for (int i = 0; i < 12; i++)
            ring.put("key-" + i);
        ring.print("init");
        ring.add("node-d");
        ring.print("add node-d");
        ring.delete("node-b");
        ring.print("delete node-b");
        // Loops over a copy of nodes, so delete can change the field during the loop.
        for (String node : new ArrayList<>(ring.nodes))
            ring.delete(node);
        ring.print("delete the rest");
        System.out.println("get(key-0) = " + ring.get("key-0"));
    }
}
