/*
 * Holds an id, location and description as public fields, each starting as an empty string, plus a
 * helper mapping a list of holders to their descriptions.
 */
package com.norvatro.shopmanagement;

import java.util.ArrayList;

public class IdLocationPair
{
    public String id = "";

    public String location = "";

    public String description = "";

    public IdLocationPair()
    {
    }

    public IdLocationPair(String id, String location)
    {
        this.id = id;
        this.location = location;
    }

    public IdLocationPair(String id, String location, String description)
    {
        this.id = id; this.location = location; this.description = description;
    }

    /**
     * Keeps input order, one entry per item; pairs built without a description yield empty
     * strings.
     */
    public static ArrayList<String> convertToStringList(ArrayList<IdLocationPair> list)
    {
        ArrayList<String> valueList = new ArrayList<String>();

        for (IdLocationPair item: list)
        {
            valueList.add(item.description);
        }

        return valueList;
    }
}
