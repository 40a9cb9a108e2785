/*
 * Sets up process-wide state when the application starts. MultiDex is installed as soon as the
 * base context is attached, and the running instance is then stored in a static field so any code
 * can reach it. A background HandlerThread is also started, and the Universal Image Loader
 * singleton is configured once with a disk cache and last-in-first-out task order.
 */
package com.brarora;

import android.content.Context;
import android.os.HandlerThread;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class BraroraLifeApp extends MultiDexApplication {

    private static BraroraLifeApp instance;

    public synchronized static BraroraLifeApp getInstance() {
        return instance;
    }

    public static void initImageLoader(Context context) {
        // Only the first call configures the loader, so calling this again from elsewhere does
        // nothing.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(context)
                    .threadPriority(3)
                    .diskCacheSize(500 * 1024 * 1024)
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .build();
            ImageLoader.getInstance().init(imageLoaderConfiguration);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes in secondary dex files can load before the rest of
        // startup uses them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this line runs, getInstance returns null.
        instance = this;

        HandlerThread thread = new HandlerThread("global_worker_thread");
        thread.start();

        initImageLoader(this);
    }
}
