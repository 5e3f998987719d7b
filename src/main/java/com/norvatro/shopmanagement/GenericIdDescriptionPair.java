/*
 * Holds an ID and a description as strings, both defaulting to empty.
 */
package com.norvatro.shopmanagement;

public class GenericIdDescriptionPair
{
	public GenericIdDescriptionPair()
	{

	}
	public GenericIdDescriptionPair(String id, String description)
	{
		ID = id;
		Description = description;
	}
	String ID = "";
	String Description = "";
}
