/*
 * Renders the applet's picture as a PNG, SVG or PDF file on a background thread, after adding
 * either a watermark or a tagline. run works in two guarded stages. The first builds the picture:
 * a raster from the given capture or a screen grab for PNG, or SVG drawing through exportSVG for
 * SVG and PDF. The second writes it with ImageIO, the Batik SVG streamer or a PDF transcoder. Each
 * stage shows an error popup and rethrows, so the outer handler records the message, deletes a
 * partly written file, and still closes the progress dialog and releases the images and SVG
 * graphics.
 */
package jalnovel;

import fenrevel.HoneycombLoader;

import java.applet.Applet;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ReplicateScaleFilter;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGeneratorContext;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.fop.svg.PDFTranscoder;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class ImageSaveTask implements Runnable {

    private String type;
    private String imgFormat;
    private String widthStr;
	private String heightStr;
    private ProgressDialog pgdlg;
	private Applet mainApplet;
    private File file;
	/**
	 * Raster being exported: either the capture passed in or a screen grab taken in run when that
	 * is null. drawWatermark paints onto it in place.
	 */
	private BufferedImage img = null;
	/**
	 * Built by drawTagline as the screenshot with the tagline strip stacked beneath it; the
	 * Tagline option writes this instead of img.
	 */
	private BufferedImage withTagline = null;
	private Image watermarkImg;	
    private Image logoImg;
    /**
     * Both the document and its generator are set by createSvgGraphics and must exist before any
     * drawSvg method or the SVG/PDF write stage runs.
     */
    private Document svgDocument = null;
	private SVGGraphics2D svgGraphics = null;
	/**
	 * Output size in user units for SVG and PDF; imgHeight2 is the taller height that includes the
	 * tagline band, and only drawSvgTagline sets it.
	 */
	private int imgWidth, imgHeight, imgHeight2;
    /**
     * Set as the generator comment in createSvgGraphics, so it is written into the SVG output.
     */
    private String copyrightNotice = 
			"Copyright (c) 2010 Northwind Labs. ALL RIGHTS RESERVED. Published in " +
			"the U.S.A. No part of this software may be reproduced, stored in a " +
			"retrieval system, or transmitted in any form or by any means, electronic, " +
			"mechanical, photocopying, recording, or otherwise without the prior " +
			"written permission of the publisher.  Unauthorized reproduction or " +
			"distribution of this software, or any portion thereof, will be " +
            "prosecuted to the maximum extent possible under the law and may result " +
			"in civil and criminal penalties.";

    /**
     * Only stores the settings; no drawing or I/O happens until run. type picks Watermark or
     * Tagline and imgFormat picks PNG, SVG or PDF.
     */
    public ImageSaveTask(String type, String imgFormat, String widthStr, String heightStr, 
			 ProgressDialog pgdlg, Applet mainApplet, File file,
             Image wm, Image logo, BufferedImage capture) {
        this.type=type;
        this.imgFormat=imgFormat;
        this.widthStr = widthStr;
		this.heightStr = heightStr;
        this.pgdlg = pgdlg;
        this.mainApplet = mainApplet;
        this.file = file;
        this.watermarkImg = wm;
        this.logoImg = logo;
		this.img = capture;
	}
	
	public void run(){
		OutputStream fos = null;
		OutputStreamWriter osw = null;
		String errMsg = null;
		try{
			try{
				if("PNG".equals(imgFormat)){
					// PNG output needs a raster, so when no capture was supplied the applet's
					// screen area is grabbed.
					if(img == null)
						img = captureScreen();

					if("Watermark".equals(type)){					
						drawWatermark();
					}else if("Tagline".equals(type)){					
						drawTagline();
					}				
				}else if ("SVG".equals(imgFormat) || "PDF".equals(imgFormat)){
					
					// The applet's own drawing must be in the generator first so the watermark or
					// tagline is drawn over it.
					createSvgGraphics();
					if("Watermark".equals(type)){
						drawSvgWatermark();
					}else if("Tagline".equals(type)){					
						drawSvgTagline();				
					}

				}
				System.out.println("Rendering image...");
				reportProgress("Saving image...", 0.5);
			}catch(OutOfMemoryError ex){
				reportProgress("Image not saved. Please see popup for details.", 0.8);
				JOptionPane.showMessageDialog(null,
						"It looks like you've tried to save a big image!\n\n"+
						"At this time, you don't have enough memory to save an image of this size.\n"+
						"Try closing other programs, or try reducing the width and height of the image.\n\n"+
						"Technical Details:\n     java.lang.OutOfMemory",
							"", JOptionPane.ERROR_MESSAGE);
				// Turned into an Exception so the outer handler sets errMsg, which later triggers
				// deletion of any partial file.
				throw new Exception("java.lang.OutOfMemoryError.");
			}catch(Exception ex){
				reportProgress("Error: "+ex.getMessage(), 0.8);
				JOptionPane.showMessageDialog(null,
						"Unable to save image. Error: "+ex.getMessage(),
							"", JOptionPane.ERROR_MESSAGE);
                // Rethrowing skips the write stage entirely.
                throw ex;
			}
			
			try{
				if("PNG".equals(imgFormat)){
					if("Watermark".equals(type)){
					    ImageIO.write(img, "png", file);
					}else if("Tagline".equals(type)){
						ImageIO.write(withTagline, "png", file);
					}
					reportProgress("Saving image...", 0.8);
					reportProgress("Image saved.", 1);
					System.out.println("Image saved.");
				}else if ("SVG".equals(imgFormat) || "PDF".equals(imgFormat)){
					// set the SVG canvas size, including the tagline
					// if option was Tagline
					if("Tagline".equals(type)){
						// drawSvgTagline draws below imgHeight, so tagline output uses the taller
						// imgHeight2.
						svgGraphics.setSVGCanvasSize(new Dimension(imgWidth, imgHeight2));
					}
					else{
						svgGraphics.setSVGCanvasSize(new Dimension(imgWidth, imgHeight));
					}

					// The viewBox spans the whole canvas, e.g. "0 0 800 600" for an 800 by 600
					// export, matching the canvas size set just above.
					String sizeString = "0 0 " + imgWidth + " " + imgHeight;
					if("Tagline".equals(type)){
						sizeString = "0 0 " + imgWidth + " " + imgHeight2;
					}
					Element root = svgGraphics.getRoot();
					root.setAttributeNS(null, "viewBox", sizeString);

					if("Watermark".equals(type)){
						// the watermark text is in the last group
						NodeList gNodes = root.getElementsByTagName("g");
						int len = gNodes.getLength();
						Element g4 = (Element) gNodes.item(len-1);
						// This relies on drawSvgWatermark running after exportSVG, which makes the
						// watermark's group the last one. With fill none and a gray stroke the
						// text shows as an outline only.
						g4.setAttributeNS(null, "fill", "none");
						Element text = (Element) g4.getElementsByTagName("text").item(0);
						text.setAttributeNS(null, "stroke", "gray");
					}

					// The stream is opened only here, so a failure earlier leaves fos null, and
					// the finally block then neither closes nor deletes a file.
					fos = new FileOutputStream(file);

					if ("SVG".equals(imgFormat)){
						osw = new OutputStreamWriter(fos, "UTF-8");						
						// Streams the generator's root element as UTF-8; the true argument tells
						// Batik to use CSS style attributes.
						svgGraphics.stream(root, osw, true, false);
						reportProgress("Saving image...", 0.8);
						reportProgress("Image saved.", 1);
						System.out.println("Image saved.");
					}
					else if ("PDF".equals(imgFormat)){

						// The transcoder reads svgDocument, whose own svg element is still empty.
						// It is therefore given explicit width, height and viewBox, and the drawn
						// root is moved inside it.
						Element documentElement = svgDocument.getDocumentElement();

						documentElement.setAttributeNS(null, "width", String.valueOf(imgWidth));

						if("Tagline".equals(type)){
							documentElement.setAttributeNS(null, "height", String.valueOf(imgHeight2));
						}
						else{
							documentElement.setAttributeNS(null, "height", String.valueOf(imgHeight));
						}
						documentElement.setAttributeNS(null, "viewBox", sizeString);
						
						
						DocumentFragment docFrag = svgDocument.createDocumentFragment();
						docFrag.appendChild(root);
						
						documentElement.appendChild(docFrag);
						
						/*
						*	Create a PDFTranscoder and use it to generate pdf from the svg document
						*/

						PDFTranscoder pdfTranscoder = new PDFTranscoder();

						TranscoderInput trIn = new TranscoderInput(svgDocument);
						
						// use a buffered stream
						fos = new BufferedOutputStream(fos);
						TranscoderOutput trOut = new TranscoderOutput(fos);
						
						pdfTranscoder.transcode(trIn, trOut);
						
						reportProgress("Saving image...", 0.8);
						reportProgress("Image saved.", 1);
						System.out.println("Image saved.");
					}
				}
			}catch(OutOfMemoryError ex){
				reportProgress("Image not saved. Please see popup for details.", 0.8);
				JOptionPane.showMessageDialog(null,
						"It looks like you've tried to save a big image!\n\n"+
						"At this time, you don't have enough memory to save an image of this size.\n"+
						"Try closing other programs, or try reducing the width and height of the image.\n\n"+
						"Technical Details:\n     java.lang.OutOfMemory",
							"", JOptionPane.ERROR_MESSAGE);
				throw new Exception("java.lang.OutOfMemoryError.");
			}catch(Exception ex){
				reportProgress("Error: "+ex.getMessage(), 0.8);
				JOptionPane.showMessageDialog(null,
						"Unable to save image. Error: "+ex.getMessage(),
							"", JOptionPane.ERROR_MESSAGE);
                throw ex;
			}
		}catch(Exception ex){
			// A non-null errMsg marks failure for the finally block. An exception with no message
			// leaves it null, and then the file is kept.
			errMsg = ex.getMessage();
			ex.printStackTrace();
		}finally{
			// The progress dialog is closed before the stream is flushed and closed.
			this.notifyFinished();
			if(fos != null){
				try{
					fos.flush();
					fos.close();		
					
					// Deletion happens only when an output stream was opened and an error message
					// was recorded.
					if(errMsg != null && file.exists())
						file.delete();
						
				}catch(Exception ex){
					ex.printStackTrace();
				}
				fos = null;
			}
		
            // Dropping the rasters and disposing the SVG generator releases their memory once the
            // task ends.
            if (img != null) {
                img.flush();
                img = null;
            }
            if (withTagline != null) {
                withTagline.flush();
                withTagline = null;
            }

			if(svgGraphics != null)
				svgGraphics.dispose();
		}
	}

	/**
	 * The fraction runs from 0 to 1; calls do nothing when no dialog was supplied.
	 */
	private void reportProgress(String s, double d) {
		if (pgdlg != null)
			pgdlg.updateProgress(s, d);
	}
	
	private void notifyFinished() {
		if (pgdlg != null)
			pgdlg.closeDialog();
	}
	
	/**
	 * Copies any Image into a new ARGB raster of its reported size. The source must already be
	 * loaded, because getWidth(null) returns -1 otherwise and the BufferedImage constructor
	 * rejects that.
	 */
	private BufferedImage toBufferedImg(Image img) {
		BufferedImage bi = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
		return bi;
	}
	
	/**
	 * Scales the watermark image to the screenshot's width, keeping its aspect ratio, and paints
	 * it centred at half opacity onto img in place.
	 */
	private void drawWatermark() throws Exception{
		if(watermarkImg == null){
			System.out.println("watermarkImg null");
			throw new Exception("watermarkImg null");
		}

		BufferedImage wmImg = toBufferedImg(watermarkImg);
		
        // scale the watermark to the width of the screenshot
        int imgWidth = img.getWidth();
        int watermarkWidth = wmImg.getWidth();
        int watermarkHeight = wmImg.getHeight();
        // Example: an 800-pixel capture and a 400 by 100 watermark give scale 2.0, so the filter
        // replicates pixels up to 800 by 200.
        double scale = ((double)imgWidth)/watermarkWidth;

        ReplicateScaleFilter filter = new ReplicateScaleFilter((int)(watermarkWidth*scale), (int)(watermarkHeight*scale));
        FilteredImageSource fis = new FilteredImageSource(wmImg.getSource(), filter);
		// The scaled result is copied back into a raster so its width and height can be read for
		// centering.
		wmImg = toBufferedImg(Toolkit.getDefaultToolkit().createImage(fis));

        Graphics2D g2 = img.createGraphics();
		
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));

        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		
		// Continuing the example on an 800 by 600 capture, x is 0 and y is (600 - 200) / 2 = 200.
		int x = (img.getWidth() - wmImg.getWidth()) / 2;
        int y = (img.getHeight() - wmImg.getHeight()) / 2;
        
		// resize the font till it fits within the canvas
		String s = "northwindlabs.example";
		FontMetrics fm = g2.getFontMetrics();
        int sWidth = 0;
        int j = 1;
        // Grows the bold font one point at a time until the text is at least as wide as the
        // capture. j is incremented once more on exit, so if size 40 first reaches that width, j
        // ends at 41 and j-3 gives 38.
        for (; sWidth < img.getWidth(); j++) {
            g2.setFont(new Font("Arial", Font.BOLD, j));
            sWidth = (g2.getFontMetrics().stringWidth(s));
        }
        
		// set the size of the font
        g2.setFont(new Font("Arial", Font.BOLD, j-3));

		// reset the font metrics
        fm = g2.getFontMetrics();
		
        g2.setColor(Color.gray);
        
		// draw the scaled watermark image
        g2.drawImage(wmImg, x, y, null);
        
		g2.dispose();
		wmImg = null;
		System.gc();
        
	}
		
	/**
	 * Builds a 400 by 25 strip holding the logo and an italic credit line, then stacks it below
	 * the screenshot in the new withTagline raster.
	 */
	private void drawTagline() throws Exception{
		if(logoImg == null){
			System.out.println("logoImg is null");
			throw new Exception("logoImg is null");
		}
		
        BufferedImage tagline = new BufferedImage(400,25, BufferedImage.TYPE_INT_ARGB);

        String s = "Treemap interface created by the Northwind Labs (www.northwindlabs.example)";
        
        Graphics2D g2 = tagline.createGraphics();
		g2.drawImage(logoImg, 3, 3, null);
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.9f));
			   
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        
        g2.setFont(new Font("Arial", Font.ITALIC, 12));
        FontMetrics fm = g2.getFontMetrics();
        
        int j = 0;
        int sWidth = 0;
        // Uses the same growth loop as drawWatermark, then clamps the result so the credit line is
        // set between 9 and 12 points whatever the capture width.
        for (j = 1; (sWidth < img.getWidth()); j++) {
            g2.setFont(new Font("Arial", Font.ITALIC, j));
            sWidth = g2.getFontMetrics().stringWidth(s);
        }	
		
		int fontSize = j-3;
		if(fontSize < 9)
			fontSize = 9;
		if(fontSize > 12)
			fontSize = 12;
		g2.setFont(new Font("Arial", Font.ITALIC, fontSize));
        
        fm = g2.getFontMetrics();
        
        g2.setColor(Color.black);
        
        // The logo is drawn at x 3, so starting the text 8 pixels past the logo's width leaves a
        // 5-pixel gap. Baseline 15 falls inside the 25-pixel strip.
        g2.drawString("Treemap interface created by Northwind Labs (www.northwindlabs.example)", logoImg.getWidth(null) + 8, 15);
        g2.dispose();			   	
		
		//Combine the screenshot and tagline
		int taglineWidth = img.getWidth();
        int imgHeight = img.getHeight();
        // taglineHeight holds the capture height and is used as the y offset that puts the strip
        // directly below the capture.
        int taglineHeight = img.getHeight();		
			   
		// diff sets the canvas width. A 1000-pixel capture gives diff 600, a 1000-wide canvas and
		// the strip at x 600, right-aligned. A 300-pixel capture gives diff -100, a 400-wide
		// canvas and the capture at x 50, centred.
		int diff = img.getWidth()-tagline.getWidth();
		if(diff >= 0)
			withTagline = new BufferedImage(taglineWidth, imgHeight + tagline.getHeight(), BufferedImage.TYPE_INT_ARGB);
		else
			withTagline = new BufferedImage(tagline.getWidth(), imgHeight + tagline.getHeight(), BufferedImage.TYPE_INT_ARGB);
			   
		Graphics2D g3 = withTagline.createGraphics();
		g3.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		
        g3.setColor(Color.black);
		
		if(diff >= 0){
			g3.drawImage(img, 0, 0, null);
			g3.drawImage(tagline, diff, taglineHeight, null);
		}				
		else{
			g3.drawImage(img, -(diff/2), 0, null);
			g3.drawImage(tagline, 0, taglineHeight, null);
		}

		g3.dispose();

	}
	
	/**
	 * Creates a fresh SVG document and generator, resolves the output size, and hands the
	 * generator to the applet to draw into.
	 */
	private void createSvgGraphics(){
		
		svgDocument = GenericDOMImplementation.getDOMImplementation().createDocument("http://www.w3.org/2000/svg", "svg", null);
		SVGGeneratorContext ctx = SVGGeneratorContext.createDefault(svgDocument);
		ctx.setComment(copyrightNotice);
		
        svgGraphics = new SVGGraphics2D(ctx, false /* texted, not outlined */);
		
		svgGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		
        // A blank width or height field falls back to the applet's current size. Both strings must
        // be non-null, and a non-numeric value throws NumberFormatException, which run reports in
        // its error popup.
        imgWidth = mainApplet.getWidth();
		if(widthStr.trim().length()!=0)
			imgWidth = Integer.valueOf(widthStr.trim());
        imgHeight = mainApplet.getHeight();
		if(heightStr.trim().length()!=0)
			imgHeight = Integer.valueOf(heightStr.trim());
		
		// Only a HoneycombLoader applet is asked to draw, and the last argument tells it whether
		// the target is PDF. Any other applet leaves the output holding just the watermark or
		// tagline.
		if(mainApplet instanceof HoneycombLoader){
			if(svgGraphics != null)
				((HoneycombLoader)mainApplet).exportSVG(svgGraphics, imgWidth, imgHeight, "PDF".equals(imgFormat));
		}	
	}
	
	/**
	 * Draws the text centred in bold black at 40% opacity, two points below the first size that
	 * fills the width, then resets the composite to opaque. Example: on an 800 by 600 canvas with
	 * text 760 wide, x is 20 and y is 300.
	 */
	private void drawSvgWatermark(){

		String s = "northwindlabs.example";
		FontMetrics fm = svgGraphics.getFontMetrics();
        int j=1, sWidth=0;
        for (j = 1; sWidth < imgWidth; j++) {
            svgGraphics.setFont(new Font("Arial", Font.BOLD, j));
            sWidth = (svgGraphics.getFontMetrics().stringWidth(s));
        }
        
		// set the size of the font
        svgGraphics.setFont(new Font("Arial", Font.BOLD, j-3));
		
		// reset the font metrics
        fm = svgGraphics.getFontMetrics();
		
        svgGraphics.setColor(Color.black);		
		svgGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
		
		// draw the centered string
		int x = (imgWidth - fm.stringWidth(s)) / 2;
        int y = imgHeight / 2;
		
		svgGraphics.setStroke(new BasicStroke(3.0f));
        svgGraphics.drawString(s, x, y);

		svgGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1F));

	}
	
	private void drawSvgTagline(){
		String s = "Treemap interface created by Northwind Labs (www.northwindlabs.example)";
				
		svgGraphics.setFont(new Font("Arial", Font.PLAIN, 12));
		
		svgGraphics.setColor(Color.black);
		
		FontMetrics fm = svgGraphics.getFontMetrics();
		// Right-aligns the credit line with the canvas edge.
		int x = imgWidth - fm.stringWidth(s);
		int y = imgHeight + fm.getHeight() + 3;
		
		// set new cavas size to include tagline
		imgHeight2 = y + 5;
		// move baseline up
		y = y - 3 ;

		svgGraphics.drawString(s, x, y);
		
		// Honeycomb icon
        svgGraphics.setPaint(Color.decode("#A4B6E2"));
        // The icon's rectangles span from 22.5 to 3.5 units left of the text and rise 14.5 units
        // from the baseline. Each is filled here and outlined in black below.
        svgGraphics.fill(new Rectangle2D.Double(x-22.5, y-14.5, 10,14));
		svgGraphics.setPaint(Color.decode("#8391B7"));
		svgGraphics.fill(new Rectangle2D.Double(x-12.5, y-14.5, 9,9));
		svgGraphics.setPaint(Color.decode("#FA760C"));
		svgGraphics.fill(new Rectangle2D.Double(x-12.5, y-5.5, 9,5));
				
        svgGraphics.setColor(Color.black);	
		svgGraphics.draw(new Rectangle2D.Double(x-22.5, y-14.5, 10,14));
		svgGraphics.draw(new Rectangle2D.Double(x-12.5, y-14.5, 9,9));
		svgGraphics.draw(new Rectangle2D.Double(x-12.5, y-5.5, 9,5));
		
	}
	
	/**
	 * Gray, half-opacity variant of drawSvgWatermark. It leaves its font and composite set on the
	 * generator afterwards.
	 */
	private void drawSvgWatermarkGray(){
		String s = "northwindlabs.example";
		FontMetrics fm = svgGraphics.getFontMetrics();
        int j = 1, sWidth = 0;
        for (j = 1; sWidth < imgWidth; j++) {
            svgGraphics.setFont(new Font("Arial", Font.BOLD, j));
            sWidth = (svgGraphics.getFontMetrics().stringWidth(s));
        }
        
		// set the size of the font
        svgGraphics.setFont(new Font("Arial", Font.BOLD, j-3));
		
		// reset the font metrics
        fm = svgGraphics.getFontMetrics();
		
        svgGraphics.setColor(Color.gray);		
		svgGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		
		// draw the centered string
		int x = (imgWidth - fm.stringWidth(s)) / 2;
        int y = imgHeight / 2;
		
        svgGraphics.drawString(s, x, y);
		
	}
	
	/**
	 * Integer-rectangle variant of the tagline. It draws at the unadjusted baseline and does not
	 * set imgHeight2.
	 */
	private void drawSvgTaglineRects(){
		String s = "Treemap interface created by Northwind Labs (www.northwindlabs.example)";
		Graphics2D g3 = svgGraphics;
		
		g3.setFont(new Font("Arial", Font.PLAIN, 12));
		
		g3.setColor(Color.black);
		
		FontMetrics fm = svgGraphics.getFontMetrics();
		int x = imgWidth - fm.stringWidth(s);
		int y = imgHeight + fm.getHeight() + 3;
		
		g3.drawString(s, x, y);
		
		g3.setColor(Color.decode("#A4B6E2"));
		g3.fillRect(x-23, y-15, 12,15);
		g3.setColor(Color.decode("#8391B7"));
		g3.fillRect(x-11, y-15, 8,10);
		g3.setColor(Color.decode("#FA760C"));
		g3.fillRect(x-11, y-5, 8,5);
		
		g3.setColor(Color.black);	
		g3.drawRect(x-23, y-15, 20,15);
		
	}

	/**
	 * Grabs the applet's on-screen area with Robot, starting two pixels above its top edge. The
	 * applet must be showing, because getLocationOnScreen throws for a component that is not on
	 * screen.
	 */
	private BufferedImage captureScreen() throws Exception{
		
		BufferedImage screenCapture = null;
		Robot robot = new Robot();
		int x = (int)(this.mainApplet.getLocationOnScreen().getX());
		int y = (int)(this.mainApplet.getLocationOnScreen().getY());
		int width = this.mainApplet.getWidth();
		int height = this.mainApplet.getHeight();
		Rectangle rc = new Rectangle(x, y - 2, width, height);
		screenCapture = robot.createScreenCapture(rc);
		
    return screenCapture;
  }

}
