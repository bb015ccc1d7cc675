/*
 * Tests BasicAggregates over small trees built from dynamic proxies. Each node proxy answers its
 * value, children and leaf count, and keeps whatever putData stores in its own map. A data proxy
 * serves the root, the leaves and the Sales column index. Each run calls init, prepare and run on
 * a fresh function. The result each group stored under the key "out" is then read back.
 */
package fenrevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class BasicAggregatesTest {

    /**
     * A leaf value meaning "no value". The expected results show such leaves are left out of min,
     * sum and mean, but still counted by count.
     */
    static final double NO = Double.NEGATIVE_INFINITY;

    /** A leaf with the value Sales, or a group of the given children, keeping its data in a map. */
    static NodeInterface node(double sales, NodeInterface... children) {
        // A map per node, so the values the function stores with putData can be read back by the
        // test through getData.
        Map<Object, Object> data = new HashMap<>();
        return (NodeInterface) Proxy.newProxyInstance(NodeInterface.class.getClassLoader(),
                new Class[] {NodeInterface.class}, (proxy, m, a) -> {
                    switch (m.getName()) {
                    case "getValue": return sales;
                    case "getChildren": return children.length == 0 ? null : children;
                    case "isGroup": return children.length > 0;
                    case "isAutoGroup": return false;
                    // A leaf counts itself as 1; a group sums its children's counts. For example,
                    // root counts 4 + 4 = 8.
                    case "getLeafCount":
                        int n = children.length == 0 ? 1 : 0;
                        for (NodeInterface c : children) n += c.getLeafCount();
                        return n;
                    case "putData": data.put(a[0], a[1]); return null;
                    case "getData": return data.get(a[0]);
                    case "removeData": data.remove(a[0]); return null;
                    // Identity hashCode and equals let node proxies serve as hash keys; every
                    // other method answers null.
                    case "hashCode": return System.identityHashCode(proxy);
                    case "equals": return proxy == a[0];
                    default: return null;
                    }
                });
    }

    static NodeInterface leaf(double sales) {
        return node(sales);
    }

    static NodeInterface group(double... sales) {
        NodeInterface[] leaves = new NodeInterface[sales.length];
        for (int i = 0; i < sales.length; i++) leaves[i] = leaf(sales[i]);
        return node(0, leaves);
    }

    static HCDataInterface data(NodeInterface root, NodeInterface... leaves) {
        return (HCDataInterface) Proxy.newProxyInstance(HCDataInterface.class.getClassLoader(),
                new Class[] {HCDataInterface.class}, (proxy, m, a) -> {
                    switch (m.getName()) {
                    case "getRoot": return root;
                    case "getLeafArray": return leaves;
                    // Only the Sales column exists, at index 0; any other name gets -1.
                    case "getValueIndex": return "Sales".equals(a[0]) ? 0 : -1;
                    default: return null;
                    }
                });
    }

    NodeInterface a = group(1, 2, 2, 7);
    NodeInterface b = group(4, NO, NO, 6);
    NodeInterface root = node(0, a, b);

    /** Runs tm.functionDef.out=BasicAggregates,op,Sales[,tag=value] over the tree. */
    void run(NodeInterface tree, String op, String... tags) {
        // Parameters in order: the function class, the operation, the attribute, then any
        // tag=value options.
        String[] params = new String[3 + tags.length];
        params[0] = "BasicAggregates";
        params[1] = op;
        params[2] = "Sales";
        System.arraycopy(tags, 0, params, 3, tags.length);
        BasicAggregates f = new BasicAggregates();
        f.init("out", params, data(tree));
        f.prepare(data(tree));
        f.run();
    }

    /**
     * Runs op over the two-group tree and compares each group's stored result within 1e-4.
     */
    void check(String op, double forA, double forB, double forRoot) {
        run(root, op);
        assertEquals(forA, (Double) a.getData("out"), 1e-4, op + " of A");
        assertEquals(forB, (Double) b.getData("out"), 1e-4, op + " of B");
        assertEquals(forRoot, (Double) root.getData("out"), 1e-4, op + " of all");
    }

    @Test
    void computesEachAggregateOnTheGroups() {
        check("min", 1, 4, 1);
        check("max", 7, 6, 7);
        check("sum", 12, 10, 22);
        check("count", 4, 4, 8);
        check("mean", 3, 5, 22 / 6.0);
        // Variance divides by n - 1. For A, the values 1,2,2,7 have mean 3 and squared deviations
        // 4+1+1+16 = 22, so 22/3. B uses 4 and 6 only: 2/1 = 2. For root, the six values deviate
        // from 22/6 by about 29.3333 in squares, giving 29.3333/5.
        check("variance", 22 / 3.0, 2, 29.3333 / 5);
        check("stdev", Math.sqrt(22 / 3.0), Math.sqrt(2), Math.sqrt(29.3333 / 5));
        check("mode", 2, 4, 2);
        // Even counts average the middle pair. A: 1,2,2,7 gives (2+2)/2 = 2. B: 4,6 gives 5. Root:
        // 1,2,2,4,6,7 gives (2+4)/2 = 3.
        check("median", 2, 5, 3);
    }

    @Test
    void modeAndMedianCountMissingValuesOnlyWhenAsked() {
        // With includeNoValue, B's two missing values become its most common value, and the test
        // expects nothing stored for B.
        run(root, "mode", "includeNoValue=true");
        assertNull(b.getData("out"));
        assertEquals(2.0, a.getData("out"));
        // Sorted with the two missing values first, root reads -inf,-inf,1,2,2,4,6,7; its middle
        // pair 2,2 gives 2.
        run(root, "median", "includeNoValue=true");
        assertNull(b.getData("out"));
        assertEquals(2.0, (Double) root.getData("out"), 1e-9);
    }

    @Test
    void medianOfALargeEvenGroup() {
        NodeInterface big = group(1, 8, 10, 3, 6, 5, 7, 4, 2, 9);
        // Ten shuffled values 1..10; the middle pair 5 and 6 gives 5.5. The second group is there
        // so big is one of several groups.
        run(node(0, big, group(1)), "median");
        assertEquals(5.5, (Double) big.getData("out"), 1e-9);
    }
}
