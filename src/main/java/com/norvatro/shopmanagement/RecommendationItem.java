/*
 * A plain data holder for one recommendation row shown in a list.
 */
package com.norvatro.shopmanagement;

import java.util.Date;

public class RecommendationItem {
	public  String RecommendationID="";
    public  String RecommendText="";
    public  String CategoryDesc="";
    public  Date RecommendDate=new Date();
    public  String CategoryID="";
}
