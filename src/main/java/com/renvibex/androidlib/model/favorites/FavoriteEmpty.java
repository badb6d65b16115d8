/*
 * Favorite holding only the given type; id and names stay unset.
 */
package com.renvibex.androidlib.model.favorites;

public class FavoriteEmpty extends Favorite {
	public FavoriteEmpty(FavoriteType t){
		mType = t;
	}
}
