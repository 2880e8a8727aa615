// Out of the build: the parts of AppUtils' companion that are library internals (Kotlin,
// kotlinx.coroutines, Material motion, EditorInfoCompat and ViewGroup helpers), and the older copy
// of the token store, shown-id list and signer check, whose callers now use WebViewCompatUtils.
package unnamed

object AppUtilsLib {
        /**
         * Cache for isTrustedSigner: null until the first check, then that result for the rest of
         * the process, false included; volatile so other threads see the stored answer.
         */
        @Volatile
        var signatureVerified: Boolean? = null
        var supportsViewGroupSuspend = true
        /**
         * On API 29 and later Xq.b is called directly. Below that it is tried, and the first
         * NoSuchMethodError turns AppUtils.supportsViewGroupSuspend off, so later calls return at
         * once instead of failing again.
         */
        fun setSuppressLayoutCompat(
            viewGroup: ViewGroup,
            suppress: Boolean,
        ) {
            if (Build.VERSION.SDK_INT >= 29) {
                Xq.b(viewGroup, suppress)
            } else {
                if (!AppUtils.supportsViewGroupSuspend) {
                    return
                }
                try {
                    Xq.b(viewGroup, suppress)
                } catch (e: NoSuchMethodError) {
                    AppUtils.supportsViewGroupSuspend = false
                }
            }
        }

        /**
         * Grows a value that is null, one element or an ArrayList. Null gives the element itself,
         * a list is appended to in place and returned, and a single value becomes a new list.
         * Example: addToList(null, "a") is "a"; addToList("a", "b") is a new [a, b]; passing that
         * list with "c" returns the same list, now [a, b, c].
         */
        fun addToList(
            existing: Any?,
            element: Any?,
        ): Any? {
            if (existing == null) {
                return element
            }
            if (existing is ArrayList<*>) {
                @Suppress("UNCHECKED_CAST")
                val list = existing as ArrayList<Any?>
                list.add(element)
                return existing
            }
            val newList = ArrayList<Any?>(4)
            newList.add(existing)
            newList.add(element)
            return newList
        }

        /**
         * When context.c(ViewModelKey.c) gives a non-null g1, its j receives the context and the
         * exception, and the call ends there. With no handler, or when the lookup or the handler
         * throws, CloseHelper.u gets the exception instead.
         */
        fun handleCoroutineException(
            context: W7,
            e: Throwable,
        ) {
            var e = e
            try {
                val handler =
                    context.c(ViewModelKey.c) as g1?
                if (handler != null) {
                    handler.j(context, e)
                    return
                }
            } catch (handlerError: Throwable) {
                // A handler error other than the original is wrapped in a RuntimeException, with
                // the original passed to RadixUtils.a alongside it, so both failures reach
                // CloseHelper.u. A handler that rethrew the same exception lets it go on
                // unchanged.
                if (e != handlerError) {
                    val runtimeException =
                        RuntimeException("Exception while trying to handle coroutine exception", handlerError)
                    RadixUtils.a(runtimeException, e)
                    e = runtimeException
                }
                CloseHelper.u(context, e)
                return
            }
            CloseHelper.u(context, e)
        }

        /**
         * Adds the id to the "shown" set in prefs "hb" unless it is already there, so a repeated
         * id is stored once. The list then goes through CollectionUtils.Q with 300 and
         * CollectionUtils.T, and the result replaces the whole stored set.
         */
        fun appendShownId(
            context: Context,
            id: String,
        ) {
            val shownIds = getShownIds(context)
            val arrayList = ArrayList(shownIds)
            if (!arrayList.contains(id)) {
                arrayList.add(id)
            }
            val capped = CollectionUtils.Q(arrayList, 300)
            context.getSharedPreferences("hb", 0).edit().putStringSet("shown", CollectionUtils.T(capped)).apply()
        }

        /**
         * The stored "shown" set passed through CollectionUtils.T, or EmptySetHolder.b when
         * nothing is stored.
         */
        fun getShownIds(context: Context): Set<String> {
            val prefs = context.getSharedPreferences("hb", 0)
            val set = prefs.getStringSet("shown", EmptySetHolder.b)
            return if (set != null) CollectionUtils.T(set)
            else EmptySetHolder.b
        }

