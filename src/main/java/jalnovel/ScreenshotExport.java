/*
 * Applet that shows an export button and, on click, finds a sibling applet on the same page by its
 * name parameter and opens a modal export dialog for it. The watermark and logo images loaded at
 * startup are passed to that dialog. The sibling is looked up once and then cached for later
 * clicks.
 */
package jalnovel;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Enumeration;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class ScreenshotExport extends Applet implements ActionListener {
    private Button exportButton = null;
    private Image watermarkImg = null;	
    private Image logoImg = null;
    private Applet screenshotApplet = null;

    /**
     * Image load failures are only printed, leaving the fields null, and the button then ignores
     * clicks. The label comes from the button_label parameter, with a default when it is absent.
     */
    @Override
    public void init ( ) {
        try{
            if (watermarkImg == null)
                watermarkImg = loadIMG("images/watermark.png");
            if (logoImg == null)
                logoImg = loadIMG("images/hive_logo.png");	
        }catch(Exception e){
            e.printStackTrace();
        }

        setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        String buttonLabel = getParameter("button_label");
        if (buttonLabel == null)
            buttonLabel = "Export Image";
        exportButton = new Button(buttonLabel);
        exportButton.setForeground(Color.black);
        add(exportButton);
        Dimension dBtn = exportButton.getPreferredSize();
        exportButton.setBounds(1, 1, dBtn.width, dBtn.height);

        exportButton.addActionListener(this);
        exportButton.setVisible(true);
    }

    public void actionPerformed(ActionEvent e){
        if(e.getSource() == exportButton){
            // The search runs until a match is found; after that the cached applet is reused.
            if(screenshotApplet==null){
                try{
                    Enumeration<Applet> allapplets =
                            this.getAppletContext().getApplets();
                    while(allapplets.hasMoreElements()) {
                        Applet temp = (Applet) allapplets.nextElement();

                        if ("ScreenshotFixed".equals(temp.getParameter("name"))) {
                            screenshotApplet = temp;
                            break;
                        }
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                    return;
                }
            }

            // Ignores the click silently when the target applet or either image is missing.
            if(screenshotApplet==null || watermarkImg==null || logoImg==null)
                return;

            this.setEnabled(false);
            
            Frame parentFrame = new Frame();
            Dialog exportDialog = new ExportDialog(this, parentFrame,
                "Export Image", true, watermarkImg, logoImg);

            // Centres the dialog vertically on the button's top edge, clamped at zero. For
            // example, a button at y 100 with a 300-high dialog gives -50, which becomes 0.
            Point p = this.exportButton.getLocationOnScreen();
            int hDialog = exportDialog.getSize().height;
            p.y -= hDialog/2;
            
            if(p.x < 0)
                p.x = 0;
            if(p.y < 0)
                p.y = 0;
            
            exportDialog.setLocation(p.x, p.y);
            exportDialog.setVisible(true);
        }
    }

    /**
     * imgName is appended to the code base URL as plain text, so it must be a relative path.
     */
    private Image loadIMG(String imgName) throws Exception{
        URL url = new URL(getCodeBase() + imgName);
        Image img = new ImageIcon(ImageIO.read(url)).getImage();

        return img;
    }
}
