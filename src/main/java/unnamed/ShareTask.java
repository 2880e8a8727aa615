/*
 * Shares text, optionally with an image, in two hops. A mode-0 task decodes a base64 data-URL
 * image into a cache file and wraps it in a FileProvider content URI held in a Ref.ObjectRef. It
 * then posts a mode-1 task with that holder to the UI thread. Mode 1 maps the target key to a
 * package through owner.appLinks and checks whether that package is installed. It then tries, in
 * order, a story-sharing intent, a direct SEND to that package and a chooser, and shows a toast if
 * none can start.
 */
package unnamed;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import ir.jalleno.boshruyeh.MainActivity;
import ir.jalleno.boshruyeh.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

/**
 * One Runnable for two steps. The four fields carry different things per mode, so read them
 * through the mode that set them.
 */
public final class ShareTask implements Runnable {
	// 0: stores a data-URL image in the cache, 1: starts the share intent
	public final int mode;
	/**
	 * The owning MainActivity in both modes.
	 */
	public final Object activity;
	public final Object text;
	public final Object uri;
	public final Object extra;

	/**
	 * Mode-1 constructor: text is the share text, uri is the holder filled by mode 0 (its element
	 * may be null), and extra is the share-target key.
	 */
	public ShareTask(MainActivity activity, String shareText, Ref.ObjectRef sharedUriHolder, String target) {
		mode = 1;
		this.activity = activity;
		this.text = shareText;
		this.uri = sharedUriHolder;
		this.extra = target;
	}

	/**
	 * In mode 0, text is the image data URL, extra is the share text, and uri holds the
	 * share-target key, passed on to mode 1.
	 */
	public ShareTask(String dataUrl, MainActivity activity, String shareText, String target) {
		mode = 0;
		this.text = dataUrl;
		this.activity = activity;
		this.extra = shareText;
		this.uri = target;
	}