        /**
         * Reads the per-key switch "notif_<key>" from prefs "hb". A key that was never written
         * counts as enabled: "feed" reads notif_feed and stays true until it is set false.
         */
        fun isNotificationEnabled(
            context: Context,
            key: String,
        ): Boolean =
            context
                .getSharedPreferences("hb", 0)
                .getBoolean("notif_$key", true)

        /**
         * Returns "" when the signer check fails or nothing is stored. The stored value is
         * "iv:ciphertext" in prefs "hb_secure", both parts Base64, as saveToken writes it. It is
         * decrypted as AES/GCM with a 128-bit tag, under the lock that saveToken also takes.
         */
        fun getToken(context: Context): String {
            if (!isTrustedSigner(context)) return ""
            synchronized(ViewModelKey.h) {
                val stored = context.getSharedPreferences("hb_secure", 0).getString("token", null)
                    ?: return ""
                return try {
                    val parts = StringHelper.Z(stored, arrayOf(":"))
                    val iv = Base64.decode(parts[0] as String, 2)
                    val encrypted = Base64.decode(parts[1] as String, 2)
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    cipher.init(
                        2,
                        ViewModelKey.h(),
                        GCMParameterSpec(128, iv),
                    )
                    val decrypted = cipher.doFinal(encrypted)
                    String(decrypted, TextCharsets.a)
                } catch (e: Exception) {
                    // Any failure, from a value without two parts to a tag that does not verify,
                    // removes the stored entry and returns "". The next call then finds nothing
                    // instead of failing the same way.
                    context
                        .getSharedPreferences("hb_secure", 0)
                        .edit()
                        .remove("token")
                        .apply()
                    ""
                }
            }
        }

        /**
         * First drops any token kept under "token" in prefs "hb", so afterwards the token lives
         * only in hb_secure. A token that does not fully match the pattern held by UrlHelper.c is
         * treated like an empty one.
         */
        fun saveToken(
            context: Context,
            token: String,
        ) {
            context
                .getSharedPreferences("hb", 0)
                .edit()
                .remove("token")
                .apply()
            val validated =
                if (token.isNotEmpty()) {
                    val alphanumPat = UrlHelper.c
                    if ((alphanumPat.c as Pattern).matcher(token).matches()) token else ""
                } else {
                    ""
                }
            // Uses the same lock as getToken. The cipher is left to pick a fresh IV on each save;
            // that IV is read back through cipher.iv and stored ahead of the ciphertext with a
            // colon, the layout getToken splits.
            synchronized(ViewModelKey.h) {
                val stored =
                    if (validated.isEmpty()) {
                        false
                    } else {
                        try {
                            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                            cipher.init(1, ViewModelKey.h())
                            val encrypted =
                                cipher.doFinal(validated.toByteArray(TextCharsets.a))
                            val iv = Base64.encodeToString(cipher.iv, 2)
                            val ct = Base64.encodeToString(encrypted, 2)
                            context
                                .getSharedPreferences("hb_secure", 0)
                                .edit()
                                .putString("token", "$iv:$ct")
                                .apply()
                            true
                        } catch (e: Exception) {
                            false
                        }
                    }
                // Saving "", saving a rejected token or failing to encrypt removes the stored
                // entry, so an earlier token never outlives a save that did not succeed.
                if (!stored) {
                    context
                        .getSharedPreferences("hb_secure", 0)
                        .edit()
                        .remove("token")
                        .apply()
                }
            }
        }

        /**
         * Reads the property through getSystemLong with the Int bounds widened. The range check
         * there keeps the result within minValue..maxValue, so toInt cannot wrap. With the default
         * bounds, a value of 0 throws.
         */
        fun getSystemInt(
            name: String,
            defaultValue: Int,
            minValue: Int = 1,
            maxValue: Int = Int.MAX_VALUE,
        ): Int =
            getSystemLong(name, defaultValue.toLong(), minValue.toLong(), maxValue.toLong()).toInt()

