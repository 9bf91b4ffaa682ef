/*
 * Configures the Universal Image Loader singleton once when the application process starts, so all
 * later image loads share its caches, queue order and network timeouts.
 */
package com.renterio.offapop;

import android.app.Application;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

public class OPApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this);

        config.threadPriority(3);
        // Only one decoded size of each image URI is kept in memory.
        config.denyCacheImageMultipleSizesInMemory();
        // Disk cache files are named by the MD5 hash of the image URI.
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // Memory is capped at 2 MB through an LRU cache, and the disk cache is capped at 50 MB.
        config.memoryCache(new LruMemoryCache(2 * 1024 * 1024));
        config.memoryCacheSize(2 * 1024 * 1024);
        config.diskCacheSize(50 * 1024 * 1024);
        // LIFO makes the most recently requested image load first.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);

        // Connect timeout is 15,000 ms and read timeout is 20,000 ms for each download.
        config.imageDownloader(new BaseImageDownloader(this, 15 * 1000, 20 * 1000));
        ImageLoader.getInstance().init(config.build());
    }
}
