/*
 * Full-screen Android view that shows a pre-rendered 1672×941 design image for the selected
 * server, with invisible touch targets laid over regions of that image. The constructor stacks
 * children in drawing order: a cropped background fill, the two stage images (only the one
 * matching the selection is visible), a patch that covers the checkbox while remember is off, a
 * translucent pressed overlay for Continue, and then four transparent accessible targets. Target
 * clicks change selectedServerId or rememberSelection and then call updateState to resync
 * visibility, selected flags and spoken descriptions. Continue hands the state to the Listener
 * once and disables the targets until restoreAfterFailure. Children stay 1×1 until the caller
 * passes the view size and insets to layoutForSize.
 */
package com.cyrotor.client;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;

final class AstraServerSelectionView extends FrameLayout {
    /**
     * Receives the current selection when Continue is clicked; it is not called again until
     * restoreAfterFailure clears the dispatch guard.
     */
    interface Listener {
        void onConfirm(int serverId, boolean rememberSelection);
    }

    /**
     * Every Rect below is expressed in this design space and scaled onto the stage by mapLocal.
     */
    private static final int DESIGN_WIDTH = 1672;
    private static final int DESIGN_HEIGHT = 941;
    // Touch areas in design coordinates.
    private static final Rect ASTRA_TOUCH = new Rect(20, 180, 730, 400);
    /**
     * The touch bands stack with no gaps: Astra ends at y 400 where Aeris starts, Aeris ends at
     * 605 where remember starts, and remember ends at 690 where Continue starts.
     */
    private static final Rect AERIS_TOUCH = new Rect(20, 400, 730, 605);
    private static final Rect REMEMBER_TOUCH = new Rect(85, 605, 365, 690);
    private static final Rect CONTINUE_TOUCH = new Rect(155, 690, 615, 810);

    // Area covered by the unchecked-checkbox image, in design coordinates.
    private static final Rect CHECKBOX_PATCH = new Rect(88, 616, 160, 684);

    /**
     * The role picks the accessibility class and checkable behaviour reported by
     * AccessibleTargetView.
     */
    private static final int TARGET_RADIO = 1;
    private static final int TARGET_CHECKBOX = 2;
    private static final int TARGET_BUTTON = 3;

    private final Listener listener;
    /**
     * Shows the Astra image cropped to the full view, so the screen is filled even before
     * layoutForSize sizes the stage images.
     */
    private final ImageView backgroundFill;
    private final ImageView astraStageImage;
    private final ImageView aerisStageImage;
    /**
     * Drawn over the checkbox area of the stage image while rememberSelection is false.
     */
    private final ImageView uncheckedCover;
    private final View continuePressedCover;
    private final View astraTarget;
    private final View aerisTarget;
    private final View rememberTarget;
    private final View continueTarget;

    /**
     * This rectangle lies inside CONTINUE_TOUCH, so the darkening covers only the button face.
     */
    private static final Rect CONTINUE_PRESSED_COVER = new Rect(174, 711, 596, 786);

    private int selectedServerId;
    private boolean rememberSelection;
    /**
     * Set on the first Continue click so that later clicks are ignored until restoreAfterFailure.
     */
    private boolean confirmDispatched;

