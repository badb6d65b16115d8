// Stand-in for the Radaee PDF SDK's Document: checks a stream holds a PDF and counts its pages; renders nothing.
package com.radaee.pdf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Document {

	/**
	 * The byte source of a document; sizes and positions are in bytes, read returns the count read
	 * (0 at the end).
	 */
	public interface PDFStream {
		boolean writeable();

		int get_size();

		int read(byte[] data);

		int write(byte[] data);

		void seek(int pos);

		int tell();
	}

	/** A page object; "/Type /Pages" (the page tree) does not match. */
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

	private int mPageCount;

	/**
	 * Reads the whole stream. Returns 0 when it starts with "%PDF-", -1 otherwise. The password is
	 * not used.
	 */
	public int Open(PDFStream stream, String password) {
		mPageCount = 0;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		stream.seek(0);
		for (int n; (n = stream.read(buffer)) > 0;)
			bytes.write(buffer, 0, n);
		String text = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
		if (!text.startsWith("%PDF-"))
			return -1;
		for (Matcher m = PAGE.matcher(text); m.find();)
			mPageCount++;
		return 0;
	}

	public int GetPageCount() {
		return mPageCount;
	}

	public void Close() {
		mPageCount = 0;
	}
}
