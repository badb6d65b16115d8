/*
 * Maps a JSON object whose one mapped key, the capitalised Update, holds the update details.
 */
package com.renvibex.androidlib.model;

import org.codehaus.jackson.annotate.JsonProperty;

public class UpdateWrapper {

    private Update update;

    public UpdateWrapper() {
    }

    public Update getUpdate() {
        return update;
    }

    @JsonProperty("Update")
    public void setUpdate(Update update) {
        this.update = update;
    }
}
