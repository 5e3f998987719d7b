/*
 * Holds a 2D float coordinate and prints it as "x, y".
 */
package com.norvatro.shopmanagement;

class Point {
    float x, y;

    @Override
    public String toString() {
        return x + ", " + y;
    }
}
