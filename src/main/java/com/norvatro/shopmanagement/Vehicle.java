/*
 * Declares an empty Vehicle class with no fields or methods.
 */
package com.norvatro.shopmanagement;

public class Vehicle {
}
