/*
 * Sets up app-wide services once per process. onCreate records the instance, installs crash and
 * stream logging, loads player settings, then builds the preferences repository and takes each DAO
 * from the two databases. Other code reaches these through the companion's instance, which can be
 * read only after onCreate has set it. A weakly held view-model owner, registered and cleared from
 * outside, lets other screens fetch the HomeViewModel scoped to that owner, or get null when none
 * is registered.
 */
package com.vallador.player

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.vallador.player.data.db.AppDatabase
import com.vallador.player.data.db.CacheDatabase
import com.vallador.player.data.db.FavouriteDao
import com.vallador.player.data.db.HiddenCategoryDao
import com.vallador.player.data.db.ParentalLockDao
import com.vallador.player.data.db.StreamCacheDao
import com.vallador.player.data.db.WatchHistoryDao
import com.vallador.player.data.repository.PreferencesRepository
import com.vallador.player.ui.HomeViewModel
import com.vallador.player.utils.CrashLogger
import com.vallador.player.utils.PlayerConfig
import com.vallador.player.utils.StreamLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.lang.ref.WeakReference

class XStreamApp : Application() {

    /** Work that must outlive an Activity, such as saving the playback position on exit. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * These fields are assigned only in onCreate, so reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var preferencesRepository: PreferencesRepository
        private set
    lateinit var favouriteDao: FavouriteDao
        private set
    lateinit var watchHistoryDao: WatchHistoryDao
        private set
    lateinit var hiddenCategoryDao: HiddenCategoryDao
        private set
    lateinit var parentalLockDao: ParentalLockDao
        private set
    lateinit var streamCacheDao: StreamCacheDao
        private set

    override fun onCreate() {
        super.onCreate()
        // Set first: repositories built from here on read it.
        instance = this
        CrashLogger.install(this)
        StreamLog.init(this)
        PlayerConfig.init(this)
        preferencesRepository = PreferencesRepository(this)
        val db = AppDatabase.getInstance(this)
        favouriteDao = db.favouriteDao()
        watchHistoryDao = db.watchHistoryDao()
        hiddenCategoryDao = db.hiddenCategoryDao()
        parentalLockDao = db.parentalLockDao()
        // The stream cache DAO comes from a different database than the other four DAOs.
        streamCacheDao = CacheDatabase.getInstance(this).streamCacheDao()
    }

    // MainActivity, whose activity-scoped HomeViewModel the player reaches; weak so a finished
    // activity is not kept.
    private var mainViewModelOwner: WeakReference<ViewModelStoreOwner>? = null

    fun setMainViewModelOwner(owner: ViewModelStoreOwner) {
        // This replaces any earlier owner, and only a weak reference is kept, so get() can return
        // null once the owner is collected.
        mainViewModelOwner = WeakReference(owner)
    }

    fun clearMainViewModelOwner() {
        // After this call, sharedHomeViewModel returns null until an owner is set again.
        mainViewModelOwner = null
    }

    /** MainActivity's HomeViewModel, or null while no MainActivity is registered. */
    fun sharedHomeViewModel(): HomeViewModel? =
        mainViewModelOwner?.get()?.let { ViewModelProvider(it).get(HomeViewModel::class.java) }

    companion object {
        /**
         * This is assigned at the start of onCreate, and accessing it before then throws.
         */
        lateinit var instance: XStreamApp
            private set
    }
}