        /**
         * An unset property, or one a SecurityException hides, yields defaultValue. A set value
         * that is not a decimal Long, or lies outside minValue..maxValue (both inclusive), throws
         * IllegalStateException instead of falling back.
         */
        fun getSystemLong(
            name: String,
            defaultValue: Long,
            minValue: Long,
            maxValue: Long,
        ): Long {
            val stringOrNull =
                try {
                    System.getProperty(name)
                } catch (e: SecurityException) {
                    null
                }
            if (stringOrNull != null) {
                RadixUtils.e(10)
                // Decimal parse that accumulates a negative total so that Long.MIN_VALUE fits
                val jStringToLong: Long =
                    run jStringToLong@{
                        val length = stringOrNull.length
                        if (length == 0) {
                            return@jStringToLong null
                        }
                        val firstChar = stringOrNull[0]
                        var index = 0
                        var isNegative = false
                        var limit = -Long.MAX_VALUE
                        // Only a leading '-' or '+' is taken as a sign; any other character below
                        // '0' fails, and so does a lone sign or an empty string. A '-' lets the
                        // total reach Long.MIN_VALUE; a '+' or no sign stops it at
                        // -Long.MAX_VALUE.
                        if (firstChar < '0') {
                            if (length == 1) {
                                return@jStringToLong null
                            }
                            index = 1
                            if (firstChar == '-') {
                                isNegative = true
                                limit = Long.MIN_VALUE
                            } else if (firstChar != '+') {
                                return@jStringToLong null
                            }
                        }
                        var total = 0L
                        // limitBeforeMul starts at a fixed threshold. The first time the total
                        // falls below it, it is replaced by limit / 10 and checked again, and
                        // falling below that replaced value means one more multiply would
                        // overflow.
                        var limitBeforeMul = -256204778801521550L
                        while (index < length) {
                            val digit =
                                Character.digit(stringOrNull[index].code, 10)
                            if (digit < 0) {
                                return@jStringToLong null
                            }
                            if (total < limitBeforeMul) {
                                if (limitBeforeMul != -256204778801521550L) {
                                    return@jStringToLong null
                                }
                                limitBeforeMul = limit / 10
                                if (total < limitBeforeMul) {
                                    return@jStringToLong null
                                }
                            }
                            total *= 10
                            // Checks, before subtracting, that total * 10 - digit stays at or
                            // above limit. Example: "-9223372036854775808" reaches
                            // -9223372036854775800 before its last digit, equal to Long.MIN_VALUE
                            // + 8, so it passes and ends at Long.MIN_VALUE. The same digits
                            // without '-' compare against -Long.MAX_VALUE + 8 and fail.
                            if (total < limit + digit) {
                                return@jStringToLong null
                            }
                            total -= digit
                            index++
                        }
                        // The total is accumulated as a negative number, so it is negated back for
                        // '+' or unsigned input: "+7" accumulates -7 and returns 7.
                        if (isNegative) total else -total
                    }
                        ?: throw IllegalStateException(
                            ("System property '" + name + "' has unrecognized value '" + stringOrNull + '\'')
                                .toString(),
                        )
                if (minValue > jStringToLong || jStringToLong > maxValue) {
                    throw IllegalStateException(
                        (
                            "System property '" + name + "' should be in range " + minValue + ".." +
                                maxValue + ", but is '" + jStringToLong + '\''
                        ).toString(),
                    )
                }
                return jStringToLong
            }
            return defaultValue
        }

