/*
 * Adapts a RandomAccessFile to the PDF library's Document.PDFStream interface. open must succeed
 * before the other methods are used, since they all go through the file it sets. Each method
 * catches its exceptions and returns 0, or does nothing, instead of throwing. Sizes and positions
 * are returned as ints.
 */
package com.renvibex.androidapp.util;

import android.util.Log;

import com.radaee.pdf.Document;

import java.io.RandomAccessFile;

/**
 * Class to create a Radaee PDF stream.
 */
public class PDFFileStream implements Document.PDFStream {
	private RandomAccessFile m_impl;

	public boolean open(String path) {
		boolean ret = false;
		try {
			// Opening in "rw" mode creates the file if it does not exist.
			m_impl = new RandomAccessFile(path, "rw");
			ret = true;
		} catch (Exception e) {
		}
		return ret;
	}

	public void close() {
		try {
			m_impl.close();
		} catch (Exception e) {
		}
		m_impl = null;
	}

	public boolean writeable() {
		return true;
	}

	public int get_size() {
		int ret = 0;
		try {
			ret = (int)m_impl.length();
			if (ret < 0)
				ret = 0;
		}
		catch (Exception e) {
			Log.d("get_size", e.getMessage());
		}
		return ret;
	}

	public int read(byte[] data) {
		int ret = 0;
		try {
			// End of file returns -1, which is reported to the caller as 0 bytes read.
			ret = m_impl.read(data);
			if (ret < 0)
				ret = 0;
		} catch (Exception e) {
			Log.d("read", e.getMessage());
		}
		return ret;
	}

	public int write(byte[] data) {
		int ret = 0;
		try {
			m_impl.write(data);
			// Reports the full array length on success and 0 on any failure.
			ret = data.length;
		} catch (Exception e) {
		}
		return ret;
	}

	public void seek(int pos) {
		try {
			m_impl.seek(pos);
		} catch (Exception e) {
			Log.d("seek", e.getMessage());
		}
	}

	public int tell() {
		int ret = 0;
		try {
			ret = (int)m_impl.getFilePointer();
			if (ret < 0)
				ret = 0;
		} catch (Exception e) {
			Log.d("tell", e.getMessage());
		}
		return ret;
	}
}
