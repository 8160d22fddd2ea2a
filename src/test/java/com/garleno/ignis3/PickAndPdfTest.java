package com.garleno.ignis3;

import static com.garleno.ignis3.TestSupport.SUCCESS;
import static com.garleno.ignis3.TestSupport.await;
import static com.garleno.ignis3.TestSupport.grantAppFolder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.garleno.ignis3.stubs.Device;
import com.garleno.ignis3.stubs.ExternalStorageProvider;
import com.garleno.ignis3.stubs.NativeEngine;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** File pick through the system picker, and PDF page renders. */
@RunWith(RobolectricTestRunner.class)
public class PickAndPdfTest {
    private static ShadowActivity.IntentForResult openedPicker(Activity activity) {
        Device.poll();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals(MainApplication.REQUEST_CODE_SYSTEM_PICKFILE, picker.requestCode);
        return picker;
    }

    @Test
    public void picksOpenOneAtATimeAndThePickedFileLoadsUnderItsIndex() throws Exception {
        Activity activity = Device.start().get();
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "picked.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "picked bytes".getBytes(StandardCharsets.UTF_8));
        int cancelled = NativeEngine.queuePick(1000);
        int picked = NativeEngine.queuePick(1000);
        ShadowActivity.IntentForResult picker = openedPicker(activity);
        Device.poll();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals("FILE_PICKER_CANCELLED", -17, await(cancelled));

        picker = openedPicker(activity);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Download/picked.txt")));
        assertEquals(SUCCESS, await(picked));
        assertEquals("picked.txt", NativeEngine.name(picked));
        assertEquals("picked bytes", new String(NativeEngine.bytes(picked), StandardCharsets.UTF_8));
    }

    private static int loadPdf(File folder, String name) throws Exception {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.LETTER);
            document.addPage(page);
            document.addPage(new PDPage(new PDRectangle(595, 842)));
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.setNonStrokingColor(0f, 0f, 0f);
                content.addRect(0, 0, 306, 396);
                content.fill();
            }
            document.save(new File(folder, name));
        }
        int index = NativeEngine.queueLoad(name, 1 << 20);
        assertEquals(SUCCESS, await(index));
        assertNull(NativeEngine.rendererError(index));
        return NativeEngine.rendererId(index);
    }

    @Test
    public void pdfPageRendersAtTheLargestWholeMultipleOfItsRatio() throws Exception {
        int rendererId = loadPdf(grantAppFolder(Device.start().get()), "page.pdf");
        assertTrue(rendererId > 0);
        int index = NativeEngine.queuePdfPage(rendererId, 0, 100000);
        assertEquals(SUCCESS, await(index));
        int[] page = NativeEngine.page(index);
        assertArrayEquals(new int[] { 272, 352, 352 }, new int[] { page[0], page[1], page[2] });
        int bottomLeft = page[3 + 300 * 272 + 20];
        int topRight = page[3 + 20 * 272 + 250];
        assertTrue(Integer.toHexString(bottomLeft), (bottomLeft & 0xFFFFFF) < 0x202020);
        assertEquals(0xFFFFFFFF, topRight);
        // An A4 page (595x842, gcd 1) has no whole multiple that fits, so it is scaled down to fit.
        int a4 = NativeEngine.queuePdfPage(rendererId, 1, 100000);
        assertEquals(SUCCESS, await(a4));
        assertArrayEquals(new int[] { 265, 376 }, Arrays.copyOf(NativeEngine.page(a4), 2));
    }

    @Test
    public void staleRendererAndTooSmallBufferReportTheirCodes() throws Exception {
        File folder = grantAppFolder(Device.start().get());
        int first = loadPdf(folder, "first.pdf");
        int second = loadPdf(folder, "second.pdf");
        assertEquals("PDF_RENDERER_UNLOADED", -1, await(NativeEngine.queuePdfPage(first, 0, 100000)));
        assertEquals("PDF_INSUFFICIENT_MEMORY", -3, await(NativeEngine.queuePdfPage(second, 0, 1)));
    }
}
