/*
 * Measures an image view so its drawable keeps its intrinsic proportions, optionally capping the
 * space it may use at a fraction of a chosen ancestor's size. The constructor reads the fit flags,
 * ancestor id and two ratios from styled attributes once. onMeasure first narrows the available
 * width and height by that ancestor, then picks a measuring branch from the fit flags and the
 * drawable's intrinsic size. Padding is subtracted before scaling and added back to each exact
 * size handed to ImageView's own measuring.
 */
package com.mivorio.dev413647.app993348;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An {@link android.widget.ImageView} that is capable of automatically adjusting its
 * width and/or height to preserve its aspect ratio. The image width and/or height can be limited
 * to a multiple of the width and/or height of an ancestor view with a given id.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Decoded from the fit attribute; with both false (the default 0) the view measures like a
     * plain ImageView.
     */
    private final boolean matchHeight, matchWidth;
    /**
     * Multipliers for the ancestor's size; leaving both at 1.0 turns the ancestor cap off even
     * when an id is set.
     */
    private final double widthRatio, heightRatio;
    /**
     * Id of the ancestor whose size limits this view, or View.NO_ID when none is set, which also
     * turns the cap off.
     */
    private final int parentId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a;
        // Attributes absent from the layout fall back to the defaults given in the reads below;
        // the TypedArray is recycled after the last read.
        a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fit is a bit set: bit 0x01 turns on matchWidth and bit 0x02 turns on
        // matchHeight, so a value of 3 sets both.
        matchWidth = ((a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x01) == 0x01);
        matchHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x02) == 0x02;
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Content space inside the padding, kept as a double so the ratio arithmetic below keeps
        // fractions until the final rounding.
        double availWidth = widthSpecSize - horizontalPadding;
        double availHeight = heightSpecSize - verticalPadding;
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walks up the parent chain to the nearest view with parentId; if none matches, the
            // loop ends at a null parent and no cap applies.
            View parent = (View)getParent();
            while (parent != null) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        // An explicit layout size wins over the measured one, because only fixed
                        // sizes are positive (MATCH_PARENT and WRAP_CONTENT are negative). E.g. a
                        // 400px ancestor, widthRatio 0.5 and 20px padding give maxWidth 180.
                        double maxWidth = (lp.width > 0 ? lp.width : parent
                            .getMeasuredWidth()) * widthRatio - horizontalPadding;
                        double maxHeight = (lp.height > 0 ? lp.height : parent
                            .getMeasuredHeight()) * heightRatio - verticalPadding;

                        // Don't let the available space exceed the specified bounds.
                        if (maxWidth > 0 && availWidth > maxWidth) {
                            availWidth = maxWidth;
                        }
                        if (maxHeight > 0 && availHeight > maxHeight) {
                            availHeight = maxHeight;
                        }
                    }
                    break;
                }
                parent = (View)parent.getParent();
            }
        }
        Drawable d = getDrawable();
        if (d != null) {
            if (matchHeight && matchWidth) {
                double nativeWidth, nativeHeight;
                nativeWidth = d.getIntrinsicWidth();
                nativeHeight = d.getIntrinsicHeight();

                // Scale the image to the maximum possible size.
                if (nativeWidth > 0 && nativeHeight > 0) {
                    // The smaller scale factor makes the image fit both ways. E.g. a 200x100
                    // drawable in 300x300 space gives factors 1.5 and 3.0, so it is measured
                    // 300x150 plus padding.
                    double smallestAspectRatio = Math.min(Math.abs(availWidth / nativeWidth),
                        Math.abs(availHeight / nativeHeight));

                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(
                            (int)(nativeWidth * smallestAspectRatio + 0.5) + horizontalPadding,
                            MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(
                            (int)(nativeHeight * smallestAspectRatio + 0.5) + verticalPadding,
                            MeasureSpec.EXACTLY));
                } else {
                    // Drawables without an intrinsic size report -1, so no ratio exists and the
                    // specs pass through unchanged.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidth) {
                double nativeWidth = d.getIntrinsicWidth();
                if (nativeWidth > 0) {
                    // Width spec passes through; height follows the available width and the
                    // drawable's ratio. E.g. availWidth 300 for a 200x100 drawable forces height
                    // 150 plus vertical padding.
                    super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int)(0.5 + availWidth
                            * d.getIntrinsicHeight() / nativeWidth) + verticalPadding,
                            MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeight) {
                double nativeHeight = d.getIntrinsicHeight();
                if (nativeHeight > 0) {
                    // Mirror of the width branch: height spec passes through and width follows the
                    // available height times the drawable's width-to-height ratio.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                        (int)(0.5 + availHeight * d.getIntrinsicWidth() / nativeHeight)
                            + horizontalPadding,
                        MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
