/*
 * Runs as a background thread that loads a list of images in batches of up to twenty through the
 * owner strip's MediaTracker and packs their pixels top to bottom into shared strip buffers of
 * stripWidth by stripHeight ints. Before the first batch it can load, or else create, the blank
 * and failure filler images. Each batch is queued by loadBatch under a fresh tracker id, awaited,
 * then copied pixel by pixel, and each CellSpec gets its strip number, y offset and size. After
 * each batch the owner is notified; at the end it is switched to scaled mode.
 */
package fenrevel;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.PixelGrabber;

class ImageLoader extends Thread {
    /**
     * Owner whose tracker, trackerId, cells, stripBuffers and filler fields this thread reads and
     * updates.
     */
    ImageStrip      loader;
    static final int       BATCH_SIZE = 20;
    /**
     * Reused for every batch: slot i holds the image for name rallyCount+i of the current batch.
     */
    Image[]          images;
    FastVector       imageNames;
    int            imageCount;
    private boolean       loadFillers;
    /**
     * Checked before each wait, for each image and after each batch; nothing in this class sets it
     * to true.
     */
    boolean       aborted = false;

    public ImageLoader (ImageStrip loader,
                        FastVector imageNames, boolean loadFillers) {
        this.loader = loader;
        this.imageCount = imageNames.size();
        this.images = new Image[BATCH_SIZE];
        this.imageNames = imageNames;
        this.loadFillers = loadFillers;
    }

    public void run () {
        if (Statics.INSTRUMENT) {
            System.out.println("image loader start");
        }
        loader.applet.setStatusMessage("ISH", "Loading Images...");

        if (loadFillers) {
            if (Statics.INSTRUMENT) {
                System.out.println("start = true; get filler images");
            }
            if (loader.sourceUrl != null) {
                loader.blankImage =
                    loader.applet.loadImage(loader.sourceUrl,
                                             loader.trackerId, true);
            }
            if (loader.sourceName != null) {
                loader.failureImage =
                    loader.applet.loadImage (loader.sourceName,
                                              loader.trackerId, true);
            }
            if (loader.sourceUrl != null || loader.sourceName != null) {
                try {
                    // Post-increment, so the fillers are awaited under the current id and the
                    // batches that follow use later ids.
                    loader.tracker.waitForID (loader.trackerId++, 5000);
                } catch (InterruptedException e) {
                }
                // Dropping the fillers from the tracker keeps them out of any later waits.
                if (loader.blankImage != null) {
                    loader.tracker.removeImage (loader.blankImage);
                }
                if (loader.failureImage != null) {
                    loader.tracker.removeImage (loader.failureImage);
                }
            }

            // A width or height of -1 means the image never loaded, so a generated filler replaces
            // it.
            if (loader.blankImage == null || 
                loader.blankImage.getWidth(null) == -1 ||
                loader.blankImage.getHeight(null) == -1) {
                
                loader.blankImage = loader.createFillerImage(false, "loading");
            }
            if (loader.failureImage == null || 
                loader.failureImage.getWidth(null) == -1 ||
                loader.failureImage.getHeight(null) == -1) {
                
                loader.failureImage = loader.createFillerImage(true, "failure");
            }
        
            // Both dimensions are taken from the fillers, which by now are never null.
            loader.fullDimension = new Dimension (loader.blankImage.getWidth(null),
                                  loader.blankImage.getHeight(null));
            loader.scaledDimension =
                new Dimension (loader.failureImage.getWidth(null),
                               loader.failureImage.getHeight(null));
        }
            
        int    i, rallyCount = 0, imageY = 0;
        short  stripNumber;
        Dimension imageSize;
        int[]  pixels;
        CellSpec spec;

        // Packing resumes in the last existing strip buffer, which must already exist or elementAt
        // fails.
        pixels = (int[])loader.stripBuffers.elementAt
            (stripNumber = (short)(loader.stripBuffers.size()-1));
        // With cells from an earlier load, numbering continues after them and the next image goes
        // just below the last cell, e.g. index 40 plus height 16 gives imageY 56.
        if (loader.cells.size() > 0) {
            rallyCount = loader.cells.size();
            spec = (CellSpec)loader.cells.elementAt(rallyCount-1);
            imageY = spec.index + spec.size.height;
        }

        loadBatch (rallyCount);
        outer:
        while (true) {
            loader.applet.setStatusMessage("ISH", "Loading Images...");
            try {
                if (aborted)
                    break;
                // A wait that does not report success only leads to a status dump under
                // instrumentation; the decision to go on is made by checkID below.
                if (!loader.tracker.waitForID (loader.trackerId, 5000)) {
                    int status =
                        loader.tracker.statusID (loader.trackerId, true);
                    if (Statics.INSTRUMENT) {
                        System.out.println("image load status:" +
                                           status + " (1=loading, 2=aborted, 4=error, 8=done)"
                                );
                        if ((status&MediaTracker.ERRORED) > 0) {
                            Object[] errors =
                                loader.tracker.getErrorsID
                                (loader.trackerId);
                            System.out.print ("errors: ");
                            for (int z=0; z<errors.length; z++)
                                System.err.print (errors[z] + ", ");
                            System.out.print ("\n");
                        }
                    }
                }

                // Returns false while any image of this batch is still loading, which loops back
                // to wait again under the same id; errored images count as finished.
                if (!loader.tracker.checkID (loader.trackerId, true))
                    continue;
                
                // The last batch is smaller: with 45 names the batches hold 20, 20 and 5 images.
                for (i=0; (i<BATCH_SIZE)&&(rallyCount+i < imageCount) &&
                         !aborted; i++) {
                    imageSize =
                        new Dimension (images[i].getWidth(null),
                                       images[i].getHeight(null));
                    if (imageSize.width == -1 || imageSize.height == -1) {
                        // A failed image keeps the empty CellSpec that loadBatch added for it.
                        System.err.println("Image load error: can't load '" +
                                           loader.frameNames.elementAt(rallyCount+i) + "'");
                        loader.tracker.removeImage(images[i]);
                        flush (i, rallyCount);
                        images[i] = null;
                    }
                    else {
                        // start a new strip when the image does not fit below the last one
                        if (imageY+imageSize.height > loader.stripHeight) {
                            pixels =
                                new int[loader.stripWidth *
                                        loader.stripHeight];
                            loader.stripBuffers.addElement(pixels);
                            stripNumber++;
                            imageY = 0;
                        }
                        try {
                            if (Statics.INSTRUMENT) {
                                System.out.println("add img: " + rallyCount +
                                                   "+" + i + "=" + (rallyCount+i) +
                                                   ", " + stripNumber + ", (" +
                                                   imageSize.width + "," +
                                                   imageSize.height + ")," +
                                                   imageY + ", " +
                                                   loader.frameNames.elementAt
                                                   (rallyCount+i));
                            }
                            // A false result is only logged; the cell is still assigned and imageY
                            // still advances.
                            if (!copyImagePixels (images[i], imageY,
                                                     imageSize, pixels)) {
                                System.err.println("Image error: error " +
                                                   "in image '" + loader.frameNames.elementAt
                                                   (rallyCount+i)+"'");
                            }
                            ((CellSpec)loader.cells.elementAt(rallyCount+i)).
                                assign(stripNumber, imageY, imageSize);
                            imageY += imageSize.height;
                            
                            loader.tracker.removeImage(images[i]);
                            flush (i, rallyCount);
                            images[i] = null;
                        }
                        catch (Exception e) {
                            System.err.println("Image load error: can't load '" +
                                               loader.frameNames.elementAt(rallyCount+i) + "'");
                            if (images[i] != null) {
                                loader.tracker.removeImage(images[i]);
                                flush (i, rallyCount);
                            }
                            images[i] = null;
                        }
                    }
                }
                
                // An abort inside the batch skips the notification and the rallyCount update for
                // it.
                if (aborted) 
                    break;

                System.runFinalization();
                System.gc();

                // Strips and cells are complete for this batch before the owner is told.
                loader.notifyStripUpdated ();
                rallyCount += i;

                // Progress shows at multiples of 100 and once at the end, e.g. after the batch
                // that takes rallyCount from 80 to 100.
                if (rallyCount % 100 == 0 || rallyCount >= imageCount)
                    System.out.println("imgs loaded: " + rallyCount);

                if (rallyCount < imageCount) {
                    loadBatch (rallyCount);
                    i = 0;
                }
                else {
                    break outer;
                }
            }
            catch (InterruptedException e) {
                System.out.println("interrupt");
            }
        }
        
        // Also reached after an abort.
        loader.useScaled = true;
        loader.applet.setStatusMessage("ISH", null);
        System.out.println ("image loader done");
    }
    
