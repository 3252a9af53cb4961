/*
 * Holds the app's custom permission name as a string constant inside a nested permission class.
 */
package com.telranor.telranor;

public final class Manifest {

    public Manifest() {
    }

    public static final class permission {

        public static final String C2D_MESSAGE = "com.telranor.telranor.permission.C2D_MESSAGE";

        public permission() {
        }
    }
}
