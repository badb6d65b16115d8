// Stand-in for the PDF SDK's reader view (a renderer, not rebuilt): draws the page count of the opened document, not its pages.
package com.renvibex.androidapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.radaee.pdf.Document;

/**
 * View of an opened PDF document: a white page showing how many pages the document has.
 */
public class ReaderController extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Document mDocument;

    public ReaderController(Context context) {
        super(context);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Shows the document, which must already be opened. It is closed by {@link #close()}.
     */
    public void open(Document document) {
        mDocument = document;
        invalidate();
    }

    public void close() {
        if (mDocument != null) {
            mDocument.Close();
            mDocument = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        if (mDocument != null) {
            int pageCount = mDocument.GetPageCount();
            canvas.drawText(pageCount + (pageCount > 1 ? " pages" : " page"), getWidth() / 2f, getHeight() / 2f, mPaint);
        }
    }
}
