/*
 * Exposes one custom permission name as a constant in a nested holder class.
 */
package com.zalvinix.jsnunez87.interfaztablet;

public final class Manifest {

    public Manifest() {
    }

    public static final class permission {

        public static final String C2D_MESSAGE = "com.example.interfaztablet.permission.C2D_MESSAGE";
    }
}
