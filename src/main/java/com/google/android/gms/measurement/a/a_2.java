/*
 * Wraps one mr value, stored at construction in a final field.
 */
package com.google.android.gms.measurement.a;

import com.google.android.gms.c.e.mr;

public class a_2 {
  public a_2(mr paramData) {
    this.data = paramData;
  }
  
  private final mr data;
}
