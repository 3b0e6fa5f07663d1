// Stand-in for Play services Tasks (not served): only the members the app calls.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
