// Out of the build: the Snackbar internals (Material's Snackbar.make, setAction, setAnchorView and
// the bar queue) that the compiler had inlined into MainCallback kind 0. MainCallback calls
// Snackbar itself now.
package unnamed;

final class MainCallbackSnackbar {
    void show(MainActivity activity9, View view) {
                                        int[] styleAttrs = SnackbarCompat.STYLE_ATTRS;
                                        CharSequence text = view.getResources().getText(R.string.swipe_gesture_notice);
                                        // Walk up to the nearest coordinator or content frame to host the bar
                                        ViewGroup parentGroup = null;
                                        while (true) {
                                            if (view instanceof CoordinatorLayout) {
                                                parentGroup = (ViewGroup) view;
                                                break;
                                            }
                                            if (view instanceof FrameLayout) {
                                                if (view.getId() == android.R.id.content) {
                                                    parentGroup = (ViewGroup) view;
                                                    break;
                                                }
                                                // A FrameLayout that is not the content frame is
                                                // kept as a fallback and replaced by each higher
                                                // one, so the topmost such frame is used when no
                                                // coordinator or content frame is found.
                                                parentGroup = (ViewGroup) view;
                                            }
                                            ViewParent parent = view.getParent();
                                            if (parent instanceof View) {
                                                view = (View) parent;
                                            } else {
                                                view = null;
                                            }
                                            if (view == null) {
                                                break;
                                            }
                                        }
                                        // Reaching the root with no coordinator or FrameLayout
                                        // leaves no host, so an exception is thrown.
                                        if (parentGroup == null) {
                                            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
                                        }
                                        Context context = parentGroup.getContext();
                                        LayoutInflater barInflater = LayoutInflater.from(context);
                                        // The theme's two styled attributes are read and the
                                        // TypedArray is recycled at once. The first layout is
                                        // inflated only when both attributes resolve to something
                                        // other than -1; otherwise the second layout is used.
                                        TypedArray array = context.obtainStyledAttributes(SnackbarCompat.STYLE_ATTRS);
                                        int buttonStyle = array.getResourceId(0, -1);
                                        int textStyle = array.getResourceId(1, -1);
                                        array.recycle();
                                        SnackbarContentLayout content = (SnackbarContentLayout) barInflater.inflate(buttonStyle
                                                != -1 && textStyle != -1 ? 2131558489 : 2131558435, parentGroup, false);
                                        SnackbarCompat snack = new SnackbarCompat(context, parentGroup, content, content);
                                        ((SnackbarContentLayout) snack.container.getChildAt(0)).getMessageView().setText(text);
                                        int timeout = -2;
                                        // A display duration of -2 keeps the bar until it is acted
                                        // on or replaced. Because it is set here, the timeout
                                        // computation below is skipped and timeout stays -2.
                                        snack.displayDuration = -2;
                                        ActionListener listener = new ActionListener(activity9, 0);
                                        CharSequence actionText = context.getText(2131886454);
                                        Button actionView = ((SnackbarContentLayout) snack.container.getChildAt(0))
                                                .getActionView();
                                        // An empty action text hides the button (8 is GONE) and
                                        // clears its listener. actionShown records which case
                                        // applied, and the timeout flags use it.
                                        if (!TextUtils.isEmpty(actionText)) {
                                            snack.actionShown = true;
                                            actionView.setVisibility(0);
                                            actionView.setText(actionText);
                                            actionView.setOnClickListener(new ActionClickWrapper(snack, 1, listener));
                                        } else {
                                            actionView.setVisibility(8);
                                            actionView.setOnClickListener(null);
                                            snack.actionShown = false;
                                        }
                                        // The action text colour is resolved from a colour
                                        // resource through ColorLookup with the activity as
                                        // context.
                                        int actionColor = ColorLookup.resolve(activity9, 2131099757);
                                        ((SnackbarContentLayout) snack.container.getChildAt(0)).getActionView()
                                                .setTextColor(actionColor);
                                        View view2 = activity9.nav;
                                        if (view2 == null) {
                                            df.U("nav");
                                            throw null;
                                        }
                                        // Any previous anchor listener is detached first so that
                                        // two listeners never track nav for the same bar.
                                        AnchorListener oldAnchor = snack.anchorListener;
                                        if (oldAnchor != null) {
                                            oldAnchor.detach();
                                        }
                                        AnchorListener anchor = new AnchorListener(snack, view2);
                                        WeakHashMap views = ViewRegistry.views;
                                        // The global-layout listener is added only if nav is
                                        // attached now. The attach-state listener is always added,
                                        // so the anchor also responds when nav attaches or
                                        // detaches later.
                                        if (view2.isAttachedToWindow()) {
                                            view2.getViewTreeObserver().addOnGlobalLayoutListener(anchor);
                                        }
                                        view2.addOnAttachStateChangeListener(anchor);
                                        snack.anchorListener = anchor;
                                        BarQueue queue = BarQueue.shared();
                                        int duration = snack.displayDuration;
                                        // For a timed bar, API 29 and later ask
                                        // AccessibilityManager for a recommended timeout, flagging
                                        // icons and text (3) plus controls (4) when an action is
                                        // shown. Older versions keep the duration unless an action
                                        // is shown while touch exploration is on, in which case
                                        // timeout stays -2.
                                        if (duration != -2) {
                                            int sdk = Build.VERSION.SDK_INT;
                                            AccessibilityManager manager = snack.accessibility;
                                            if (sdk >= 29) {
                                                timeout = manager.getRecommendedTimeoutMillis(duration, 3 | (snack.actionShown ? 4 : 0));
                                            } else if (!snack.actionShown || !manager.isTouchExplorationEnabled()) {
                                                timeout = duration;
                                            }
                                        }
                                        BarCallback callback = snack.queueCallback;
                                        Object lock = queue.lock;
                                        // Queue updates happen under the queue's lock, so the
                                        // current and next records are changed together.
                                        synchronized (lock) {
                                            // If this bar is already showing, only its duration
                                            // changes, and its pending timeout message is removed
                                            // and scheduled again.
                                            if (queue.isCurrent(callback)) {
                                                BarRecord current = (BarRecord) queue.current;
                                                current.duration = timeout;
                                                ((Handler) queue.handler).removeCallbacksAndMessages(current);
                                                queue.scheduleTimeout((BarRecord) queue.current);
                                            } else {
                                                BarRecord next = (BarRecord) queue.next;
                                                // An existing next record for the same callback gets
                                                // the new duration; otherwise this bar replaces
                                                // whatever was queued next.
                                                if (next != null && callback != null && next.callback.get() == callback) {
                                                    ((BarRecord) queue.next).duration = timeout;
                                                } else {
                                                    queue.next = new BarRecord(timeout, callback);
                                                }
                                                BarRecord current = (BarRecord) queue.current;
                                                // With no current bar, or when cancel returns false,
                                                // the current slot is cleared and the next record is
                                                // shown right away. When cancel succeeds, the next
                                                // record stays queued.
                                                if (current == null || !queue.cancel(current, 4)) {
                                                    queue.current = null;
                                                    queue.showNext();
                                                }
                                            }
                                        }
    }
}
