/*
 * Runs M3uRepository against the XtreamStub's m3u_plus playlist and checks how it is parsed into
 * channels, categories and movies, how playback URLs are built and how the XMLTV guide is matched.
 * It also feeds XtreamM3uDetector and XmltvParser directly with inline input. Each test instance
 * starts its own stub in a field initialiser, and @After stops it.
 */
package com.vallador.player.data

import com.vallador.player.data.api.XmltvParser
import com.vallador.player.data.api.XtreamM3uDetector
import com.vallador.player.data.repository.M3uRepository
import com.vallador.player.data.repository.Result
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.xtream.XtreamStub

@RunWith(RobolectricTestRunner::class)
class M3uRepositoryTest {
    private val stub = XtreamStub.start()
    /**
     * A getter, so the link is always built from the running stub's base URL.
     */
    private val playlist get() = "${stub.baseUrl()}/get.php?username=stubuser&password=stubpass&type=m3u_plus"

    @After fun stop() = stub.stop()

    /**
     * Casts straight to Success, so an Error result fails the test with a ClassCastException
     * instead of an assertion message.
     */
    private fun <T> Result<T>.data(): T = (this as Result.Success<T>).data

    @Test fun `playlist parsed into categories, channels and movies`() = runBlocking {
        val repo = M3uRepository(playlist)
        // The "UK: " prefix and " HD" suffix are stripped before comparing, so the check covers
        // the channels and their playlist order but not those decorations.
        assertEquals(listOf("Stub News", "Stub Sport 1", "Stub Sport 2", "Night Channel"),
            repo.getLiveStreams().data().map { it.name }.map { it.removePrefix("UK: ").replace(" HD", "") })
        val live = repo.getLiveStreams().data()
        // The URL follows the Xtream live path form, built from the credentials taken out of the
        // playlist link.
        assertTrue(repo.getLiveStreamUrl(live.first().streamId).endsWith("/live/stubuser/stubpass/101.ts"))
        assertEquals(3, repo.getVodStreams().data().size)
        assertTrue(repo.getLiveCategories().data().map { it.categoryName }.containsAll(listOf("News", "Sports")))
        // The playlist header names the XMLTV guide; its programmes are matched to the channels.
        repo.ensureEpg()
        // After ensureEpg(), the guide URL resolved from the playlist header points at the
        // server's xmltv.php.
        assertTrue(repo.getResolvedEpgUrl().contains("/xmltv.php"))
        assertTrue(repo.getEpgForChannel(live.first().streamId, live.first().name).data().epgListings.isNotEmpty())
    }

    @Test fun `xtream-shaped link is detected, a plain one is not`() {
        // detect() splits a get.php link into base URL, username and password, while a plain .m3u
        // path returns null.
        val found = XtreamM3uDetector.detect(playlist)!!
        assertEquals(listOf(stub.baseUrl(), "stubuser", "stubpass"), listOf(found.serverUrl, found.username, found.password))
        assertNull(XtreamM3uDetector.detect("http://127.0.0.1:9/lists/tv.m3u"))
    }

    @Test fun `xmltv channel matching by id and by name`() {
        val xml = """<tv><channel id="news.uk"><display-name>News One</display-name></channel>
            <programme start="20260101000000 +0000" stop="20260101010000 +0000" channel="news.uk"><title>Headlines</title></programme></tv>"""
        val guide = XmltvParser.parse(xml.byteInputStream())
        // The first lookup matches by id; the second matches by display name even though the name
        // carries "UK: " and " HD".
        assertEquals("news.uk", XmltvParser.findBestChannelId(guide, "news.uk", null))
        assertEquals("news.uk", XmltvParser.findBestChannelId(guide, null, "UK: News One HD"))
        // single() also proves the guide holds exactly one listing for the channel.
        assertEquals("Headlines", XmltvParser.getEpgForChannel(guide, "news.uk", null).epgListings.single().decodedTitle())
    }
}