        fun resolveMotionEasing(
            context: Context,
            attrResId: Int,
            interpolator: Interpolator,
        ): TimeInterpolator {
            val typedValue = TypedValue()
            // If the theme does not define the attribute, the passed-in interpolator is returned.
            if (!context.theme.resolveAttribute(attrResId, typedValue, true)) return interpolator
            if (typedValue.type == 3) {
                val easing = "${typedValue.string}"
                with(AppUtils.Companion) {
                    // Handles string values of the form cubic-bezier(x1,y1,x2,y2) or path(...).
                    // The offsets 13 and 5 are the lengths of "cubic-bezier(" and "path(", so each
                    // substring holds just what is inside the parentheses.
                    if (isWrappedIn(easing, "cubic-bezier") || isWrappedIn(easing, "path")) {
                        if (isWrappedIn(easing, "cubic-bezier")) {
                            val controlPoints =
                                easing.substring(13, easing.length - 1).split(",")
                                    .dropLastWhile { it.isEmpty() }.toTypedArray()
                            // A trailing comma leaves an empty last piece, which is dropped; any
                            // count other than four then throws. Example:
                            // "cubic-bezier(0.2,0,0,1)" gives 0.2, 0, 0 and 1, each checked by
                            // parseBezierPoint.
                            if (controlPoints.size == 4) {
                                return sj.b(parseBezierPoint(0, controlPoints), parseBezierPoint(1, controlPoints), parseBezierPoint(2, controlPoints), parseBezierPoint(3, controlPoints))
                            }
                            throw IllegalArgumentException(
                                "Motion easing theme attribute must have 4 control points if using bezier curve format; instead got: " +
                                    controlPoints.size,
                            )
                        } else if (isWrappedIn(easing, "path")) {
                            return sj.c(
                                gt.n(
                                    easing.substring(5, easing.length - 1),
                                ),
                            )
                        } else {
                            throw IllegalArgumentException("Invalid motion easing type: $easing")
                        }
                    }
                }
                return AnimationUtils.loadInterpolator(context, typedValue.resourceId)
            }
            throw IllegalArgumentException(
                "Motion easing theme attribute must be an @interpolator resource for " +
                    "?attr/motionEasing*Interpolator attributes or a string for ?attr/motionEasing* attributes.",
            )
        }

        fun parseBezierPoint(
            index: Int,
            points: Array<String>,
        ): Float {
            // Every control point, x and y alike, must lie in 0..1 inclusive: "1.2" throws
            // IllegalArgumentException, and text that is not a number throws from toFloat.
            val value = points[index].toFloat()
            if (value < 0.0f || value > 1.0f) {
                throw IllegalArgumentException("Motion easing control point value must be between 0 and 1; instead got: $value")
            }
            return value
        }

        /**
         * Example: "path(M 0,0 L 1,1)" counts as wrapped in "path", while "path" alone and
         * "cubic-bezier(0,0,1,1" do not.
         */
        fun isWrappedIn(
            value: String,
            prefix: String,
        ): Boolean = value.startsWith("$prefix(") && value.endsWith(")")

        /**
         * Writes the surrounding text and the selection under the EditorInfoCompat extras keys,
         * creating the extras Bundle if the EditorInfo has none. The text is copied into a new
         * SpannableStringBuilder, so later edits to the caller's text do not reach the stored
         * value; null text is stored as null.
         */
        fun setSurroundingText(
            editorInfo: EditorInfo,
            text: CharSequence?,
            selectionHead: Int,
            selectionEnd: Int,
        ) {
            if (editorInfo.extras == null) {
                editorInfo.extras = Bundle()
            }
            editorInfo.extras.putCharSequence(
                "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT",
                if (text != null) {
                    SpannableStringBuilder(text)
                } else {
                    null
                },
            )
            editorInfo.extras.putInt(
                "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD",
                selectionHead,
            )
            editorInfo.extras.putInt(
                "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END",
                selectionEnd,
            )
        }

        /**
         * Returns data only when ok.y gives a non-null value of type 16; anything else yields
         * defaultValue.
         */
        fun resolveThemeIntOrDefault(
            context: Context,
            attrResId: Int,
            defaultValue: Int,
        ): Int {
            val typedValueConst = ok.y(context, attrResId)
            return if (typedValueConst != null && typedValueConst.type == 16) {
                typedValueConst.data
            } else {
                defaultValue
            }
        }

        fun hasInputType(editText: EditText): Boolean {
            // Any non-zero inputType counts, whatever its class or flags.
            return editText.inputType != 0
        }

        /**
         * Throws IllegalStateException when builder.f is already set. Otherwise it calls
         * builder.g(), sets builder.e, and returns kf.h in place of the builder when builder.d is
         * 0 or less.
         */
        fun finishBuilder(builder: kf): kf {
            val current = builder.f
            if (current == null) {
                builder.g()
                builder.e = true
                return if (builder.d <= 0) {
                    kf.h
                } else {
                    builder
                }
            }
            throw IllegalStateException()
        }

