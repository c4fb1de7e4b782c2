/*
 * Plain holder for the database info reply parsed by MiscWebService.GetDatabaseInfo.
 */
package com.talsarel.framework.misc;

public class GetDatabaseInfoResult
{
	public int ResultCode;
	public String DatabaseLocation;
	public long LastModificationDate;
}
