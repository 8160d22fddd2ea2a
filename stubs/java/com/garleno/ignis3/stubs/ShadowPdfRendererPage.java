package com.garleno.ignis3.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Stand-in for PdfRenderer.Page's native renderer: PDFBox draws the page over the bitmap's pixels,
 * scaled to fill the bitmap, as the device does with no clip and no transform.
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

    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
        int width = destination.getWidth();
        int height = destination.getHeight();
        int[] pixels = new int[width * height];
        destination.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        Graphics2D graphics = image.createGraphics();
        new PDFRenderer(document).renderPageToGraphics(index, graphics, width / size.getWidth(), height / size.getHeight());
        graphics.dispose();
        image.getRGB(0, 0, width, height, pixels, 0, width);
        destination.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Implementation
    protected void close() {
    }
}
