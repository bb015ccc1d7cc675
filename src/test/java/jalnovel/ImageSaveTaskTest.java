/*
 * Opens the example page, waits on the treemap loader through TreemapPageTest.treemapLoader, then
 * runs ImageSaveTask twice on that loader: once to SVG, checked for its width, every city label, a
 * red fill and the tagline, and once to PDF at 800 by 500, whose first content stream is inflated
 * and checked for its text runs and a red fill.
 */
package jalnovel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.Inflater;

import fenrevel.HoneycombLoader;
import fenrevel.TreemapPageTest;
import host.AppletHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Exports the example page's treemap through ImageSaveTask and HoneycombLoader.exportSVG, without the dialogs. */
class ImageSaveTaskTest {

    /**
     * The eight cell titles, each expected as an SVG text element; they are the 8 in the PDF's
     * text count.
     */
    static final String[] CITIES = {"San Francisco", "Los Angeles", "Seattle", "Denver", "New York", "Boston", "Philadelphia", "Atlanta"};
    AppletHost host;

    @AfterEach
    void close() {
        if (host != null)
            host.close();
    }

    @Test
    void exportsTheTreemapAsSvgWithItsCellsAndAsPdf() throws Exception {
        host = new AppletHost("examples/treemap.html").open();
        HoneycombLoader loader = TreemapPageTest.treemapLoader(host);
        File svg = File.createTempFile("treemap", ".svg"), pdf = File.createTempFile("treemap", ".pdf");

        new ImageSaveTask("Tagline", "SVG", "", "", null, loader, svg, null, null, null).run();
        String text = new String(Files.readAllBytes(svg.toPath()), "UTF-8");
        assertTrue(text.contains("width=\"640\""), text);
        for (String city : CITIES)
            assertTrue(text.contains(">" + city + "</text"), city);
        assertTrue(text.contains("style=\"fill:red; stroke:none;\""));    // San Francisco, the biggest loss
        assertTrue(text.contains("Treemap interface created by Northwind Labs"));

        new ImageSaveTask("Tagline", "PDF", "800", "500", null, loader, pdf, null, null, null).run();
        byte[] bytes = Files.readAllBytes(pdf.toPath());
        assertTrue(new String(bytes, 0, 8, "ISO-8859-1").startsWith("%PDF-"));
        String page = content(bytes);
        // Splitting on "] TJ" gives one piece more than there are TJ operators, so length - 1
        // counts them: 8 + 2 + 1 = 11.
        assertEquals(8 + 2 + 1, page.split("\\] TJ").length - 1, page);    // a text per cell, two group titles, the tagline
        // In PDF, "1 0 0 rg" sets the fill colour to pure red.
        assertTrue(page.contains("1 0 0 rg"), page);
    }

    /** The page's content stream, inflated. */
    private static String content(byte[] pdf) throws Exception {
        // ISO-8859-1 maps each byte to one char, so indices in s are byte offsets into pdf.
        String s = new String(pdf, "ISO-8859-1");
        // The data begins after the line break that follows the first "stream" keyword, so only
        // that stream is read.
        int start = s.indexOf('\n', s.indexOf("stream")) + 1;
        Inflater inflater = new Inflater();
        inflater.setInput(pdf, start, s.indexOf("endstream", start) - start);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!inflater.finished())
            out.write(buf, 0, inflater.inflate(buf));
        return out.toString("ISO-8859-1");
    }
}