	@Override public final void run() {
		Object activity = this.activity;
		final int mode = this.mode;
		Object uri = this.uri;
		Object extra = this.extra;
		Matcher matchResultHolder = null;
		final Object item = this.text;
		switch (mode) {
			case 0: {
				final MainActivity owner = (MainActivity) activity;
				AppUtils.checkParameterNotNull(owner, "this$0");
				final String shareText = (String) extra;
				AppUtils.checkParameterNotNull(shareText, "$text");
				// Stays empty unless the image is stored; mode 1 reads its element as the image
				// URI.
				final Ref.ObjectRef holder = new Ref.ObjectRef();
				final String s = (String) item;
				AppUtils.checkNotNull(s);
				// Input that is not an image skips straight to posting mode 1 with an empty
				// holder.
				if (s.startsWith("data:image/")) {
					try {
						// Decodes everything after "base64,", or the whole string if that marker
						// is absent. Undecodable input throws and is caught below, leaving the
						// holder empty.
						final byte[] decode = Base64.decode(StringsKt.substringAfter(s, "base64,", s), Base64.DEFAULT);
						// Only payloads of 1 to 12582912 bytes (12 MiB) are stored. Anything else
						// leaves holder.element null, and the share goes out as text only.
						if (decode.length >= 1 && decode.length <= 12582912) {
							final File dir = new File(owner.getCacheDir(), "share");
							// The mkdirs result is ignored; if the directory is missing, the
							// stream below throws and the outer catch swallows it.
							dir.mkdirs();
							final File[] listFiles = dir.listFiles();
							if (listFiles != null) {
								// drop cached share files older than an hour
								for (int length = listFiles.length, i = 0; i < length; ++i) {
									final File file = listFiles[i];
									if (System.currentTimeMillis() - file.lastModified() > 3600000L) {
										file.delete();
									}
								}
							}
							// The name is the current time in ms. A png data URL gets .png and
							// every other image type gets .jpg, e.g. data:image/webp is saved as
							// honar-<ms>.jpg.
							final File file2 = new File(dir, "honar-" + System.currentTimeMillis() + (s.startsWith("data:image/png") ? ".png" : ".jpg"));
							final FileOutputStream out = new FileOutputStream(file2);
							// On a write failure closeFinally closes the stream with the cause
							// attached, and the exception reaches the outer catch. On success the
							// stream is closed normally below.
							try {
								out.write(decode);
							} catch (Throwable t) {
								final Throwable cause = t;
								try {
									throw t;
								} catch (Throwable rethrown) {
									CloseableKt.closeFinally(out, cause);
									throw rethrown;
								}
							}
							CloseableKt.closeFinally(out, null);
							// The authority is the package name plus ".files" and must match this
							// app's FileProvider. Otherwise getUriForFile throws and the share
							// goes out as text only.
							holder.element = FileProvider.getUriForFile(owner, owner.getPackageName() + ".files", file2);
						}
					} catch (Exception ex) {
					}
				}
				// Posts mode 1 to the UI thread, where it starts activities and shows toasts. The
				// share text and target key pass through unchanged.
				owner.runOnUiThread(new ShareTask(owner, shareText, holder, (String) uri));
				break;
			}
			case 1: {
				final MainActivity owner = (MainActivity) activity;
				AppUtils.checkParameterNotNull(owner, "this$0");
				final String shareText = (String) item;
				AppUtils.checkParameterNotNull(shareText, "$text");
				final Ref.ObjectRef sharedUriHolder = (Ref.ObjectRef) uri;
				AppUtils.checkParameterNotNull(sharedUriHolder, "$uri");
				final Uri imageUri = (Uri) sharedUriHolder.element;
				final String target = (String) extra;
				AppUtils.checkNotNull(target);
				// An unknown key gives null, which counts as not installed.
				final String targetPackage = (String) owner.appLinks.get(target);
				boolean installed;
				if (targetPackage != null) {
					try {
						// getPackageInfo throws for a package that is not installed, which sets
						// installed to false.
						owner.getPackageManager().getPackageInfo(targetPackage, 0);
						installed = true;
					} catch (Exception ex) {
						installed = false;
					}
				} else {
					installed = false;
				}
				// The story intent is tried only for the "story" target, with a stored image and
				// an installed target package.
				if (target.equals("story") && imageUri != null && installed) {
					try {
						final Intent intent = new Intent("com.instagram.share.ADD_TO_STORY");
						intent.setDataAndType(imageUri, "image/*");
						final Pattern pattern = Pattern.compile("https://\\S+");
						AppUtils.checkNotNullWithMessage(pattern, "compile(...)");
						final Matcher matcher = pattern.matcher(shareText);
						AppUtils.checkNotNullWithMessage(matcher, "matcher(...)");
						if (matcher.find(0)) {
							matchResultHolder = matcher;
						}
						String contentUrl;
						if (matchResultHolder != null) {
							contentUrl = matchResultHolder.group();
							AppUtils.checkNotNullWithMessage(contentUrl, "group(...)");
						} else {
							contentUrl = "https://app.example/";
						}
						intent.putExtra("content_url", contentUrl);
						intent.putExtra("top_background_color", "#073F46");
						intent.putExtra("bottom_background_color", "#0E7F89");
						// The receiver gets read access to the image URI.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.setPackage(targetPackage);
						owner.startActivity(intent);
						// Returns after a successful start. Any exception falls through to the
						// generic SEND path.
						return;
					} catch (Exception ex) {
					}
				}
				final Intent intent = new Intent("android.intent.action.SEND");
				// With an image, the URI is set both as EXTRA_STREAM and as ClipData, so the
				// read-grant flag covers it.
				if (imageUri != null) {
					intent.setType("image/*");
					intent.putExtra("android.intent.extra.STREAM", imageUri);
					intent.setClipData(ClipData.newRawUri("", imageUri));
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} else {
					intent.setType("text/plain");
				}
				intent.putExtra("android.intent.extra.TEXT", shareText);
				// Sends directly to the installed target through a copy of the intent, so the
				// chooser fallback below stays unrestricted.
				if (installed) {
					try {
						owner.startActivity(new Intent(intent).setPackage(targetPackage));
						return;
					} catch (Exception ex) {
					}
				}
				// The chooser is the last resort. If it also fails to start, a toast says no
				// supported app was found.
				try {
					owner.startActivity(Intent.createChooser(intent, owner.getString(R.string.share_via)));
				} catch (Exception ex) {
					Toast.makeText(owner, R.string.no_supported_app, Toast.LENGTH_SHORT).show();
				}
				return;
			}
		}
	}

}
