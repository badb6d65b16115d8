/*
 * Holds the app's custom permission names as string constants under a nested permission class.
 */
package com.renvibex.androidapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.renvibex.androidapp.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE = "com.renvibex.androidapp.permission.RECEIVE_ADM_MESSAGE";
        public static final String UA_DATA = "com.renvibex.androidapp.permission.UA_DATA";
    }
}
