// Stand-in for Android's print spooler, which doesn't run under Robolectric: a shadow of
// PrintManager.print that lays out and writes the adapter's document into a file, as the spooler
// would before handing it to a printer, and keeps the job's name.
package fr.zalnedex.stubs;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintManager {

    private static String lastJobName;
    private static File lastDocument;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        lastJobName = printJobName;
        lastDocument = null;
        if (documentAdapter == null) {
            return null;
        }
        documentAdapter.onStart();
        documentAdapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                write(documentAdapter);
            }
        }, null);
        documentAdapter.onFinish();
        return null;
    }

    private static void write(PrintDocumentAdapter documentAdapter) {
        try {
            File file = File.createTempFile("print", ".pdf");
            ParcelFileDescriptor destination = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE);
            documentAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages) {
                            lastDocument = file;
                        }
                    });
            destination.close();
        } catch (IOException e) {
            throw new IllegalStateException("print spool failed", e);
        }
    }

    /** The name of the last job given to print, or null. */
    public static String getLastJobName() {
        return lastJobName;
    }

    /** The bytes the last job's adapter wrote, or null when it wrote none. */
    public static byte[] getLastDocument() throws IOException {
        return lastDocument == null ? null : Files.readAllBytes(lastDocument.toPath());
    }
}
