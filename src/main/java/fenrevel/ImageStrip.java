/*
 * Keeps decoded frame pixels in int strip buffers and draws single frames on demand, either scaled
 * into a rectangle or copied unscaled onto another image. start sizes the strip, clears old state,
 * allocates the first buffer and launches an ImageLoader over the frame name list; appendFrames
 * grows that list and starts another loader. Each CellSpec records a frame's buffer (kind), first
 * row (index), size and whether it is filled (set). Until a frame's cell is set, drawing and
 * sizing fall back to blankImage, or to failureImage when useScaled is true.
 */
package fenrevel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.image.AreaAveragingScaleFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;

public class ImageStrip {

	MediaTracker tracker;

	FieldApplet applet;

	String sourceUrl;

	String sourceName;

	Image blankImage = null;

	Dimension fullDimension;

	Image failureImage = null;

	Dimension scaledDimension;

	int trackerId = 10;

	FastVector cells = null;

	FastVector frameNames;

	FastVector stripBuffers = new FastVector();

	static final int MAX_BUFFER_PIXELS = 16384;

	static final int STRIP_HEIGHT_PIXELS = 1024;

	int stripWidth;

	int stripHeight;

	ImageLoader loader = null;

	boolean ready = false;

	boolean useScaled = false;

	public ImageStrip(FieldApplet applet, MediaTracker reader) {
		this.tracker = reader;
		this.applet = applet;
	}

	/**
	 * Clears ready first so drawing calls return early, and flags the running loader as aborted
	 * before its buffers and cells are discarded.
	 */
	public void reset() {
		ready = false;
		if (loader != null) {
			loader.aborted = true;
		}
		stripBuffers.removeAllElements();
		if (cells != null) {
			cells.removeAllElements();
		}
		if (blankImage != null) {
			blankImage.flush();
		}
		blankImage = null;
		if (failureImage != null) {
			failureImage.flush();
		}
		failureImage = null;
	}

	public void notifyStripUpdated() {
		applet.imageStripUpdated();
	}

	/**
	 * Returns null for any index outside the current name list; start must have supplied that list
	 * first.
	 */
	public String getFrameName(int num) {
		if (num < 0 || num >= frameNames.size()) {
			return null;
		}
		return (String) frameNames.elementAt(num);
	}

	public int getFrameCount() {
		return frameNames.size();
	}

	public void start(FastVector frameNames, int fixedWidth, int fixedHeight,
			String sourceUrl, String sourceName) {
		this.sourceUrl = sourceUrl;
		this.sourceName = sourceName;
		this.frameNames = frameNames;
		this.stripWidth = fixedWidth;
		// Rounds the strip height down to whole frames, e.g. fixedHeight 300 gives (1024 / 300) *
		// 300 = 900 rows; -1 keeps the full 1024.
		stripHeight = fixedHeight == -1 ? STRIP_HEIGHT_PIXELS
				: (STRIP_HEIGHT_PIXELS / fixedHeight) * fixedHeight;
		if (Statics.INSTRUMENT) {
			System.out.println("strip dimensions (WxH): " + stripWidth + "x"
					+ stripHeight);
		}
		// Runs after the new fields are set and before the first buffer is added, so that buffer
		// lands at index 0.
		reset();
		cells = new FastVector(this.frameNames.size(), 20);
		ready = true;
		int[] buffer = new int[stripWidth * stripHeight];
		stripBuffers.addElement(buffer);
		loader = new ImageLoader(this, this.frameNames, true);
		loader.start();
	}

	public void appendFrames(FastVector newFrames) {
		for (int i = 0; i < newFrames.size(); i++) {
			frameNames.addElement(newFrames.elementAt(i));
		}
		loader = new ImageLoader(this, this.frameNames, false);
		loader.start();
	}

	/**
	 * Returns null before start; frames past the cell list or not yet set report the placeholder
	 * size chosen by useScaled.
	 */
	public Dimension getDimension(int num) {
		if (!ready) {
			return null;
		}
		if (num >= cells.size()) {
			return useScaled ? scaledDimension : fullDimension;
		}
		CellSpec cell = (CellSpec) cells.elementAt(num);
		if (cell.set) {
			return cell.size;
		} else {
			return useScaled ? scaledDimension : fullDimension;
		}
	}

