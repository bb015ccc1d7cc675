package app.spec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
            + "<ColorSpec attribute=\"Profit\" color_method=\"NodeColorRange\" color_range=\"ff0000,ffffff,00a000\">"
            + "<option stdev=\"true\" invert=\"true\"/></ColorSpec>"
            + "<CelltextSpec value=\"{TITLE}\"/>"
            + "<FilterSpec type=\"filter\"><FilterDef filterGroup=\"g1\" id=\"f1\" attribute=\"Region\" operation=\"EQ\" invert=\"true\">"
            + "<param value=\"East\"/></FilterDef></FilterSpec>"
            + "<FilterSpec type=\"indicator\"><image_path value=\"images/flag.gif\"/><image_location value=\"BL\"/>"
            + "<FilterDef filterGroup=\"g2\" id=\"i1\" attribute=\"Sales\" operation=\"GT\"><param value=\"100\"/></FilterDef></FilterSpec>"
            + "<FilterGroupSpec name=\"t\" type=\"transparency\" multiSelectOp=\"AND\">"
            + "<FilterDef id=\"t1\" attribute=\"Region\" operation=\"EQ\"><param value=\"West\"/></FilterDef>"
            + "<FilterDef id=\"t2\" attribute=\"Sales\" operation=\"LT\"><param value=\"5\"/></FilterDef></FilterGroupSpec>"
            + "<FilterSpec type=\"popupnotes\"><display_string value=\"Look: {TITLE}\"/>"
            + "<FilterDef filterGroup=\"p\" id=\"n1\" attribute=\"Profit\" operation=\"LT\"><param value=\"0\"/></FilterDef></FilterSpec>"
            + "</ControlSpec>";

    @Test
    void parsesEachPartOfAControlSpec() {
        SpecCollector specs = new SpecParser().parse(SPEC);

        assertEquals("Region;c=ffffff|{AUTO_ENUM_LIST}^Sector;|;Big;big ones;GT;100|;Rest;others;ELSE|"
                + "^Store;|GROUP_SOURCE;NAME;OP;VALS;stores.csv;GP_TYPE;f", specs.formatGroupSpecs());
        assertEquals("Sales^l^i^r2", specs.getSizeSpec().toString());
        assertEquals("Profit^NodeColorRange^pff0000,ffffff,00a000^s^i", specs.getNodeColorRange().toString());
        assertEquals("{TITLE}", specs.getTextValue().toString());

        assertEquals(3, specs.getFilterSpecs().size());
        FilterSpec filter = specs.getFilterSpecs().get(0);
        FilterDef def = filter.getFilterDef();
        assertEquals("filter", filter.getType());
        assertEquals(FilterDef.class, def.getClass());
        assertEquals("g1 f1 Region EQ true", def.getFilterGroup() + " " + def.getId() + " " + def.getAttribute()
                + " " + def.getOperation() + " " + def.isInvert());
        assertArrayEquals(new String[] {"East"}, def.getParams());

        FilterSpec indicator = specs.getFilterSpecs().get(1);
        assertEquals("indicator", indicator.getType());
        PositionedFilterDef positioned = (PositionedFilterDef) indicator.getFilterDef();
        assertEquals("images/flag.gif", positioned.getLabel());
        assertEquals(4, positioned.getPosition());
        assertEquals("i1", positioned.getId());
        assertArrayEquals(new String[] {"100"}, positioned.getParams());

        FilterSpec notes = specs.getFilterSpecs().get(2);
        assertEquals("popupnotes", notes.getType());
        LabeledFilterDef labeled = (LabeledFilterDef) notes.getFilterDef();
        assertEquals("Look: {TITLE}", labeled.getLabel());
        assertEquals("Profit", labeled.getAttribute());

        assertEquals(1, specs.getFilterGroups().size());
        FilterGroup group = specs.getFilterGroups().get(0);
        assertEquals("t transparency AND", group.getName() + " " + group.getType() + " " + group.getMultiSelectOp());
        assertEquals(2, group.getFilterDefs().size());
        assertArrayEquals(new String[] {"5"}, group.getFilterDefs().get(1).getParams());
    }

    @Test
    void aSingleGroupBelowTheTopIsPlacedAtItsLevel() {
        SpecCollector specs = new SpecParser().parse("<ControlSpec><HierarchySpec>"
                + "<GroupSpec attribute=\"Region\" level=\"2\" enum=\"true\"/></HierarchySpec></ControlSpec>");

        assertEquals("Region;|{AUTO_ENUM_LIST}`atLevel=2", specs.formatGroupSpecs());
        assertTrue(specs.getFilterSpecs().isEmpty());
    }
}
