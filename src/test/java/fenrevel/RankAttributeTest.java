/*
 * Ranks ten leaf sales values with RankAttribute and checks the rank each leaf gets under a
 * largest-first and a smallest-first spec.
 */
package fenrevel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RankAttributeTest {

    static final double[] SALES = {4, 8, 1, 8, 6, 3, 10, 2, 7, 5};

    /**
     * Each leaf hangs under one root node; init and setup both run before computeValue is asked
     * for any leaf.
     */
    double[] ranks(String spec) {
        NodeInterface[] leaves = new NodeInterface[SALES.length];
        for (int i = 0; i < SALES.length; i++) leaves[i] = BasicAggregatesTest.leaf(SALES[i]);
        HCDataInterface data = BasicAggregatesTest.data(BasicAggregatesTest.node(0, leaves), leaves);
        RankAttribute rank = new RankAttribute();
        rank.init("SalesRank", spec, null, data);
        rank.setup("SalesRank", data, null);
        double[] out = new double[leaves.length];
        for (int i = 0; i < leaves.length; i++) out[i] = rank.computeValue("SalesRank", leaves[i], data, null);
        return out;
    }

    @Test
    void ranksLargestFirstSharingTies() {
        // Largest first: 10 ranks 1, both 8s share 2, so 7 gets 4, and 1 comes last at 10.
        assertEquals(java.util.Arrays.toString(new double[] {7, 2, 10, 2, 5, 8, 1, 9, 4, 6}),
                java.util.Arrays.toString(ranks("Sales;L;A")));
    }

    @Test
    void ranksSmallestFirstWithS() {
        // Smallest first, each value from 1 to 7 is its own rank, the two 8s share 8 and 10 gets
        // 10.
        assertEquals(java.util.Arrays.toString(new double[] {4, 8, 1, 8, 6, 3, 10, 2, 7, 5}),
                java.util.Arrays.toString(ranks("Sales;S;A")));
    }
}
