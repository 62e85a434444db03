// Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): the in-memory tree
// never fails, so no error is ever made.
package com.google.firebase.database

class DatabaseError private constructor(val message: String)
