/*
 * Converts timestamps among three forms: a Date, database text in the yyyy-MM-dd HH:mm:ss pattern,
 * and short display text in the MM/dd/yy h:mma pattern. Every method uses one or both of the two
 * shared static formatters. Each method swallows parse and format errors and returns a fallback
 * instead: null when the result is a Date, the text NULL for database-pattern text, and an empty
 * string for display text.
 */
package com.norvatro.shopmanagement;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateHelper 
{
	
	public static SimpleDateFormat FireBirdDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static SimpleDateFormat FriendlyDateFormat = new SimpleDateFormat("MM/dd/yy h:mma");
		
	public static Date FirebirdToJava(String FirebirdDate)
	{	
		Date JavaDate = null;
		
		try
		{
			JavaDate = FireBirdDateFormat.parse(FirebirdDate);
		}
		catch(Exception ex)
		{
		}
		
		return JavaDate;
	}
	
	public static String JavaToFirebird(Date JavaDate)
	{
		String FirebirdDate = "NULL";
		
		try
		{			
			FirebirdDate = FireBirdDateFormat.format(JavaDate);
		}
		catch(Exception ex)
		{
		}
		
		return FirebirdDate;
	}
	
	public static String FirebirdToFriendly(String FirebirdDate)
	{	
		String FriendlyDate = "";
		
		// If parsing fails, date is null, format then throws, and the empty default is returned.
		Date date = FirebirdToJava(FirebirdDate);
		
		try
		{			
			FriendlyDate = FriendlyDateFormat.format(date);
		}
		catch(Exception ex)
		{
		}
		
		return FriendlyDate;
	}
	
	public static String FriendlyToFirebird(String FriendlyDate)
	{
		Date date = new Date();
		String FirebirdDate = "NULL";
		
		try
		{
			date = FriendlyDateFormat.parse(FriendlyDate);
			FirebirdDate = FireBirdDateFormat.format(date);
		}
		catch(Exception ex)
		{
		}
		
		return FirebirdDate;
	}
	
	public static Date FriendlyToJava(String FriendlyDate)
	{
		Date date = null;
		
		try
		{
			date = FriendlyDateFormat.parse(FriendlyDate);
		}
		catch(Exception ex)
		{
		}
		
		return date;
	}
}
