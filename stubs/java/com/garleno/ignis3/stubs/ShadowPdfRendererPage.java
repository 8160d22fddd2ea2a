/*
 * Pages take their size from the PDFBox media box and draw by scaling it across the whole bitmap.
 */
package com.garleno.ignis3.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Stand-in for PdfRenderer.Page's native renderer: PDFBox draws the page's content over what the
 * bitmap holds, scaled to fill the bitmap, as the device does with no clip and no transform.
 */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private PDDocument document;
    private int index;
    private PDRectangle size;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.document = ShadowPdfRenderer.documentOf(renderer);
        this.index = index;
        this.size = document.getPage(index).getMediaBox();
    }

    @Implementation
    protected int getWidth() {
        return (int) size.getWidth();
    }

    @Implementation
    protected int getHeight() {
        return (int) size.getHeight();
    }

    /**
     * Unlike Android, destClip, transform and renderMode are ignored here; the page always fills
     * the bitmap.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
        int width = destination.getWidth();
        int height = destination.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setBackground(new Color(0, true));
        new PDFRenderer(document).renderPageToGraphics(index, graphics, width / size.getWidth(), height / size.getHeight());
        graphics.dispose();
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        new Canvas(destination).drawBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), 0, 0, null);
    }

    @Implementation
    protected void close() {
    }
}
