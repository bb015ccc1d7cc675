package fenrevel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import org.junit.jupiter.api.Test;

class MultiValueAttributeTest {

    @Test
    void theInitialSelectionOfAnAttributePicksItsValue() throws Exception {
        FastHashtable blackboard = new FastHashtable(11);
        HCDataInterface data = (HCDataInterface) Proxy.newProxyInstance(HCDataInterface.class.getClassLoader(),
                new Class[] {HCDataInterface.class}, (proxy, m, a) -> {
                    switch (m.getName()) {
                    case "getAppletParameter": return "tm.initial.MVA_Price".equals(a[0]) ? "Q2" : null;
                    case "getBlackboard": return blackboard;
                    default: return null;
                    }
                });
        MultiValueAttribute type = new MultiValueAttribute();
        type.init("Price", "NUMBER;Q1;Q2;Q3", null, data);
        ComputationalAttribute price = type.getAttributeInstance("10,20,30", blackboard);

        assertEquals(20.0, price.computeValue("Price", null, data, null));
        assertEquals("20.0", price.toString());
    }
}