    /**
     * Copies the image row by row into the strip array starting at row imageY; returns false if
     * the grab fails or is interrupted.
     */
    private boolean copyImagePixels (Image image, int imageY, Dimension imageSize,
                             int[] pixels) {
        PixelGrabber pg;
        boolean  ok = false;

        // Images wider than the strip are cut to stripWidth, so no row spills into the next one.
        int grabWidth  =
            imageSize.width > loader.stripWidth ?
            loader.stripWidth : imageSize.width;
        // The offset imageY*stripWidth with scansize stripWidth places row r at index
        // (imageY+r)*stripWidth; with stripWidth 64 and imageY 10 the copy starts at 640.
        pg = new PixelGrabber (image, 0, 0,
                               grabWidth,
                               imageSize.height,
                               pixels, imageY*loader.stripWidth,
                               loader.stripWidth);
        
        try {
            ok = pg.grabPixels ();
        }
        catch (InterruptedException e) {
        }
        return ok;
    }

    // the applet's cache may hand out the image it holds for others (a cell image at the track icon's url): that one stays
    private void flush (int i, int rallyCount) {
        // Identity comparison with the cached image for this slot's name.
        if (images[i] != loader.applet.imageCache.get(imageNames.elementAt(rallyCount+i)))
            images[i].flush();
    }

    /**
     * A new tracker id per batch lets waitForID and checkID see only this batch's images.
     */
    private void loadBatch (int rallyCount) {
        loader.trackerId++;

        for (int i=0; i<BATCH_SIZE && rallyCount+i<imageCount; i++) {
            images[i] = loader.applet.loadImage
                ((String)imageNames.elementAt(rallyCount+i),
                 loader.trackerId,
                 false);
            // One empty CellSpec per queued image keeps cells index rallyCount+i aligned with the
            // name list; run fills it in after a successful copy.
            loader.cells.addElement(new CellSpec ());
        }
    }
}