	/**
	 * Scales the frame to fit bounds less a 2-pixel margin and centres it; the fill flag also
	 * allows enlarging.
	 */
	public void drawFrame(Graphics g, int num, Rectangle bounds, boolean fill) {
		if (!ready) {
			return;
		}
		Dimension dimension = getDimension(num);
		if (dimension == null) {
			return;
		}
		ImageProducer imageProducer;
		int startAt = 0;
		int[] buffer = null;
		if (num >= cells.size()) {
			imageProducer = useScaled ? failureImage.getSource() : blankImage
					.getSource();
		} else {
			CellSpec cell = (CellSpec) cells.elementAt(num);
			buffer = (int[]) stripBuffers.elementAt(cell.kind);
			if (cell.set) {
				// The buffer is stripWidth pixels per row, so the frame begins at row cell.index
				// and only its first cell.size.width columns are read.
				imageProducer = new MemoryImageSource(cell.size.width,
						cell.size.height, buffer, cell.index * stripWidth,
						stripWidth);
				startAt = cell.index;
			} else {
				imageProducer = useScaled ? failureImage.getSource() : blankImage
						.getSource();
			}
		}

		double factor = 1.0;

		// if fill, start with a small image, and fill it in
		if (fill) {
			if (dimension.width < bounds.width - 2) {
				factor = ((double) bounds.width - 2) / dimension.width;
			}
			if (dimension.height * factor < bounds.height - 2) {
				factor = ((double) bounds.height - 2) / dimension.height;
			}
		}

		// but nothing can be bigger than this
		if (dimension.width * factor > bounds.width - 2) {
			factor = ((double) bounds.width - 2) / dimension.width;
		}
		if (dimension.height * factor > bounds.height - 2) {
			factor = ((double) bounds.height - 2) / dimension.height;
		}

		int ih = (int) (factor * dimension.height);
		int iw = (int) (factor * dimension.width);
		int ix = (bounds.width - iw) / 2;
		int iy = (bounds.height - ih) / 2;

		// Scaling passes through an area-averaging filter only when needed; each temporary image
		// is flushed right after drawing.
		if (factor != 1.0) {
			Image image = applet
					.createImage(new FilteredImageSource(imageProducer,
							new AreaAveragingScaleFilter(iw, ih)));
			g.drawImage(image, bounds.x + ix, bounds.y + iy, null);
			image.flush();
		} else {
			Image image = applet.createImage(imageProducer);
			g.drawImage(image, bounds.x + ix, bounds.y + iy, null);
			image.flush();
		}
	}

	/**
	 * Draws at the origin with no scaling, and disposes the graphics on every path that obtained
	 * one.
	 */
	public void drawFrameTo(Image masterTexturMap, int num) {
		if (!ready) {
			return;
		}
		Graphics g = masterTexturMap.getGraphics();
		if (g == null) {
			return;
		}

		if (num >= cells.size()) {
			if (useScaled) {
				g.drawImage(failureImage, 0, 0, null);
			} else {
				g.drawImage(blankImage, 0, 0, null);
			}
			g.dispose();
			return;
		}
		
		CellSpec cell = (CellSpec) cells.elementAt(num);
		if (cell.set) {
			int[] buffer = (int[]) stripBuffers.elementAt(cell.kind);
			ImageProducer producer = new MemoryImageSource(cell.size.width,
					cell.size.height, buffer, cell.index * stripWidth,
					stripWidth);
			Image tmpImage = applet.createImage(producer);
			g.drawImage(tmpImage, 0, 0, null);
			tmpImage.flush();
		} else {
			if (useScaled) {
				g.drawImage(failureImage, 0, 0, null);
			} else {
				g.drawImage(blankImage, 0, 0, null);
			}
		}
		g.dispose();
	}

	public Image createFillerImage(boolean broken, String imgDesignator) {
		System.out.println("Missing or broken " + imgDesignator
				+ " image - generating filler");
		Image im = applet.createImage(50, 50);
		// A fresh tracker id lets this wait, capped at 1000 ms, cover only the new 50x50 image; an
		// interrupt just ends the wait early.
		tracker.addImage(im, ++trackerId);
		try {
			tracker.waitForID(trackerId, 1000);
		} catch (InterruptedException e) {
		}
		tracker.removeImage(im);
		Graphics g = im.getGraphics();
		g.setColor(Color.black);
		g.setFont(new Font("SansSerif", Font.PLAIN, 10));
		g.drawRect(0, 0, 49, 49);
		// broken picks the "No Image" label, otherwise the "Loading Image..." label.
		if (broken) {
			g.drawString("No", 18, 22);
			g.drawString("Image", 10, 35);
		} else {
			g.drawString("Loading", 5, 22);
			g.drawString("Image...", 5, 35);
		}
		return im;
	}
}
