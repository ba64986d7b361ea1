/*
 * Stand-in for the Firebase component runtime piece that the first commit's
 * com.google.firebase.components classes use; written from those callers.
 */
package com.google.firebase.components;

import java.util.List;

/** Hands the container the components it registers. */
public interface h {
    List<b<?>> getComponents();
}
