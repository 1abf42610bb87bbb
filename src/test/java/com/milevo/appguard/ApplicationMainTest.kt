/*
 * Starts the app under Robolectric from its manifest and checks that the Application created is
 * ApplicationMain and that the installed version code matches ApplicationMain.getVersionCode().
 */
package com.milevo.appguard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApplicationMainTest {

    @Test
    fun startsFromTheManifestWithItsVersionCode() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is ApplicationMain)
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        assertEquals("com.milevo.appguard", info.packageName)
        assertEquals(ApplicationMain.getVersionCode(), info.versionCode)
    }
}
