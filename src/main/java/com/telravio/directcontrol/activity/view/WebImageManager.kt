package com.telravio.directcontrol.activity.view

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.api.ApiProvider
import com.telravio.directcontrol.IdentityApplication
import com.dd.plist.Base64
import identity.sdk.ValidationException
import app.filecache.FileCacheManager
import java.util.LinkedList
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.log.LogUtil
import app.util.Task

class WebImageManager private constructor() {
    private val pendingUrls: LinkedList<String>
    private val runningTasks: HashSet<LoadImageTask>
    private val callbacks: HashMap<String, MutableList<ImageLoadCallback?>>
    private val imageCache: HashMap<String, Bitmap?>
    private val cacheKeys: LinkedList<String>
    private fun startQueuedTasks() {
        LogUtil.info("WebImageManager", "checkAndRunTask: Task size : " + runningTasks.size + ", Data Queue size : " + pendingUrls.size)
        // At most 4 tasks run at once. Each finished task calls this again to fill its freed slot.
        while (runningTasks.size < 4 && pendingUrls.size > 0) {
            // pollLast takes the newest entry, so URLs appended by load run before those that
            // prefetch puts at the head.
            val url = pendingUrls.pollLast()
            LogUtil.info("WebImageManager", "checkAndRunTask: Adding new task. Url = " + url)
            val loadDataTask = LoadImageTask(url)
            runningTasks.add(loadDataTask)
            loadDataTask.execute()
        }
    }

    private fun addCallback(url: String, callback: ImageLoadCallback?) {
        synchronized(callbacks) {
            if (callbacks[url] == null) {
                val list: MutableList<ImageLoadCallback?> = ArrayList()
                list.add(callback)
                callbacks[url] = list
            } else {
                callbacks[url]!!.add(callback)
            }
        }
    }

    /**
     * Get the icon from persisted or in-memory cache
     * @param appIcon the icon URL
     * @return the icon bitmap
     */
    fun getIcon(appIcon: String): Bitmap? {
        var bitmap: Bitmap? = null
        // A key mapped to null counts as a miss and falls through to the file cache.
        if (imageCache.containsKey(appIcon)) {
            bitmap = imageCache[appIcon]
        }
        // fall back to the persisted cache
        if (bitmap == null) {
            bitmap = FileCacheManager.queryFile(IdentityApplication.getInstance(), appIcon)
        }
        return bitmap
    }

    /**
     * Public interface. Start load image in background without duplicated loading
     *
     * @param data     url of image
     * @param callback callback if image loaded
     * @param refresh  whether to load the image again even if it is cached
     */
    fun load(data: String, callback: ImageLoadCallback?, refresh: Boolean) {
        if (imageCache.containsKey(data)) {
            val bm = imageCache[data]
            // A cached bitmap is reported at once. With refresh, the same callback fires again
            // when the reload finishes.
            if (callback != null && bm != null) {
                callback.onImageLoaded(data, bm)
            }
            // A null entry means the earlier load failed, so it is retried like a refresh.
            if (bm == null || refresh) {
                LogUtil.debug("WebImageManager", "load: Adding $data")
                addCallback(data, callback)
                pendingUrls.add(data)
                startQueuedTasks()
            }
        } else {
            // check persistence
            val bm = FileCacheManager.queryFile(IdentityApplication.getInstance().applicationContext, data)
            if (bm != null) {
                // Found on disk: it is promoted into the in-memory cache and reported without a
                // download.
                callback?.onImageLoaded(data, bm)
                imageCache[data] = bm
                if (refresh) {
                    addCallback(data, callback)
                    pendingUrls.add(data)
                    startQueuedTasks()
                }
            } else {
                LogUtil.debug("WebImageManager", "load(2): Adding $data")
                addCallback(data, callback)
                pendingUrls.add(data)
                startQueuedTasks()
            }
        }
    }

    /**
     * Pre-fetch an image without a callback
     *
     * @param data url of image
     */
    fun prefetch(data: String) {
        if (imageCache.containsKey(data)) {
            if (imageCache[data] == null) {
                // The contains check only covers queued URLs, not those already running.
                if (!pendingUrls.contains(data)) {
                    // Queued at the head, so prefetches run after pending load requests.
                    pendingUrls.addFirst(data)
                }
                startQueuedTasks()
            }
        } else if (FileCacheManager.queryFile(IdentityApplication.getInstance().applicationContext, data) == null) {
            if (!pendingUrls.contains(data)) {
                pendingUrls.addFirst(data)
            }
            startQueuedTasks()
        }
    }

