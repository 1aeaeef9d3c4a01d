/*
 * Keeps a LinearLayout clear of a bottom sheet inside a CoordinatorLayout. The constructor stores
 * android:layout_margin as a fallback bottom margin. The nested Behavior, attached by default
 * through the annotation, makes the layout depend on any sibling whose params carry a
 * BottomSheetBehavior. On each change of that sibling, the bottom margin becomes the sheet's
 * height when expanded, its peek height when collapsed, or the fallback in other settled states,
 * and stays put while dragging.
 */
package org.android.tvprogram.animatelayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

@CoordinatorLayout.DefaultBehavior(AnimationLayout.Behavior.class)
public class AnimationLayout extends LinearLayout {
    private int mMargin;

    public AnimationLayout(Context context) {
        this(context, null);
    }

    public AnimationLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimationLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Reads only android:layout_margin, defaulting to 0 px when it is not set; the TypedArray
        // must be recycled after use.
        TypedArray tArray = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.layout_margin}, defStyleAttr, 0);
        mMargin = tArray.getDimensionPixelSize(0, 0);
        tArray.recycle();
    }

    public static class Behavior extends CoordinatorLayout.Behavior<LinearLayout> {

        public Behavior() {
        }

        public Behavior(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull LinearLayout child,
                                       @NonNull View dependency) {
            // True only for a view whose CoordinatorLayout params hold a BottomSheetBehavior, so
            // other siblings never trigger updates.
            return getBottomSheetBehaviour(dependency) != null;
        }

        @Override
        public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent,
                                              @NonNull LinearLayout child,
                                              @NonNull View dependency) {
            setRecycledLayout(dependency, child);
            // Returns false even when the margin changed; setLayoutParams in the helper already
            // requests a new layout.
            return false;
        }

        private boolean setRecycledLayout(View dependency, View child) {
            BottomSheetBehavior bottomSheetBehaviour = getBottomSheetBehaviour(dependency);
            if (bottomSheetBehaviour == null)
                return false;

            int _state = bottomSheetBehaviour.getState();
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            // Requires the child to be an AnimationLayout, since the fallback margin is read
            // through this cast.
            int _margin = ((AnimationLayout) child).mMargin;

            // Во время перетаскивания отступ не меняется
            if (_state != BottomSheetBehavior.STATE_DRAGGING) {
                // For example, an expanded sheet 600 px tall gives a bottom margin of 600, a
                // collapsed sheet with peek 120 gives 120, and a hidden or settling sheet falls
                // back to mMargin.
                switch (_state) {
                    case BottomSheetBehavior.STATE_EXPANDED:
                        _margin = dependency.getHeight();
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        _margin = bottomSheetBehaviour.getPeekHeight();
                        break;
                    default:
                        break;
                }

                // Only the bottom margin is replaced; left, top and right margins are kept.
                layoutParams.setMargins(
                        layoutParams.leftMargin,
                        layoutParams.topMargin,
                        layoutParams.rightMargin,
                        _margin);

                child.setLayoutParams(layoutParams);
            }

            return true;
        }

        private BottomSheetBehavior getBottomSheetBehaviour(@NonNull View view) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (!(layoutParams instanceof CoordinatorLayout.LayoutParams))
                return null;

            CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) layoutParams).getBehavior();
            if (behavior instanceof BottomSheetBehavior)
                return (BottomSheetBehavior) behavior;

            return null;
        }
    };

}
