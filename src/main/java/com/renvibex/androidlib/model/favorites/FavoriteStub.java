package com.renvibex.androidlib.model.favorites;

/**
 * A row of the favorites lists that is not a stored favorite (add button, expander, static menu
 * entry). It is never saved and keeps the default id 0.
 */
public class FavoriteStub extends Favorite {

	public FavoriteStub() {
	}

}
