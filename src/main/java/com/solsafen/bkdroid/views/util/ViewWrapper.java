/*
 * Wraps one view so that setters can be chained, each returning the same wrapper; the typed
 * setters cast the view when they run, so a view of the wrong kind throws a ClassCastException
 * only once that setter is called.
 */
package com.solsafen.bkdroid.views.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Chainable setters over one view, e.g. {@code get(R.id.title).setVisible().setText(title)}. Text
 * setters need a TextView, image setters an ImageView, setChecked a Checkable.
 */
public class ViewWrapper {

	private final View mView;

	/**
	 * A null view is accepted; ViewHelper wraps whatever findViewById returned, so any setter on
	 * the wrapper of a missing id throws a NullPointerException.
	 */
	public ViewWrapper(View view) {
		mView = view;
	}

	/**
	 * @return the wrapped view, typed as the caller needs
	 */
	@SuppressWarnings("unchecked")
	public <V extends View> V getView() {
		// Unchecked: asking for the wrong subclass fails with a ClassCastException at the caller's
		// assignment, not here.
		return (V) mView;
	}

	public ViewWrapper setText(CharSequence text) {
		((TextView) mView).setText(text);
		return this;
	}

	public ViewWrapper setTextFromHTML(String html) {
		// Goes through setText, so it needs a TextView too; the HTML is turned into styled text
		// before it is set.
		return setText(Html.fromHtml(html));
	}

	public ViewWrapper setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) {
		((TextView) mView).setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
		return this;
	}

	public ViewWrapper setVisibility(int visibility) {
		mView.setVisibility(visibility);
		return this;
	}

	public ViewWrapper setVisible() {
		return setVisibility(View.VISIBLE);
	}

	public ViewWrapper setInvisible() {
		return setVisibility(View.INVISIBLE);
	}

	public ViewWrapper setVisibilityGone() {
		return setVisibility(View.GONE);
	}

	public ViewWrapper setImageResource(int resId) {
		((ImageView) mView).setImageResource(resId);
		return this;
	}

	public ViewWrapper setImageBitmap(Bitmap bitmap) {
		((ImageView) mView).setImageBitmap(bitmap);
		return this;
	}

	public ViewWrapper setBackgroundResource(int resId) {
		mView.setBackgroundResource(resId);
		return this;
	}

	@SuppressWarnings("deprecation")
	public ViewWrapper setBackgroundDrawable(Drawable drawable) {
		mView.setBackgroundDrawable(drawable);
		return this;
	}

	public ViewWrapper setOnClickListener(View.OnClickListener listener) {
		mView.setOnClickListener(listener);
		return this;
	}

	public ViewWrapper setSelected(boolean selected) {
		mView.setSelected(selected);
		return this;
	}

	public ViewWrapper setChecked(boolean checked) {
		((Checkable) mView).setChecked(checked);
		return this;
	}
}