    AstraServerSelectionView(
            Context context,
            int astraImageResId,
            int aerisImageResId,
            int uncheckedCoverImageResId,
            int initialServerId,
            boolean initialRemember,
            Listener listener) {
        super(context);
        // A resource id of 0 cannot be loaded by setImageResource, so it is rejected up front.
        if (astraImageResId == 0 || aerisImageResId == 0
                || uncheckedCoverImageResId == 0) {
            throw new IllegalArgumentException("server-selector drawable resource is missing");
        }
        if (!AstraServerConfig.isSupported(initialServerId)) {
            throw new IllegalArgumentException("unsupported initial server id");
        }
        if (listener == null) {
            throw new IllegalArgumentException("server-selector listener is missing");
        }
        this.listener = listener;
        selectedServerId = initialServerId;
        rememberSelection = initialRemember;
        // Being clickable lets the root consume taps that miss every target instead of passing
        // them to views beneath.
        setBackgroundColor(Color.BLACK);
        setClickable(true);
        setFocusable(false);
        // Only the four targets are exposed to accessibility services; the root and the images are
        // hidden.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

        // Children are drawn in the order they are added, so the targets added last receive
        // touches before any image.
        backgroundFill = createImage(astraImageResId, ImageView.ScaleType.CENTER_CROP);
        addView(backgroundFill, matchParentLayout());
        astraStageImage = createImage(astraImageResId, ImageView.ScaleType.FIT_XY);
        addView(astraStageImage, frameLayout());
        aerisStageImage = createImage(aerisImageResId, ImageView.ScaleType.FIT_XY);
        addView(aerisStageImage, frameLayout());
        uncheckedCover = createImage(uncheckedCoverImageResId, ImageView.ScaleType.FIT_XY);
        addView(uncheckedCover, frameLayout());

        continuePressedCover = new View(context);
        // Black with alpha 92 out of 255, drawn over the button face while it is pressed.
        continuePressedCover.setBackgroundColor(Color.argb(92, 0, 0, 0));
        continuePressedCover.setVisibility(View.INVISIBLE);
        addView(continuePressedCover, frameLayout());

        // updateState replaces the first three descriptions with ones that include selected or
        // checked state; Continue keeps its label.
        astraTarget = createTarget("ASTRA sunucusu", TARGET_RADIO);
        aerisTarget = createTarget("AERIS2 sunucusu", TARGET_RADIO);
        rememberTarget = createTarget("Se\u00e7imimi hat\u0131rla", TARGET_CHECKBOX);
        continueTarget = createTarget("Devam et", TARGET_BUTTON);
        addView(astraTarget, frameLayout());
        addView(aerisTarget, frameLayout());
        addView(rememberTarget, frameLayout());
        addView(continueTarget, frameLayout());
        astraTarget.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                setSelectedServer(AstraServerConfig.ASTRA_SERVER_ID);
            }
        });
        aerisTarget.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                setSelectedServer(AstraServerConfig.AERIS_SERVER_ID);
            }
        });
        rememberTarget.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                rememberSelection = !rememberSelection;
                updateState();
            }
        });
        // Returning false keeps the view's own touch handling, so the click listener still fires;
        // this only shows the overlay while the finger stays inside the target in view-local
        // coordinates.
        continueTarget.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent event) {
                boolean inside = event.getX() >= 0f && event.getY() >= 0f
                        && event.getX() < view.getWidth() && event.getY() < view.getHeight();
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                    continuePressedCover.setVisibility(inside ? View.VISIBLE : View.INVISIBLE);
                } else {
                    continuePressedCover.setVisibility(View.INVISIBLE);
                }
                return false;
            }
        });
        continueTarget.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (confirmDispatched) {
                    return;
                }
                // The flag and the disabled targets are set before the callback, so a second tap
                // or a re-entrant click cannot dispatch twice.
                confirmDispatched = true;
                setTargetsEnabled(false);
                listener.onConfirm(selectedServerId, rememberSelection);
            }
        });
        updateState();
    }

    /**
     * Call with the view's size and its system insets; a zero or negative size is ignored. Images
     * cover the whole view, while touch targets are clipped to the inset-free viewport.
     */
    void layoutForSize(
            int width,
            int height,
            int leftInset,
            int topInset,
            int rightInset,
            int bottomInset) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // Each inset is clamped so the stable viewport keeps at least one pixel per axis; with
        // width 100 and left inset 150, left becomes 99 and right is forced to 0.
        int left = Math.min(Math.max(0, leftInset), width - 1);
        int top = Math.min(Math.max(0, topInset), height - 1);
        int right = Math.min(Math.max(0, rightInset), Math.max(0, width - left - 1));
        int bottom = Math.min(Math.max(0, bottomInset), Math.max(0, height - top - 1));
        Rect stableViewport = new Rect(left, top, width - right, height - bottom);

        // Using the larger ratio makes the stage cover the view and crop the overflow. For
        // 2000×941, scale is about 1.196, the stage is 2000×1126, and stageTop is (941−1126)/2 =
        // −92.
        float scale = Math.max(width / (float) DESIGN_WIDTH, height / (float) DESIGN_HEIGHT);
        int stageWidth = Math.max(width, (int) Math.ceil(DESIGN_WIDTH * scale));
        int stageHeight = Math.max(height, (int) Math.ceil(DESIGN_HEIGHT * scale));
        int stageLeft = (width - stageWidth) / 2;
        int stageTop = (height - stageHeight) / 2;

        setFrame(astraStageImage, stageLeft, stageTop, stageWidth, stageHeight);
        setFrame(aerisStageImage, stageLeft, stageTop, stageWidth, stageHeight);
        // Touch targets are intersected with the stable viewport, so no tappable area lies under
        // system bars.
        setTouchFrame(astraTarget, ASTRA_TOUCH, stableViewport,
                stageLeft, stageTop, stageWidth, stageHeight);
        setTouchFrame(aerisTarget, AERIS_TOUCH, stableViewport,
                stageLeft, stageTop, stageWidth, stageHeight);
        setTouchFrame(rememberTarget, REMEMBER_TOUCH, stableViewport,
                stageLeft, stageTop, stageWidth, stageHeight);
        setTouchFrame(continueTarget, CONTINUE_TOUCH, stableViewport,
                stageLeft, stageTop, stageWidth, stageHeight);
        setFrame(uncheckedCover, mapRoot(CHECKBOX_PATCH, stageLeft, stageTop, stageWidth, stageHeight));
        setFrame(continuePressedCover, mapRoot(CONTINUE_PRESSED_COVER, stageLeft, stageTop,
                stageWidth, stageHeight));
    }

    /**
     * Lets the user confirm again after the listener's action failed; the current selection is
     * kept.
     */
    void restoreAfterFailure() {
        confirmDispatched = false;
        setTargetsEnabled(true);
        continuePressedCover.setVisibility(View.INVISIBLE);
    }

    /**
     * Drops the drawables and disables the targets; after this the view can no longer dispatch a
     * confirmation.
     */
    void release() {
        backgroundFill.setImageDrawable(null);
        astraStageImage.setImageDrawable(null);
        aerisStageImage.setImageDrawable(null);
        uncheckedCover.setImageDrawable(null);
        setTargetsEnabled(false);
    }

    private void setSelectedServer(int serverId) {
        if (selectedServerId == serverId) {
            return;
        }
        selectedServerId = serverId;
        updateState();
    }

    /**
     * Ids 3 and 4 both count as Aeris and ids 1 and 2 as Astra; the selected flags set here become
     * the checked state reported by AccessibleTargetView.
     */
    private void updateState() {
        boolean aeris = AstraServerConfig.isAeris(selectedServerId);
        astraStageImage.setVisibility(aeris ? View.INVISIBLE : View.VISIBLE);
        aerisStageImage.setVisibility(aeris ? View.VISIBLE : View.INVISIBLE);
        uncheckedCover.setVisibility(rememberSelection ? View.INVISIBLE : View.VISIBLE);
        astraTarget.setSelected(!aeris);
        aerisTarget.setSelected(aeris);
        rememberTarget.setSelected(rememberSelection);
        astraTarget.setContentDescription("ASTRA sunucusu, "
                + (!aeris ? "se\u00e7ili" : "se\u00e7ili de\u011fil"));
        aerisTarget.setContentDescription("AERIS2 sunucusu, "
                + (!aeris ? "se\u00e7ili de\u011fil" : "se\u00e7ili"));
        rememberTarget.setContentDescription("Se\u00e7imimi hat\u0131rla, "
                + (rememberSelection ? "i\u015faretli" : "i\u015faretli de\u011fil"));
    }

    private void setTargetsEnabled(boolean enabled) {
        astraTarget.setEnabled(enabled);
        aerisTarget.setEnabled(enabled);
        rememberTarget.setEnabled(enabled);
        continueTarget.setEnabled(enabled);
    }

    private ImageView createImage(int resourceId, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(getContext());
        image.setScaleType(scaleType);
        image.setImageResource(resourceId);
        image.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        return image;
    }

    /**
     * Makes a transparent, focusable view whose accessibility role comes from the role argument.
     */
    private View createTarget(String label, int role) {
        View target = new AccessibleTargetView(getContext(), role);
        target.setBackgroundColor(Color.TRANSPARENT);
        target.setClickable(true);
        target.setFocusable(true);
        target.setContentDescription(label);
        target.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        return target;
    }

    private static FrameLayout.LayoutParams matchParentLayout() {
        return new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Placeholder 1×1 params; setFrame later edits these same objects, which is why its cast to
     * FrameLayout.LayoutParams holds.
     */
    private static FrameLayout.LayoutParams frameLayout() {
        return new FrameLayout.LayoutParams(1, 1);
    }

    /**
     * Scales each axis on its own; at stage width 2000, an x of 20 maps to round(20×2000/1672) =
     * 24.
     */
    private static Rect mapLocal(Rect source, int width, int height) {
        return new Rect(
                Math.round(source.left * width / (float) DESIGN_WIDTH),
                Math.round(source.top * height / (float) DESIGN_HEIGHT),
                Math.round(source.right * width / (float) DESIGN_WIDTH),
                Math.round(source.bottom * height / (float) DESIGN_HEIGHT));
    }

    private static Rect mapRoot(Rect source, int left, int top, int width, int height) {
        Rect mapped = mapLocal(source, width, height);
        mapped.offset(left, top);
        return mapped;
    }

    private static void setTouchFrame(View view, Rect source, Rect stableViewport,
            int stageLeft, int stageTop, int stageWidth, int stageHeight) {
        Rect mapped = mapRoot(source, stageLeft, stageTop, stageWidth, stageHeight);
        // Clamp the target to the stable viewport; it gets an empty frame when
        // the two do not overlap.
        if (!mapped.intersect(stableViewport)) {
            setFrame(view, stableViewport.left, stableViewport.top, 0, 0);
            return;
        }
        // Rect.intersect modifies mapped in place, so mapped now holds only the part inside the
        // viewport.
        setFrame(view, mapped.left, mapped.top, mapped.width(), mapped.height());
    }

    /**
     * Keeps overlay frames at least 1×1, even when rounding collapses a mapped rectangle.
     */
    private static void setFrame(View view, Rect frame) {
        setFrame(view, frame.left, frame.top,
                Math.max(1, frame.width()), Math.max(1, frame.height()));
    }

    /**
     * Positions the child with top and left margins inside the FrameLayout.
     */
    private static void setFrame(View view, int left, int top, int width, int height) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.width = width;
        params.height = height;
        params.leftMargin = left;
        params.topMargin = top;
        view.setLayoutParams(params);
    }

    /**
     * Reports the role as a RadioButton, CheckBox or Button class so screen readers announce it;
     * non-button roles expose their isSelected flag as the checked state.
     */
    private static final class AccessibleTargetView extends View {
        private final int role;

        AccessibleTargetView(Context context, int role) {
            super(context);
            this.role = role;
        }

        @Override
        public CharSequence getAccessibilityClassName() {
            if (role == TARGET_RADIO) {
                return RadioButton.class.getName();
            }
            if (role == TARGET_CHECKBOX) {
                return CheckBox.class.getName();
            }
            return Button.class.getName();
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            if (role != TARGET_BUTTON) {
                info.setCheckable(true);
                info.setChecked(isSelected());
            }
        }
    }
}
