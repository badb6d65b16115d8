/*
 * Static favorites entry typed STATIC that holds an unannotated icon resource id set by callers.
 */
package com.renvibex.androidlib.model.favorites;

/**
 * A static favorite item.
 */
public class FavoriteStaticStub extends FavoriteStub {

	private static final String TAG = "favoriteStaticStub";
	
	private int mIconRes;
	
	public FavoriteStaticStub() {
		mType = FavoriteType.STATIC;
	}

	public int getIconRes() {
		return mIconRes;
	}

	public void setIconRes(int iconRes) {
		mIconRes = iconRes;
	}

}
