package unnamed;

import android.content.Context;
import android.widget.TextView;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

public final class UpdateDownloadTask implements Runnable {
    public final UpdateInstaller owner;
    public final UpdateInfo info;
    public final File pending;
    public final LinearProgressIndicator progress;
    public final TextView status;
    public final boolean notifyOnFinish;

    public UpdateDownloadTask(UpdateInstaller updateInstaller, UpdateInfo updateInfo, File file, LinearProgressIndicator linearProgressIndicator, TextView textView, boolean z) {
        this.owner = updateInstaller;
        this.info = updateInfo;
        this.pending = file;
        this.progress = linearProgressIndicator;
        this.status = textView;
        this.notifyOnFinish = z;
    }

    @Override
    public final void run() {
        UpdateInstaller updateInstaller = this.owner;
        String[] candidates = new String[2];
        UpdateInfo updateInfo = this.info;
        File file = this.pending;
        LinearProgressIndicator linearProgressIndicator = this.progress;
        TextView textView = this.status;
        boolean z = this.notifyOnFinish;
        NullChecks.checkParameter(updateInstaller, "this$0");
        NullChecks.checkParameter(updateInfo, "$info");
        NullChecks.checkParameter(file, "$pending");
        Context context = updateInstaller.activity;
        NullChecks.checkParameter(context, "c");
        File file2 = new File(context.getCacheDir(), "updates");
        file2.mkdirs();
        File file3 = new File(file2, "download.part");
        SharedUriHolder sharedUriHolder = new SharedUriHolder();
        try {
            DownloadListener downloadListener = new DownloadListener(updateInstaller, linearProgressIndicator, textView);
            candidates[0] = (String) updateInfo.url;
            candidates[1] = (String) updateInfo.fallbackUrl;
            // Null addresses are dropped, so an update with only one address gives a one-element
            // list.
            Iterable iterable = ArrayHelpers.filterNotNull(candidates);
            ArrayList list = new ArrayList<>();
            for (Object candidate : iterable) {
                if (TextHelpers.startsWith((String) candidate, "https://")) {
                    list.add(candidate);
                }
            }
            // Try each distinct HTTPS address in turn until one download succeeds
            Iterator iterator = CollectionHelpers.toList(new LinkedHashSet<>(list)).iterator();
            // Holds the failure of the last address tried. It is reset to null on success, so the
            // error is rethrown only when no address succeeded.
            Exception lastInfo = null;
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                String next = (String) iterator.next();
                // Cancellation is checked before each attempt and turned into
                // InterruptedException. The outer handler reports that case with an empty error.
                if (!updateInstaller.cancelled) {
                    try {
                        updateInstaller.download(next, file3, downloadListener);
                        lastInfo = null;
                        break;
                    } catch (InterruptedException e) {
                        throw e;
                    } catch (Exception e2) {
                        lastInfo = e2;
                        // A failed attempt deletes its partial file before the next address is
                        // tried.
                        file3.delete();
                    }
                } else {
                    throw new InterruptedException();
                }
            }
            if (lastInfo == null) {
                if (!updateInstaller.cancelled) {
                    // A null result means the file passed verification. A non-null string is kept
                    // as the error, and the partial file is deleted.
                    String verifyDownloadedApk = updateInstaller.verifyDownloadedApk(file3, updateInfo);
                    sharedUriHolder.error = verifyDownloadedApk;
                    if (verifyDownloadedApk == null) {
                        // The old pending file is removed first. If the rename fails, the content
                        // is moved with FileOps and the partial file is deleted.
                        file.delete();
                        if (!file3.renameTo(file)) {
                            FileOps.moveFile(file3, file);
                            file3.delete();
                        }
                    } else {
                        file3.delete();
                    }
                } else {
                    throw new InterruptedException();
                }
            } else {
                throw lastInfo;
            }
        } catch (InterruptedException e) {
            file3.delete();
            // An empty error marks a cancellation, as distinct from the string-resource message
            // set for any other failure.
            sharedUriHolder.error = "";
        } catch (Exception e) {
            file3.delete();
            String string = updateInstaller.activity.getString(2131820910);
            sharedUriHolder.error = string;
        }
        // Posting to the owner's handler runs the result on that handler's thread. The runnable
        // carries the notify flag, update info and pending file.
        updateInstaller.handler.post(new InstallResultRunnable(updateInstaller, sharedUriHolder, z, updateInfo, file));
    }
}
