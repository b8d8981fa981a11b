/*
 * Checks that the generated constants match what the packaged app holds. The permission constant
 * must name a signature-level permission that the app itself declares, and the R ids must resolve
 * to the expected string and XML resource.
 */
package com.beldavan.tabletennis3d.resources;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;

import com.Company.ProductName.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConstantsTest
{
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void thePermissionConstantNamesTheAppsSignaturePermission() throws Exception
	{
		PermissionInfo info = app.getPackageManager().getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
		assertEquals(app.getPackageName(), info.packageName);
		assertEquals(PermissionInfo.PROTECTION_SIGNATURE, info.getProtection());
	}

	@Test
	public void theResourceConstantsAreThePackagedIds()
	{
		Resources resources = app.getResources();
		assertEquals("ProductName", app.getString(R.string.app_name));
		// getResourceName returns package:type/name, so this shows the id belongs to the app's own
		// package.
		assertEquals("com.beldavan.tabletennis3d:xml/network_security_config", resources.getResourceName(R.xml.network_security_config));
	}
}
