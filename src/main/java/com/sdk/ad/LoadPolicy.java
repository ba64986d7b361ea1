/*
 * Two load policies, each carrying an int value: NORMAL 0, ABANDON 1.
 */
package com.sdk.ad;

public enum LoadPolicy {
    NORMAL(0x0),
    ABANDON(0x1);
    public int value;

    LoadPolicy(int value) {
        this.value = value;
    }
}
