// Out of the build: the library parts of WebViewCompatUtils (appcompat menu callback, text
// direction, webkit boundary, Material calendar style, emoji2 span deletion, biometric prompt).
// The app's statics (token store, shown list, notification flags) stay in WebViewCompatUtils.
package unnamed;

public class WebViewCompatUtilsLib implements C8, kt, xi {
    @Override
    public void a(gi menu, boolean z) {
    }

    @Override
    public boolean s(gi menu) {
        return false;
    }

    public boolean isDhInstance() {
        return this instanceof Dh;
    }

    /**
     * Scans the first i chars and stops at the first strong or embedding character: directionality
     * 0, 14 or 15 (left-to-right) gives 1, and 1, 2, 16 or 17 (right-to-left) gives 0. 2 means
     * nothing decided it; for "12ab" with i=4 the digits keep 2 and 'a' ends the loop with 1.
     */
    public int getParagraphDirection(int i, CharSequence charSequence) {
        int i2 = 2;
        for (int i3 = 0; i3 < i && i2 == 2; i3++) {
            byte directionality = Character.getDirectionality(charSequence.charAt(i3));
            V4 heuristic = Zp.a;
            if (directionality != 0) {
                if (directionality != 1 && directionality != 2) {
                    switch (directionality) {
                        case 14:
                        case 15:
                            i2 = 1;
                            break;
                        case 16:
                        case 17:
                            i2 = 0;
                            break;
                        default:
                            i2 = 2;
                            break;
                    }
                } else {
                    i2 = 0;
                }
            } else {
                i2 = 1;
            }
        }
        return i2;
    }

    /**
     * Only f reaches sn.c, paired with 0; f2 and f3 are ignored.
     */
    public void setAlphaFor(float f, float f2, float f3, Sn sn) {
        sn.c(f, 0.0f);
    }

    @Override
    public String[] c() {
        return EMPTY_STRINGS;
    }

