/*
 * Runs XtreamRepository against the XtreamStub's player_api endpoints: account info, live and VOD
 * catalogues, series episodes, short EPG and live URLs, plus the refusal of a wrong password. It
 * also checks the login cleanup and error wording in ProviderInputSanitizer. Each instance starts
 * its own stub, and @After stops it.
 */
package com.vallador.player.data

import com.vallador.player.data.api.ProviderInputSanitizer
import com.vallador.player.data.repository.Result
import com.vallador.player.data.repository.XtreamRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.xtream.XtreamStub

@RunWith(RobolectricTestRunner::class)
class XtreamRepositoryTest {
    private val stub = XtreamStub.start()

    @After fun stop() = stub.stop()

    private fun <T> Result<T>.data(): T = (this as Result.Success<T>).data

    @Test fun `login and catalogue through player_api`() = runBlocking {
        val repo = XtreamRepository(stub.baseUrl(), "stubuser", "stubpass")
        assertEquals("stubuser", repo.getAccountInfo().data().userInfo?.username)
        // All three categories come back in the stub's order, so the repository does no filtering
        // here.
        assertEquals(listOf("News", "Sports", "Adults XXX"), repo.getLiveCategories().data().map { it.categoryName })
        // Asking for category "2" limits the list to streams 102 and 103.
        val sports = repo.getLiveStreams("2").data()
        assertEquals(listOf(102, 103), sports.map { it.streamId })
        assertEquals("Stub Movie One", repo.getVodStreams().data().first().name)
        assertTrue(repo.getVodInfo(201).data().info?.description.orEmpty().isNotBlank())
        val series = repo.getSeriesInfo(301).data()
        // Episodes are keyed by the season number as a string.
        assertEquals(listOf("3011", "3012"), series.episodes?.get("1")?.map { it.id })
        assertTrue(repo.getShortEpg(101, 2).data().epgListings.isNotEmpty())
        assertTrue(repo.getLiveStreamUrl(101).endsWith("/live/stubuser/stubpass/101.ts"))
    }

    @Test fun `wrong password is refused`() = runBlocking {
        val result = XtreamRepository(stub.baseUrl(), "stubuser", "wrong").getAccountInfo()
        // The result is put into the failure message, so an unexpected Success is visible in the
        // report.
        assertTrue("wrong password accepted: $result", result is Result.Error)
        // friendlyError turns the provider's raw refusal into this user-facing sentence.
        assertEquals(
            "Login rejected by provider. Check username, password, portal token, or account status.",
            ProviderInputSanitizer.friendlyError((result as Result.Error).message),
        )
    }

    @Test fun `a pasted https link keeps https when its password has a bar`() {
        // The '|' in the password must not throw off scheme or port parsing: the result keeps
        // https and port 8443 and drops the path and query.
        val login = ProviderInputSanitizer.cleanXtreamLogin("https://tv.example.com:8443/get.php?username=stubuser&password=a|b", "stubuser", "a|b")
        assertEquals("https://tv.example.com:8443", login.serverUrl)
    }
}
