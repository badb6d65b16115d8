package com.renvibex.androidapp.activities;

import android.app.Activity;
import android.os.Bundle;

import com.radaee.pdf.Document;
import com.renvibex.androidapp.ReaderController;
import com.renvibex.androidapp.util.PDFFileStream;

/**
 * Shows the PDF file whose path is the intent extra "pathToPDF". A file that cannot be opened as a
 * PDF ends the activity at once.
 */
public class DisplayPdfActivity extends Activity {

    private PDFFileStream mStream;
    private ReaderController mReader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStream = new PDFFileStream();
        Document document = new Document();
        // Open returns 0 when the document was read.
        if (!mStream.open(getIntent().getStringExtra("pathToPDF")) || document.Open(mStream, null) != 0) {
            finish();
            return;
        }
        mReader = new ReaderController(this);
        mReader.open(document);
        setContentView(mReader);
    }

    @Override
    protected void onDestroy() {
        if (mReader != null) {
            mReader.close();
        }
        mStream.close();
        super.onDestroy();
    }
}
