/*
 * Stand-in for Firebase's DatabaseError (see FirebaseDatabase). The in-memory tree refuses no
 * write or read, so none is ever made; the app's listeners still name the type.
 */
package com.google.firebase.database;

public class DatabaseError {

    public RuntimeException toException() {
        return new RuntimeException("database error");
    }
}
