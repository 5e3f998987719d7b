/*
 * Declares an empty class with no declared members.
 */
package com.norvatro.shopmanagement;

public class KeyValueList
{
}
