/*
 * Plain holder that the update-check calls in MiscWebService fill from the server's JSON reply;
 * toString prints all four fields on one line.
 */
package com.talsarel.framework.misc;

public class CheckForAppUpdateResult
{
	public boolean updateAvailable;
	public String message;
	public String updatedAppUrl;
	public boolean mandatory;
	
	@Override
	public String toString()
	{
		return "CheckForAppUpdateResult [updateAvailable=" + updateAvailable + ", message=" + message
			+ ", updatedAppUrl=" + updatedAppUrl + ", mandatory=" + mandatory + "]";
	}
	
}
