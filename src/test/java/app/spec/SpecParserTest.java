/*
 * Checks that SpecParser turns an XML control spec into the strings the treemap reads. The group
 * specs come out as one string, one entry per GroupSpec joined by '^'. The size and colour specs
 * print in short '^'-separated forms. A lone group carries its level only when one is given.
 */
package app.spec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SpecParserTest {

    static final String SPEC = "<ControlSpec>"
            + "<HierarchySpec>"
            + "<GroupSpec attribute=\"Region\" level=\"1\" enum=\"true\"><option background_color=\"ffffff\"/></GroupSpec>"
            + "<GroupSpec attribute=\"Sector\" level=\"2\">"
            + "<SubGroupSpec><label value=\"Big\"/><description value=\"big ones\"/><operation value=\"GT\"/><param value=\"100\"/></SubGroupSpec>"
            + "<SubGroupSpec><label value=\"Rest\"/><description value=\"others\"/><operation value=\"ELSE\"/></SubGroupSpec>"
            + "</GroupSpec>"
            + "<GroupSpec attribute=\"Store\" level=\"3\" gpdataFile=\"stores.csv\"/>"
            + "</HierarchySpec>"
            + "<SizeSpec attribute=\"Sales\" size_alg=\"log\" cell_ratio=\"2\" invert=\"true\"/>"
            + "<ColorSpec attribute=\"Profit\" color_method=\"NodeColorRange\" color_range=\"default\">"
            + "<option stdev=\"true\" invert=\"true\"/></ColorSpec>"
            + "</ControlSpec>";

    @Test
    void formatsTheHierarchySizeAndColourSpecsForTheTreemap() {
        SpecCollector specs = new SpecParser().parse(SPEC);

        // Region's enum gives {AUTO_ENUM_LIST}, and its background_color option gives c=ffffff.
        // Each Sector subgroup follows as ";label;description;operation", with ";param" only when
        // a param is given, closed by '|'. Store's gpdataFile yields the GROUP_SOURCE entry that
        // names stores.csv.
        assertEquals("Region;c=ffffff|{AUTO_ENUM_LIST}^Sector;|;Big;big ones;GT;100|;Rest;others;ELSE|"
                + "^Store;|GROUP_SOURCE;NAME;OP;VALS;stores.csv;GP_TYPE;f", specs.formatGroupSpecs());
        // size_alg log prints as l, invert as i, and cell_ratio 2 as r2, after the attribute.
        assertEquals("Sales^l^i^r2", specs.getSizeSpec().toString());
        // color_range default prints as pdefault; the option's stdev and invert print as s and i.
        assertEquals("Profit^NodeColorRange^pdefault^s^i", specs.getNodeColorRange().toString());
    }

    @Test
    void aSingleGroupIsPlacedAtItsLevelOrWithoutOneAtTheTop() {
        SpecCollector specs = new SpecParser().parse("<ControlSpec><HierarchySpec>"
                + "<GroupSpec attribute=\"Region\" level=\"2\" enum=\"true\"/></HierarchySpec></ControlSpec>");

        // With one GroupSpec only, a given level is appended as `atLevel=2; with no level
        // attribute nothing is appended.
        assertEquals("Region;|{AUTO_ENUM_LIST}`atLevel=2", specs.formatGroupSpecs());
        assertEquals("Region;|{AUTO_ENUM_LIST}", new SpecParser().parse("<ControlSpec><HierarchySpec>"
                + "<GroupSpec attribute=\"Region\" enum=\"true\"/></HierarchySpec></ControlSpec>").formatGroupSpecs());
    }
}