    /**
     * PackageManager throws NameNotFoundException when no package named str is installed.
     */
    public Signature[] getSignatures(PackageManager packageManager, String str) throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo(str, 64).signatures;
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        throw new UnsupportedOperationException("This should never happen, if this method was called it means we're trying to reach into WebView APK code on an incompatible device. This most likely means the current method is being called too early, or is being called on start-up rather than lazily");
    }

    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webView) {
        throw new UnsupportedOperationException("This should never happen, if this method was called it means we're trying to reach into WebView APK code on an incompatible device. This most likely means the current method is being called too early, or is being called on start-up rather than lazily");
    }

    /**
     * Qu.d receives the check styleResId != 0 together with its message before any attribute is
     * read. The inset rectangle takes indices 0, 2, 1 and 3 as left, top, right and bottom. Every
     * read must come before recycle(), as it does here.
     */
    public static WebViewCompatUtils createCalendarItemStyle(Context context, int styleResId) {
        Qu.d("Cannot create a CalendarItemStyle with a styleResId of 0", styleResId != 0);
        TypedArray array = context.obtainStyledAttributes(styleResId, rl.p);
        Rect insets = new Rect(array.getDimensionPixelOffset(0, 0), array.getDimensionPixelOffset(2, 0),
                array.getDimensionPixelOffset(1, 0), array.getDimensionPixelOffset(3, 0));
        wl.k(context, array, 4);
        wl.k(context, array, 9);
        wl.k(context, array, 7);
        array.getDimensionPixelSize(8, 0);
        In.a(context, array.getResourceId(5, 0), array.getResourceId(6, 0), new e(0)).a();
        array.recycle();
        WebViewCompatUtils style = new WebViewCompatUtils();
        Qu.e(insets.left);
        Qu.e(insets.top);
        Qu.e(insets.right);
        Qu.e(insets.bottom);
        return style;
    }

    /**
     * Deletes around a collapsed cursor only when the range touches at least one span of type or,
     * and then widens the range to take each such span whole. With z, the counts i and i2 are code
     * points; otherwise they are chars clamped to the text. Returns true only if something was
     * deleted: null arguments, negative counts, a selection, or in z mode an unpaired surrogate
     * all give false.
     */
    public static boolean deleteSpannedText(InputConnection inputConnection, Editable editable, int i, int i2, boolean z) {
        boolean deleted = false;
        if (editable != null && inputConnection != null && i >= 0 && i2 >= 0) {
            int selectionStart = Selection.getSelectionStart(editable);
            int selectionEnd = Selection.getSelectionEnd(editable);
            // A real selection (start != end) or no cursor (-1) leaves the text untouched.
            if (selectionStart != -1 && selectionEnd != -1 && selectionStart == selectionEnd) {
                int end;
                if (z) {
                    int max = Math.max(i, 0);
                    int length = editable.length();
                    // Walk back over "max" code points; -1 marks an invalid surrogate pair.
                    startSearch: {
                        // Example: text "a" plus one emoji, cursor 3, max 1; index 2 is a low
                        // surrogate, index 1 its high half, so the walk stops at 1.
                        if (selectionStart >= 0 && length >= selectionStart && max >= 0) {
                            invalidStart: while (true) {
                                boolean z2 = false;
                                while (true) {
                                    if (max == 0) {
                                        break startSearch;
                                    }
                                    // Running past index 0 while a low surrogate waits for its
                                    // high half is invalid; otherwise the walk stops at 0, having
                                    // covered fewer than max code points.
                                    if (--selectionStart < 0) {
                                        if (z2) {
                                            break invalidStart;
                                        }
                                        selectionStart = 0;
                                        break startSearch;
                                    }
                                    char charAt = editable.charAt(selectionStart);
                                    if (z2) {
                                        if (!Character.isHighSurrogate(charAt)) {
                                            break invalidStart;
                                        }
                                        max--;
                                        break;
                                    }
                                    if (!Character.isSurrogate(charAt)) {
                                        max--;
                                        continue;
                                    }
                                    // Walking backwards, a high surrogate must come after its low
                                    // half, so meeting one first means it is unpaired.
                                    if (Character.isHighSurrogate(charAt)) {
                                        break invalidStart;
                                    }
                                    z2 = true;
                                }
                            }
                        }
                        selectionStart = -1;
                    }
                    int max2 = Math.max(i2, 0);
                    end = editable.length();
                    // Walk forward over "max2" code points; -1 marks an invalid surrogate pair.
                    endSearch: {
                        if (selectionEnd >= 0 && end >= selectionEnd && max2 >= 0) {
                            invalidEnd: while (true) {
                                boolean z3 = false;
                                while (true) {
                                    if (max2 == 0) {
                                        end = selectionEnd;
                                        break endSearch;
                                    }
                                    // At the end of the text, end keeps the text length, unless a
                                    // high surrogate is still waiting for its low half.
                                    if (selectionEnd >= end) {
                                        if (z3) {
                                            break invalidEnd;
                                        }
                                        break endSearch;
                                    }
                                    char charAt2 = editable.charAt(selectionEnd);
                                    if (z3) {
                                        if (!Character.isLowSurrogate(charAt2)) {
                                            break invalidEnd;
                                        }
                                        max2--;
                                        selectionEnd++;
                                        break;
                                    }
                                    if (!Character.isSurrogate(charAt2)) {
                                        max2--;
                                        selectionEnd++;
                                        continue;
                                    }
                                    // Walking forward, a low surrogate with no high half before it
                                    // is unpaired.
                                    if (Character.isLowSurrogate(charAt2)) {
                                        break invalidEnd;
                                    }
                                    selectionEnd++;
                                    z3 = true;
                                }
                            }
                        }
                        end = -1;
                    }
                    // Either walk failing returns false before any span lookup.
                    if (selectionStart == -1 || end == -1) {
                        return deleted;
                    }
                } else {
                    // Char mode: cursor 5, i=2 and i2=3 in a 6-char text give [3, 6].
                    selectionStart = Math.max(selectionStart - i, 0);
                    end = Math.min(selectionEnd + i2, editable.length());
                }
                or[] spans = editable.getSpans(selectionStart, end, or.class);
                if (spans != null && spans.length > 0) {
                    for (or orVar : spans) {
                        int spanStart = editable.getSpanStart(orVar);
                        int spanEnd = editable.getSpanEnd(orVar);
                        // Each span widens the range to the union, so a span that is only partly
                        // inside is removed whole: [3,5] with a span [2,7] becomes [2,7].
                        selectionStart = Math.min(spanStart, selectionStart);
                        end = Math.max(spanEnd, end);
                    }
                    // Clamped to the text bounds again before the deletion.
                    int max3 = Math.max(selectionStart, 0);
                    int min = Math.min(end, editable.length());
                    // The deletion sits inside one batch edit on the input connection.
                    inputConnection.beginBatchEdit();
                    editable.delete(max3, min);
                    inputConnection.endBatchEdit();
                    deleted = true;
                }
            }
        }
        return deleted;
    }

    /**
     * Any exception while building or starting the request calls dismissCallback2.a() instead of
     * propagating.
     */
    public static void initiateRequest(BaseActivity baseActivity, String str, String str2, DismissCallback dismissCallback, DismissCallback dismissCallback2) {
        df.g(baseActivity, "a");
        try {
            // From API 28 the executor comes from n8.a; older releases get an F4 built around a
            // Handler on the activity's main looper.
            Executor f4 = Build.VERSION.SDK_INT >= 28 ? n8.a(baseActivity) : new F4(2, new Handler(baseActivity.getMainLooper()));
            N4 n4 = new N4(baseActivity, f4, new q3(dismissCallback, dismissCallback2));
            M4 m4 = new M4();
            m4.a = str;
            m4.b = str2;
            m4.d = 33023;
            m4.c = false;
            n4.a(m4.a());
        } catch (Exception unused) {
            dismissCallback2.a();
        }
    }
}
