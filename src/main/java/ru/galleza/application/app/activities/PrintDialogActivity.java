/*
 * Hands the intent's data URI to the platform PrintManager as one document. Layout reports no page
 * count, write copies the whole stream to the printer's file descriptor, and onFinish closes the
 * activity, so the activity lives only as long as the print job.
 */
package ru.galleza.application.app.activities;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.support.v7.app.AppCompatActivity;

import java.io.FileOutputStream;
import java.io.IOException;

import ru.galleza.application.utils.CopyStreamUtils;

/**
 * Prints the PDF given as the intent data through the platform print dialog, under the job name
 * in the "title" extra, and closes when printing is done or cancelled.
 */
public class PrintDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String title = getIntent().getStringExtra("title");
        PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);
        printManager.print(title, new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
                // Passing true marks the layout as changed. No page count is set, so the print
                // framework works it out from the written PDF.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(title)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal, WriteResultCallback callback) {
                try {
                    FileOutputStream out = new FileOutputStream(destination.getFileDescriptor());
                    // The requested page ranges are ignored: the full file is always copied and
                    // ALL_PAGES is reported. An IOException from opening or copying fails the
                    // write with its message.
                    CopyStreamUtils.copy(getContentResolver().openInputStream(getIntent().getData()), out);
                    out.close();
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (IOException e) {
                    callback.onWriteFailed(e.getMessage());
                }
            }

            @Override
            public void onFinish() {
                finish();
            }
        }, null);
    }
}
