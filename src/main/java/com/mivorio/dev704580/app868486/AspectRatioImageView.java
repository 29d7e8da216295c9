/*
 * Sizes an ImageView so that its drawable keeps its intrinsic proportions, using styled attributes
 * that are read once in the constructor. During measurement, the space on offer minus padding can
 * first be capped to a fraction of a chosen ancestor's size. The drawable's intrinsic width and
 * height then decide one or both measured dimensions, which are passed to ImageView as EXACTLY
 * specs. With no drawable, no intrinsic size or no adjust flag, the incoming specs pass through
 * unchanged.
 */
package com.mivorio.dev704580.app868486;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Set when bit 1 of the adjust attribute is on; the height is then derived from the available
     * width.
     */
    private final boolean adjustHeight;
    /**
     * Set when bit 2 of adjust is on; with both bits (adjust = 3) the drawable is instead fitted
     * inside both limits at once.
     */
    private final boolean adjustWidth;
    /**
     * Id of the ancestor whose size caps the available space; View.NO_ID turns the cap off.
     */
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height, both defaulting to 1; when both stay 1 the
     * ancestor is never looked up, even if parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, Attrs.Styleable.AspectRatioImageView, defStyle, 0);
        // Both flags are read from the same integer attribute, tested bit by bit: adjust = 1 sets
        // only adjustHeight, 2 only adjustWidth, 3 both.
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        // The TypedArray must be recycled after all values are read; every attribute lives in a
        // final field, so none can change after construction.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        double maxWidth;
        double maxHeight;

        // The limits start from the offered sizes less padding; they are doubles so the ratio
        // arithmetic below keeps fractions until the final rounding.
        maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // limit the available size to a fraction of the given ancestor's size
        if (
            (parentId != View.NO_ID) &&
            ((widthRatio != 1.0) || (heightRatio != 1.0))
            ) {
            // Walks up the hierarchy until a view with parentId is found; if none matches, the
            // limits stay as they were.
            View parent = (View) this.getParent();

            while (parent != null) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams p = parent.getLayoutParams();

                    if (p != null) {
                        double targetWidth;
                        double targetHeight;

                        // A fixed positive layout width is preferred, while MATCH_PARENT,
                        // WRAP_CONTENT and 0 fall back to the ancestor's last measured width. For
                        // example, a layout width of 400 with widthRatio 0.5 and 20 padding gives
                        // a target of 180.
                        if (p.width > 0) {
                            targetWidth = (((double) p.width)) * widthRatio - horizontalPadding;
                        } else {
                            targetWidth = (((double) parent.getMeasuredWidth())) * widthRatio - horizontalPadding;
                        }

                        if (p.height > 0) {
                            targetHeight = (((double) p.height)) * heightRatio - verticalPadding;
                        } else {
                            targetHeight = (((double) parent.getMeasuredHeight())) * heightRatio - verticalPadding;
                        }

                        // A target can only shrink a limit, and a non-positive target (for example
                        // an ancestor not yet measured) is ignored.
                        if ((targetWidth > 0) && (maxWidth > targetWidth)) {
                            maxWidth = targetWidth;
                        }

                        if ((targetHeight > 0) && (maxHeight > targetHeight)) {
                            maxHeight = targetHeight;
                        }
                    }

                    // Only the nearest matching ancestor is used.
                    break;
                } else {
                    parent = (View) parent.getParent();
                }
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (adjustHeight && adjustWidth) {
                double desiredWidth = d.getIntrinsicWidth();
                double desiredHeight = d.getIntrinsicHeight();

                if (desiredWidth > 0 && desiredHeight > 0) {
                    // Each axis gets a scale factor, and the smaller one makes the drawable fit
                    // both limits. A 200x100 drawable in a 300x300 limit gives 1.5 and 3.0, so
                    // 1.5, and the content becomes 300x150 before padding is added.
                    double widthMultiplier = Math.abs(maxWidth / desiredWidth);
                    double heightMultiplier = Math.abs(maxHeight / desiredHeight);

                    double multiplier = Math.min(widthMultiplier, heightMultiplier);

                    // Adding 0.5 before the int cast rounds positive values to the nearest pixel,
                    // as in 300.5 becoming 300.
                    int w = (int) ((desiredWidth * multiplier) + 0.5);
                    int h = (int) ((desiredHeight * multiplier) + 0.5);

                    w += horizontalPadding;
                    h += verticalPadding;

                    // EXACTLY specs make ImageView take these sizes whatever the parent offered.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else {
                    // have no intrinsic values
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                if (adjustHeight) {
                    double desiredWidth = d.getIntrinsicWidth();

                    if (desiredWidth > 0) {
                        double desiredHeight = d.getIntrinsicHeight();

                        // The height follows the width limit at the drawable's proportions: a
                        // 200x100 drawable with maxWidth 300 gives 150, then vertical padding is
                        // added. The width keeps the incoming spec.
                        desiredHeight = desiredHeight * maxWidth / desiredWidth;

                        int h = (int) (desiredHeight + 0.5);

                        h += verticalPadding;

                        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                    } else {
                        // have no intrinsic values
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                } else if  (adjustWidth) {
                    double desiredHeight = d.getIntrinsicHeight();

                    if (desiredHeight > 0) {
                        double desiredWidth = d.getIntrinsicWidth();

                        // This mirrors the height case: the width follows the height limit, so a
                        // 200x100 drawable with maxHeight 50 gives 100, plus horizontal padding.
                        desiredWidth = desiredWidth * maxHeight / desiredHeight;

                        int w = (int) (desiredWidth + 0.5);

                        w += horizontalPadding;

                        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
                    } else {
                        // have no intrinsic values
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                } else {
                    // no adjustment requested
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        } else {
            // no drawable loaded, let the base ImageView handle it
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
