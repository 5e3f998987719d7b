/*
 * Both readings start as explicit nulls, so an absent reading differs from zero.
 */
package com.norvatro.shopmanagement.Model;

public class OdometerModel {
    public Integer InOdometer = null, OutOdometer  = null;
}
