/*
 * Checks the app's local stores through the XStreamApp singleton under Robolectric: preferences,
 * the parental PIN repository, the stream cache age check, favourites and watch history. Most
 * checks write through one object and read back through a new repository or the same DAO, so
 * passing means the data was persisted and not just held in memory.
 */
package com.vallador.player.data

import com.vallador.player.XStreamApp
import com.vallador.player.data.db.FavouriteEntity
import com.vallador.player.data.db.StreamCacheEntity
import com.vallador.player.data.models.SavedConnection
import com.vallador.player.data.repository.CacheRepository
import com.vallador.player.data.repository.ParentalControlRepository
import com.vallador.player.data.repository.PreferencesRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {
    /**
     * A getter, so each access reads the current application instance instead of one captured when
     * the test object was built.
     */
    private val app get() = XStreamApp.instance

    @Test fun `session and saved connections survive a new repository`() = runBlocking {
        app.preferencesRepository.saveSession("127.0.0.1:8080/", "alice", "secret")
        app.preferencesRepository.saveConnection(SavedConnection("http://127.0.0.1:9090", "bob", "pw", displayName = "Second"))
        // A new repository over the same app has to find the session on disk.
        val again = PreferencesRepository(app)
        assertTrue(again.isLoggedIn.first())
        assertEquals(Triple("http://127.0.0.1:8080", "alice", "secret"), again.getSession())
        // Sorted because the order is not under test; the session's user appears here too, so
        // saving a session also adds a saved connection.
        assertEquals(listOf("alice", "bob"), again.savedConnections.first().map { it.username }.sorted())
        again.clearSession()
        assertFalse(PreferencesRepository(app).isLoggedIn.first())
    }

    @Test fun `parental pin is checked and a wrong one refused`() = runBlocking {
        val parental = ParentalControlRepository()
        // A fresh store has no PIN, so hasPin() starts false.
        assertFalse(parental.hasPin())
        parental.setPin("4321")
        assertTrue(parental.checkPin("4321"))
        assertFalse(parental.checkPin("1234"))
        parental.setSettingsLocked(true)
        assertTrue(parental.isSettingsLocked())
    }

    @Test fun `cache rows go stale after their time to live`() = runBlocking {
        val cache = CacheRepository(app.streamCacheDao)
        // A key with no cache row at all counts as stale.
        assertTrue(cache.isStale("live_streams_1"))
        // The row is stamped 60 000 ms ago: against a 120 000 ms time to live it is still fresh,
        // against 30 000 ms it is stale.
        app.streamCacheDao.put(StreamCacheEntity("live_streams_1", "[]", System.currentTimeMillis() - 60_000))
        assertFalse(cache.isStale("live_streams_1", ttlMs = 120_000))
        assertTrue(cache.isStale("live_streams_1", ttlMs = 30_000))
    }

    @Test fun `favourites and watch history are kept`() = runBlocking {
        app.favouriteDao.add(FavouriteEntity(streamId = 201, name = "Stub Movie One", type = "vod"))
        assertTrue(app.favouriteDao.isFavourite(201))
        app.favouriteDao.remove(201)
        assertFalse(app.favouriteDao.isFavourite(201))
        // A position saved for an id and type pair is read back in milliseconds, and the recent
        // history then lists that id once.
        app.watchHistoryDao.savePosition(201, "vod", "Stub Movie One", null, "mp4", 42_000)
        assertEquals(42_000L, app.watchHistoryDao.getSavedPosition(201, "vod"))
        assertEquals(listOf(201), app.watchHistoryDao.getRecentHistory().first().map { it.streamId })
    }
}
