/*
 * Stand-in for the Firebase / Play services piece that the first commit's
 * com.google.firebase.components classes use; written from those callers.
 */
package com.google.android.gms.c.e;

/** The measurement data that com.google.android.gms.measurement.a.a_2 holds; nothing reads into it. */
public class mr {
}
