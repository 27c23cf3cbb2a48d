/*
 * Copies an AWT image into an RGB buffer and writes that buffer as a GIF to the given stream,
 * interlaced or not, through the first GIF writer that ImageIO offers; the constructor only keeps
 * its three arguments and encode does all the work.
 */
package com.lanbetra.mailboard;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes an AWT image to a stream as a GIF, interlaced when asked.
 * The encoding is done by the JDK's javax.imageio GIF writer.
 */

public class GifEncoder
{
  private Image image;
  private OutputStream out;
  private boolean interlace;

  public GifEncoder(Image image, OutputStream out, boolean interlace)
  {
    this.image = image;
    this.out = out;
    this.interlace = interlace;
  }

  public void encode() throws IOException
  {
   // getWidth(null) and getHeight(null) give -1 while the image is not yet loaded, and a
   // BufferedImage of that size throws, so the image must be fully available before encode.
   BufferedImage b = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
   ImageWriter w = ImageIO.getImageWritersByFormatName("gif").next();
   ImageWriteParam p = w.getDefaultWriteParam();
   ImageOutputStream ios = ImageIO.createImageOutputStream(out);

    b.getGraphics().drawImage(image, 0, 0, null);
    // MODE_DEFAULT lets the GIF writer interlace the rows; MODE_DISABLED writes them in plain
    // order.
    p.setProgressiveMode(interlace ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
    w.setOutput(ios);
    // With no stream or image metadata the writer builds the GIF headers itself.
    w.write(null, new IIOImage(b, null, null), p);
    w.dispose();
    ios.close();
  }
}
