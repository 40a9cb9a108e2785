/*
 * Dialog that shows its content as a bottom sheet: each setContentView wraps the view in an
 * inflated CoordinatorLayout whose sheet frame carries a BottomSheetBehavior. The flags
 * cancelable, canceledOnTouchOutside and attributesLoaded are shared by the outside-tap listener,
 * the accessibility delegate and the behavior callback, which cancels the dialog once the sheet is
 * hidden. The behavior only exists after setContentView, so onStart and setCancelable skip it
 * until then. Content set before show opens collapsed.
 */
package com.brarora.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.support.v7.app.AppCompatDialog;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.brarora.R;

public class CustomBottomSheetDialog extends AppCompatDialog {

    /**
     * Created anew by each setContentView call; null before the first one.
     */
    private BottomSheetBehavior<FrameLayout> behavior;

    /**
     * Mirrors the Dialog's cancelable flag and decides whether the sheet may be hidden, tapped
     * away or dismissed through accessibility.
     */
    private boolean cancelable = true;
    private boolean canceledOnTouchOutside = true;
    /**
     * True once canceledOnTouchOutside has come either from the theme or from an explicit setter
     * call.
     */
    private boolean attributesLoaded;
    private BottomSheetBehavior.BottomSheetCallback callback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(final View bottomSheet, final int newState) {
            // Swiping the sheet fully down ends the dialog through cancel, so cancel listeners
            // run.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                cancel();
            }
        }

        @Override
        public void onSlide(final View bottomSheet, final float slideOffset) {
        }
    };

    public CustomBottomSheetDialog(final Context context, final int theme) {
        // resolveTheme is static because it must run before the superclass constructor.
        super(context, resolveTheme(context, theme));
        // Hide the title bar for any style configuration.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    private static int resolveTheme(final Context context, final int theme) {
        if (theme == 0) {
            // If the provided theme is 0, then retrieve bottomSheetDialogTheme from the context's theme
            final TypedValue outValue = new TypedValue();
            if (context.getTheme().resolveAttribute(R.attr.bottomSheetDialogTheme, outValue, true)) {
                return outValue.resourceId;
            } else {
                // bottomSheetDialogTheme is not provided; fall back to the CustomBottomSheetDialog style
                return R.style.CustomBottomSheetDialog;
            }
        }
        return theme;
    }

    /**
     * Builds the wrapper used by all three setContentView overloads. An explicit view takes
     * precedence over the layout id, which is inflated against the container only to get its
     * layout params.
     */
    private View createContentView(final int layoutResId, final View view, final ViewGroup.LayoutParams params) {
        final CoordinatorLayout container = (CoordinatorLayout) View.inflate(getContext(),
                R.layout.custom_design_bottom_sheet_dialog, null);
        View result = view;
        if (layoutResId != 0 && view == null) {
            result = getLayoutInflater().inflate(layoutResId, container, false);
        }
        final FrameLayout bottomSheet = (FrameLayout) container.findViewById(R.id.design_bottom_sheet);
        // Each call replaces the behavior and reapplies the callback and the current cancelable
        // flag.
        behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setBottomSheetCallback(callback);
        behavior.setHideable(cancelable);
        if (params == null) {
            bottomSheet.addView(result);
        } else {
            bottomSheet.addView(result, params);
        }
        container.findViewById(R.id.touch_outside).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // An outside tap cancels only if the dialog is cancelable, still showing, and
                // outside taps are enabled by the setter or the theme.
                if (cancelable && isShowing() && shouldCancelOnTouchOutside()) {
                    cancel();
                }
            }
        });
        // Handle accessibility events
        ViewCompat.setAccessibilityDelegate(bottomSheet, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Offers the dismiss action only to cancelable dialogs, matching the check in
                // performAccessibilityAction below.
                if (cancelable) {
                    info.addAction(AccessibilityNodeInfoCompat.ACTION_DISMISS);
                    info.setDismissable(true);
                } else {
                    info.setDismissable(false);
                }
            }

            @Override
            public boolean performAccessibilityAction(final View child, final int action, final Bundle args) {
                if (action == AccessibilityNodeInfoCompat.ACTION_DISMISS && cancelable) {
                    cancel();
                    return true;
                }
                return super.performAccessibilityAction(child, action, args);
            }
        });
        bottomSheet.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                // Consume the event and prevent it from falling through
                return true;
            }
        });
        return container;
    }

    /**
     * Reads windowCloseOnTouchOutside from the theme on first use, defaulting to true, and caches
     * it. After setCanceledOnTouchOutside has run, the theme is never consulted.
     */
    private boolean shouldCancelOnTouchOutside() {
        if (!attributesLoaded) {
            final TypedArray array = getContext().obtainStyledAttributes(
                    new int[]{android.R.attr.windowCloseOnTouchOutside});
            canceledOnTouchOutside = array.getBoolean(0, true);
            array.recycle();
            attributesLoaded = true;
        }
        return canceledOnTouchOutside;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            // Fullscreen
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (behavior != null) {
            // Each start reopens the sheet collapsed, whatever state it was left in.
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    @Override
    public void setCancelable(final boolean cancelable) {
        super.setCancelable(cancelable);
        // Only a change is pushed to the behavior; if none exists yet, createContentView picks up
        // the new flag later.
        if (this.cancelable != cancelable) {
            this.cancelable = cancelable;
            if (behavior != null) {
                behavior.setHideable(cancelable);
            }
        }
    }

    @Override
    public void setCanceledOnTouchOutside(final boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
        // Enabling outside cancel also makes the dialog cancelable, because an outside tap needs
        // both flags.
        if (cancel && !cancelable) {
            cancelable = true;
        }
        canceledOnTouchOutside = cancel;
        // Marks the value as explicit so shouldCancelOnTouchOutside will not overwrite it from the
        // theme.
        attributesLoaded = true;
    }

    @Override
    public void setContentView(final int layoutResId) {
        super.setContentView(createContentView(layoutResId, null, null));
    }

    @Override
    public void setContentView(final View view) {
        super.setContentView(createContentView(0, view, null));
    }

    @Override
    public void setContentView(final View view, final ViewGroup.LayoutParams params) {
        super.setContentView(createContentView(0, view, params));
    }
}