        /**
         * The first call computes the answer and caches it in signatureVerified. Later calls
         * return it without asking the package manager again, even when the first result was false
         * or came from an exception. Two threads may both compute it before either one stores it.
         */
        fun isTrustedSigner(context: Context): Boolean {
            val value = signatureVerified
            if (value != null) return value
            val result =
                try {
                    // From API 28 on, signingInfo is read: with several signers the APK's current
                    // signers are checked, and with one signer its whole certificate history, so
                    // any certificate in that history can match. Older versions use the deprecated
                    // signatures array.
                    val signatures: Array<Signature>? =
                        if (Build.VERSION.SDK_INT >= 28) {
                            val packageInfo =
                                context.packageManager.getPackageInfo(
                                    context.packageName,
                                    134217728,
                                )
                            val signingInfo = packageInfo.signingInfo
                            if (signingInfo == null) {
                                null
                            } else if (signingInfo.hasMultipleSigners()) {
                                signingInfo.apkContentsSigners
                            } else {
                                signingInfo.signingCertificateHistory
                            }
                        } else {
                            @Suppress("DEPRECATION")
                            context.packageManager.getPackageInfo(
                                context.packageName,
                                64,
                            ).signatures
                        }
                    // Each certificate's bytes are hashed with SHA-256, turned to text by D3.P
                    // with X7.g, and compared case-sensitively with SIGNATURE_SHA256. One match is
                    // enough, and having no certificates gives false.
                    signatures?.any { sig ->
                        val digest =
                            MessageDigest.getInstance("SHA-256").digest(
                                sig.toByteArray(),
                            )
                        D3.P(digest, X7.g).equals(SIGNATURE_SHA256)
                    } ?: false
                } catch (e: Exception) {
                    false
                }
            signatureVerified = result
            return result
        }

        /**
         * A null state is first replaced by context.n(0, n6.i). After that, 0 gives the
         * noThreadElements marker, any other Int gives context.n(Vo(state, context), n6.k), and
         * anything else is cast to a ThreadContextElement whose updateThreadContext result is
         * returned.
         */
        fun dispatchSuspend(
            context: W7,
            state: Any?,
        ): Any? {
            val state =
                state
                    ?: context.n(
                        0,
                        n6.i,
                    ).also { checkNotNull(it) }
            return when {
                state == 0 -> {
                    AppUtils.Companion.noThreadElements
                }
                state is Int -> {
                    context.n(
                        Vo(state, context),
                        n6.k,
                    )
                }
                else -> {
                    @Suppress("UNCHECKED_CAST")
                    (state as kotlinx.coroutines.ThreadContextElement<Any?>).updateThreadContext(context)
                }
            }
        }

        /**
         * The noThreadElements marker, compared by identity, means there is nothing to restore. A
         * Vo restores each of its elements with the matching saved value from state.a. Any other
         * state is handed to the single element that context.n(null, n6.j) yields.
         */
        fun restoreThreadContext(
            context: W7,
            state: Any?,
        ) {
            if (state === AppUtils.Companion.noThreadElements) {
                return
            }
            if (state is Vo) {
                val elements = state.b
                // Restored in the reverse order of their update.
                for (index in elements.size - 1 downTo 0) {
                    val element = elements[index]
                    checkNotNull(element)
                    val value = state.a[index]
                    element.restoreThreadContext(context, value)
                }
                return
            }
            val element =
                context.n(
                    null,
                    n6.j,
                )
            checkNotNullWithMessage(
                element,
                "null cannot be cast to non-null type kotlinx.coroutines.ThreadContextElement<kotlin.Any?>",
            )
            @Suppress("UNCHECKED_CAST")
            (element as kotlinx.coroutines.ThreadContextElement<Any?>).restoreThreadContext(context, state)
        }

        // SHA-256 of the expected signing certificate
        private const val SIGNATURE_SHA256 =
            "E558C89D6237A3129B7BD38EC55C4AC4A8B7B0FE239CEB82B11C705CFF1D9D07"
        val noDecision = Ba("NO_DECISION", 2)
        val emptyStrings: Array<String> = emptyArray()
        val defaultFlags = BooleanArray(3)
        /**
         * Marker object that dispatchSuspend returns for state 0 and that restoreThreadContext
         * recognises by identity.
         */
        val noThreadElements = Ba("NO_THREAD_ELEMENTS", 2)

}
