/*
 * Holds a single permission-name string as a constant for other code.
 */
package com.Company.ProductName;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.beldavan.tabletennis3d.permission.C2D_MESSAGE";
	}
}
