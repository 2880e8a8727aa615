// Out of the build: TaskRunnable's library types (1 = emoji2's font metadata loader, 5 = WorkManager's
// Processor completing a queued work) and the RoundedBitmapDrawable internals that type 3 had
// inlined; type 3 calls RoundedBitmapDrawableFactory now.
package unnamed;

final class TaskRunnableLib {
    /**
     * Waits for the future with a blocking get; if get throws InterruptedException or
     * ExecutionException, result keeps its starting value of true. Under the queue lock it then
     * drops the entry and notifies listeners.
     */
    private final void handleFutureResult() {
        DownloadQueue downloadQueue = (DownloadQueue) this.first;
        Future future = (Future) this.second;
        DownloadTask downloadTask = (DownloadTask) this.third;
        downloadQueue.getClass();
        boolean result = true;
        try {
            result = (Boolean) future.get();
        } catch (InterruptedException | ExecutionException e) {
        }
        synchronized (downloadQueue.lock) {
            UpdateResult load = UpdateStorage.load(downloadTask.key);
            String str = load.key;
            // The entry under the loaded result's key is removed only if it still maps to this
            // very task, so a task registered later under the same key stays queued.
            if (downloadQueue.find(str) == downloadTask) {
                downloadQueue.remove(str);
            }
            Telemetry.get().getClass();
            // Listeners are called while the lock is still held, each receiving the loaded result
            // and the boolean outcome.
            for (TaskListener listener : (ArrayList<TaskListener>) downloadQueue.listeners) {
                listener.onComplete(load, result);
            }
        }
    }


    public final void run() {
        switch (this.type) {
            case 1:
                {
                    // Loads emoji metadata through the font provider config created from the
                    // task's context, on the given executor.
                    EmojiLoaderTask loaderTask = (EmojiLoaderTask) this.first;
                    LoaderCallback loaderCallback = (LoaderCallback) this.second;
                    ThreadPoolExecutor executor = (ThreadPoolExecutor) this.third;
                    loaderTask.getClass();
                    try {
                        // A missing config is turned into an exception so that it goes through the
                        // same catch as every other failure: onFailed is called and the executor
                        // is shut down.
                        EmojiConfig config = EmojiConfigFactory.create(loaderTask.context);
                        if (config == null) {
                            throw new RuntimeException("EmojiCompat font provider not available on this device.");
                        }
                        FontMetadataLoader metadataLoader = (FontMetadataLoader) (MetadataLoader) config.metadataLoader;
                        // The executor is handed to the metadata loader under its lock before load
                        // is called, so the loader has it when loading starts.
                        synchronized (metadataLoader.lock) {
                            metadataLoader.executor = executor;
                        }
                        ((MetadataLoader) config.metadataLoader).load(new LoaderCallbackAdapter(loaderCallback, executor));
                    } catch (Throwable e) {
                        loaderCallback.onFailed(e);
                        executor.shutdown();
                    }
                    return;
                }
            case 5:
                handleFutureResult();
                return;
        }
    }

    void inlinedRoundedBitmapDrawable() {
                        RoundAvatarDrawable drawable = new RoundAvatarDrawable(resources, bitmap);
                        drawable.circular = true;
                        drawable.applyGravity = true;
                        BitmapShader shader = drawable.shader;
                        Paint paint = drawable.paint;
                        // Half the shorter side makes the rounded rectangle a circle: a 200×150
                        // bitmap gives a radius of 75.
                        drawable.cornerRadius = Math.min(drawable.bitmapHeight, drawable.bitmapWidth) / 2;
                        paint.setShader(shader);
                        // The shader is set on the paint before the redraw request, so the next
                        // draw uses the bitmap.
                        drawable.invalidateSelf();
    }
}
