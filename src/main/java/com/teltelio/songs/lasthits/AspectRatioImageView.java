/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, read from flags set in XML
 * attributes. The constructor reads the flags, the reference view id and the two ratios once, into
 * final fields. onMeasure then works in three steps. It takes the content space from the measure
 * specs, may narrow that space to a fraction of an ancestor's size, and finally derives the free
 * dimension or dimensions before passing exact specs to ImageView.
 */
package com.teltelio.songs.lasthits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An extension of ImageView that sizes itself from the aspect ratio of its drawable:
 *
 * 1. With the width flag set, the height follows the width.
 * 2. With the height flag set, the width follows the height.
 * 3. With both flags set, the view takes the largest size with the drawable's aspect ratio
 *    that fits into the available space.
 * 4. With a reference view id and a width or height ratio, the available space is limited
 *    to that ratio of the reference view's size.
 *
 * Note: the flags only take effect while a drawable is set.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * An attribute value of 3 sets both bits, which selects the fit-inside mode in onMeasure.
     */
    private final boolean fixedWidth, fixedHeight;
    /**
     * Both ratios default to 1.0. The ancestor lookup in onMeasure runs only when at least one of
     * them differs from 1.0.
     */
    private final double widthRatio, heightRatio;
    /**
     * The value is -1 when the relativeTo attribute is absent, and that turns the ancestor lookup
     * off.
     */
    private final int relativeToId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet aAttrs,
                                final int aDefStyle) {
        super(context, aAttrs, aDefStyle);

        TypedArray styledAttributes = context.obtainStyledAttributes(aAttrs,
                R.styleable.AspectRatioImageView, aDefStyle, 0);

        // Dimension flags: 1 = width, 2 = height
        fixedWidth = (styledAttributes.getInt(R.styleable.AspectRatioImageView_fixedDimension,
                0) & 1) == 1;
        fixedHeight = (styledAttributes.getInt(R.styleable.AspectRatioImageView_fixedDimension,
                0) & 2) == 2;
        relativeToId = styledAttributes.getResourceId(
                R.styleable.AspectRatioImageView_relativeTo, -1);

        widthRatio =
                styledAttributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio =
                styledAttributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        styledAttributes.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        // The spec sizes minus padding give the space left for the image content. All later ratio
        // maths works on this content space and adds the padding back at the end.
        double aSpecWidth = MeasureSpec.getSize(widthSpec) - horizontalPadding;
        double aSpecHeight = MeasureSpec.getSize(heightSpec) - verticalPadding;

        if (relativeToId != -1) {
            if (widthRatio != 1.0 || heightRatio != 1.0) {
                ViewParent current = getParent();

                // Only ancestors are searched, so a sibling or descendant with the reference id is
                // never found and the spec sizes stay as they are.
                while (null != current) {
                    if (current instanceof View) {
                        View currentView = (View) current;

                        if (currentView.getId() == relativeToId) {

                            ViewGroup.LayoutParams layoutParams = currentView.getLayoutParams();
                            if (null != layoutParams) {

                                // An explicit positive layout size is used as it is. MATCH_PARENT
                                // and WRAP_CONTENT are negative, so for them the ancestor's
                                // measured size from its last pass is used instead.
                                double relativeWidth = (layoutParams.width > 0) ? layoutParams.width :
                                        currentView.getMeasuredWidth();
                                double relativeHeight =
                                        (layoutParams.height > 0) ? layoutParams.height :
                                                currentView.getMeasuredHeight();

                                double aParentWidth = relativeWidth * widthRatio;
                                double aWidth = aParentWidth - horizontalPadding;

                                double aParentHeight = relativeHeight * heightRatio;
                                double aHeight = aParentHeight - verticalPadding;

                                // The reference only ever shrinks the space. For example, a spec
                                // width of 1000 with 20 px of padding gives 980; a reference 800
                                // wide with widthRatio 0.5 gives 400 - 20 = 380, so the width
                                // becomes 380.
                                aSpecWidth = (aWidth > 0 && aSpecWidth > aWidth)
                                        ? aWidth : aSpecWidth;
                                aSpecHeight = (aHeight > 0 && aSpecHeight > aHeight)
                                        ? aHeight : aSpecHeight;
                            }

                            // The search stops at the first ancestor with the id, even when that
                            // ancestor has no layout params.
                            break;
                        }

                        current = currentView.getParent();

                    } else {
                        break; //we've reached the top and did not find the reference view
                    }
                }
            }
        }

        Drawable aDrawable = getDrawable();
        if (null != aDrawable) {

            if (fixedWidth && fixedHeight) {
                double drawableWidth = aDrawable.getIntrinsicWidth();
                double drawableHeight = aDrawable.getIntrinsicHeight();

                // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables without an
                // intrinsic size. In that case the view measures like a plain ImageView.
                if (drawableWidth > 0 && drawableHeight > 0) {
                    double widthRatio = (aSpecWidth) / drawableWidth;
                    double heightRatio = (aSpecHeight) / drawableHeight;

                    // Taking the smaller factor makes both scaled sides fit. For a 300x300 space
                    // and a 600x400 drawable, the factors are 0.5 and 0.75, so 0.5 is used and the
                    // content is 300x200.
                    double finalRatio = Math.min(Math.abs(widthRatio), Math.abs(heightRatio));
                    // Adding 0.5 before the int cast rounds a non-negative size to the nearest
                    // pixel.
                    int width = (int) ((drawableWidth * finalRatio) + 0.5) + horizontalPadding;
                    int height = (int) ((drawableHeight * finalRatio) + 0.5) + verticalPadding;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthSpec, heightSpec);
                }

            } else if (fixedWidth) {

                double drawableWidth = aDrawable.getIntrinsicWidth();
                double drawableHeight = aDrawable.getIntrinsicHeight();

                if (drawableWidth > 0) {
                    // The width spec passes through unchanged and only the height becomes exact.
                    // For example, 400 px of content width and an 800x600 drawable give 400 * 600
                    // / 800 = 300, plus the vertical padding.
                    int height = (int) (((aSpecWidth * drawableHeight / drawableWidth) + 0.5)) + verticalPadding;

                    super.onMeasure(
                            widthSpec,
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthSpec, heightSpec);
                }

            } else if (fixedHeight) {

                double drawableWidth = aDrawable.getIntrinsicWidth();
                double drawableHeight = aDrawable.getIntrinsicHeight();

                if (drawableHeight > 0) {
                    // This mirrors the width-driven branch. A height of 300 and an 800x600
                    // drawable give a width of 400 plus the horizontal padding.
                    int width = (int) (((aSpecHeight * drawableWidth / drawableHeight) + 0.5)) + horizontalPadding;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            heightSpec
                    );
                } else {
                    super.onMeasure(widthSpec, heightSpec);
                }
            } else {
                // With neither flag set, the drawable has no effect on the measured size.
                super.onMeasure(widthSpec, heightSpec);
            }
        } else {
            super.onMeasure(widthSpec, heightSpec);
        }
    }
}