    // mData is either an http(s) URL or a base64 encoded image string
    inner class LoadImageTask(private val mData: String) : Task {
        override fun execute() {
            super.execute()
            LogUtil.info("WebImageManager", "Load image for $mData")
            // Decoding happens on the IO dispatcher inside initInBackground. Delivery and queue
            // handling then resume on the main dispatcher.
            GlobalScope.launch(Dispatchers.Main) {
                val bitmap = initInBackground()
                deliverBitmap(bitmap)
            }
        }

        private suspend fun initInBackground(): Bitmap? {
            var bitmap: Bitmap? = null
            withContext(Dispatchers.IO) {
                try {
                    // Covers both http and https URLs. Any other value is treated as base64 image
                    // data.
                    bitmap = if (mData.startsWith("http")) {
                        val iconData = ApiProvider.getInstance(IdentityApplication.getInstance()).getIcon(mData)
                        LogUtil.info("WebImageManager", "Image for $mData downloaded. Size=" + iconData.size)
                        decodeSampled(iconData)
                    } else {
                        LogUtil.debug("WebImageManager", "Image decoded from base 64 string.")
                        // Drops everything up to the first comma, such as a data URI header. With
                        // no comma, indexOf gives -1, so the whole string is decoded.
                        val encodedData = mData.substring(mData.indexOf(",") + 1)
                        val data = Base64.decode(encodedData)
                        decodeSampled(data)
                    }
                } catch (e: ValidationException) {
                    LogUtil.warnWithCause("WebImageManager", "Unable to download icon. StatusCode = " + e.errorCode + ", Reason = " + e.message, e)
                    // ignore
                } catch (e: Exception) {
                    LogUtil.errorException("WebImageManager", e)
                    // ignore
                } catch (e: OutOfMemoryError) {
                    LogUtil.errorWithCause("WebImageManager", "Out of memory during decoding image.", e)
                    System.gc()
                }
            }
            return bitmap
        }

        /**
         * Decode image data into a Bitmap, sub-sampled to limit its pixel count.
         * @param imageData the encoded image data
         * @return the decoded bitmap
         */
        private fun decodeSampled(imageData: ByteArray): Bitmap {
            // First decode with inJustDecodeBounds=true to check dimensions
            val option = BitmapFactory.Options()
            option.inJustDecodeBounds = true
            BitmapFactory.decodeByteArray(imageData, 0, imageData.size, option)
            // checking the pixel count
            var sampleSize = 1
            // Raise the sample size until the decoded pixel count, width*height/sampleSize², is at
            // most 1,200,000. For example, a 4000x3000 image gives 12,000,000: a size of 3 still
            // leaves 1,333,333, so 4 is used, leaving 750,000.
            while (option.outWidth * option.outHeight * (1 / sampleSize.toDouble().pow(2.0)) > 1200000) {
                sampleSize++
            }
            // Decode bitmap with inSampleSize set
            option.inJustDecodeBounds = false
            option.inSampleSize = sampleSize
            return BitmapFactory.decodeByteArray(imageData, 0, imageData.size, option)
        }

        private fun deliverBitmap(bitmap: Bitmap?) {
            // Persist in file cache
            FileCacheManager.addFile(IdentityApplication.getInstance().applicationContext, mData, bitmap)
            // A failed load is stored as null. load and prefetch treat a null entry as a miss and
            // queue the URL again.
            imageCache[mData] = bitmap
            cacheKeys.add(mData)
            // The cache is capped by entry count, not by bytes. The oldest key in insertion order
            // is evicted, one per delivery.
            if (imageCache.size > WebImageManager.Companion.CACHE_SIZE) {
                val older = cacheKeys.poll()
                LogUtil.warn("WebImageManager", "onPostExecute: Image cache exceeded. Removing $older")
                imageCache.remove(older)
            }
            synchronized(callbacks) {
                val clbks = callbacks[mData]
                if (clbks != null) {
                    for (cb in clbks) {
                        cb?.onImageLoaded(mData, bitmap)
                    }
                }
                runningTasks.remove(this)
                callbacks.remove(mData)
            }
            this@WebImageManager.startQueuedTasks()
        }
    }

    // Callback to raise when an image is loaded
    interface ImageLoadCallback {
        /**
         * Callback raised when an image is loaded
         *
         * @param imageUrl the image URL
         * @param img      the image that is loaded
         */
        fun onImageLoaded(imageUrl: String, img: Bitmap?)
    }

    companion object {
        /**
         * Private singleton instance
         */
        private var sInstance: WebImageManager? = null
        private const val CACHE_SIZE = 2000

        /**
         * Get the singleton instance
         *
         * @return the singleton instance
         */
        @JvmStatic
        val instance: WebImageManager?
            get() {
                // Created lazily on first access. Later calls return the same instance.
                if (sInstance == null) {
                    sInstance = WebImageManager()
                }
                return sInstance
            }
    }

    init {
        pendingUrls = LinkedList()
        runningTasks = HashSet()
        callbacks = HashMap()
        imageCache = HashMap()
        cacheKeys = LinkedList()
    }
}
