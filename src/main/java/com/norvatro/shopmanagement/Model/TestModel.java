/*
 * Declares a class with no fields or methods.
 */
package com.norvatro.shopmanagement.Model;

public class TestModel {
}
