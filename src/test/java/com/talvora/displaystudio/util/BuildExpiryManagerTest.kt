/*
 * Checks that BuildExpiryManager follows BuildConfig. The check is on exactly when
 * ENABLE_BUILD_EXPIRATION is set, and a build counts as expired only when the check is on and the
 * current time is past BUILD_EXPIRE_TIME_MS. The test therefore holds for any build setting.
 */
package com.talvora.displaystudio.util

import org.robolectric.RuntimeEnvironment
import com.talvora.displaystudio.BuildConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuildExpiryManagerTest {
    @Test
    fun expiryCheckAnswersAsBuildConfigSetsIt() {
        assertEquals(BuildConfig.ENABLE_BUILD_EXPIRATION, BuildExpiryManager.isExpiryCheckEnabled())
        val expired = BuildExpiryManager.checkIsExpired(RuntimeEnvironment.getApplication())
        val pastExpiry = System.currentTimeMillis() > BuildConfig.BUILD_EXPIRE_TIME_MS
        assertEquals(BuildConfig.ENABLE_BUILD_EXPIRATION && pastExpiry, expired)
    }
}
