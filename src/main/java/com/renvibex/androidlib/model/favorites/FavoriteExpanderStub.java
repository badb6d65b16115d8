/*
 * Declares another favorites entry subclass with no state or behavior.
 */
package com.renvibex.androidlib.model.favorites;

public class FavoriteExpanderStub extends FavoriteStub {

    public FavoriteExpanderStub() {
    }

}
