/*
 * Lays out child views as an album, taking children three at a time and giving each trio one
 * block. A block is a 2x2 grid of half cells with a gap between them, and blocks stack top to
 * bottom with one more gap between them. Full blocks cycle through three patterns by row: a wide
 * strip over two halves, a tall cell left of two stacked halves, then two stacked halves left of a
 * tall cell. onMeasure sizes each child through computeChildSize and onLayout places it through
 * computeRect. Both work from the same half-cell size, so the two methods must stay in step.
 */
package com.peltazo.blackbox.ui.timeline.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.qualavik.appframework.animation.DisplayUtils;

/**
 * 자식 이미지들을 앨범 형태로 배치해 주는 뷰.
 */
public class ImageAlbumView extends ViewGroup {
    /**
     * Scratch objects reused for every child; computeChildSize and computeRect overwrite them,
     * so read them right after each call.
     */
    Point childSize = new Point();
    Rect childRect = new Rect();
    /**
     * Spacing in pixels, converted from 3dp, used both between cells inside a block and between
     * blocks.
     */
    int gap = DisplayUtils.PixelFromDP(3.0f);

    public ImageAlbumView(Context context) {
        this(context, null);
    }

    public ImageAlbumView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageAlbumView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Fills childSize with the child's size (x = width, y = height). The values must equal the
     * width and height computeRect gives the same index, or measure and layout disagree. A
     * full-width cell is halfWidth * 2 + gap and a full-height cell is halfHeight * 2 + gap.
     */
    void computeChildSize(int index, int count, int halfWidth, int halfHeight) {
        // maxRow is the number of blocks, rounded up: 7 children give (7+2)/3 = 3.
        int maxRow = (count+2)/3;
        int row = index / 3;
        int col = index % 3;

        // A last block that is not full uses its own shapes: one leftover child fills the whole
        // block, and two leftovers become two full-width strips.
        if(row == maxRow-1 && count % 3 != 0) {
            if(count % 3 == 1) {
                childSize.x = halfWidth * 2 + gap;
                childSize.y = halfHeight * 2 + gap;
            }
            else {
                childSize.x = halfWidth * 2 + gap;
                childSize.y = halfHeight;
            }
            return;
        }

        // Only the wide strip (col 0 in pattern 0) and the tall cells (col 0 in pattern 1, col 2
        // in pattern 2) differ from a plain half cell.
        switch(row % 3) {
        case 0:
            switch(col) {
            case 0:
                childSize.x = halfWidth * 2 + gap;
                childSize.y = halfHeight;
                break;
            default:
                childSize.x = halfWidth;
                childSize.y = halfHeight;
                break;
            }
            break;

        case 1:
            switch(col) {
            case 0:
                childSize.x = halfWidth;
                childSize.y = halfHeight * 2 + gap;
                break;
            default:
                childSize.x = halfWidth;
                childSize.y = halfHeight;
                break;
            }
            break;

        case 2:
            switch(col) {
            case 2:
                childSize.x = halfWidth;
                childSize.y = halfHeight * 2 + gap;
                break;
            default:
                childSize.x = halfWidth;
                childSize.y = halfHeight;
                break;
            }
        }
    }

    /**
     * Fills childRect with the cell for index, in coordinates relative to the padded content area.
     * With halfWidth 150, halfHeight 100 and gap 3, child 4 of 6 (row 1, col 1) gets left 153, top
     * 206, right 303 and bottom 306.
     */
    void computeRect(int index, int count, int halfWidth, int halfHeight) {
        int maxRow = (count+2)/3;
        int row = index / 3;
        int col = index % 3;
        // Each earlier block is halfHeight * 2 + gap tall and is followed by one gap: with
        // halfHeight 100 and gap 3, row 1 starts at 203 + 3 = 206.
        int childTop = (halfHeight * 2 + gap) * row + gap * row;

        if(row == maxRow-1 && count % 3 != 0) {
            if(count % 3 == 1) {
                childRect.set(0, childTop, halfWidth * 2 + gap, childTop + halfHeight * 2 + gap);
            }
            else {
                childRect.set(0, childTop, halfWidth * 2 + gap, childTop + halfHeight);
                if(col == 1) {
                    // The second of two leftover children moves below the first strip by one strip
                    // height plus a gap.
                    childRect.offset(0, halfHeight + gap);
                }
            }
            return;
        }

        // Pattern 0 puts col 0 across the top with cols 1 and 2 side by side below it. Pattern 1
        // puts col 0 tall on the left with cols 1 and 2 stacked on the right. Pattern 2 stacks
        // cols 0 and 1 on the left with col 2 tall on the right.
        switch(row % 3) {
        case 0:
            switch(col) {
            case 0:
                childRect.set(0, childTop, halfWidth * 2 + gap, childTop +  halfHeight );
                break;
            case 1:
                childRect.set(0, childTop + halfHeight + gap, halfWidth, childTop + halfHeight + gap + halfHeight);
                break;
            case 2:
                childRect.set(halfWidth + gap, childTop + halfHeight + gap, halfWidth * 2 + gap, childTop + halfHeight + gap + halfHeight);
                break;
            }
            break;

        case 1:
            switch(col) {
            case 0:
                childRect.set(0, childTop,  halfWidth, childTop + halfHeight * 2 + gap);
                break;
            case 1:
                childRect.set(halfWidth + gap, childTop, halfWidth * 2 + gap,  childTop + halfHeight );
                break;
            case 2:
                childRect.set(halfWidth + gap, childTop + halfHeight + gap, halfWidth * 2 + gap,  childTop + halfHeight * 2 + gap);
                break;
            }
            break;

        case 2:
            switch(col) {
            case 0:
                childRect.set(0, childTop,  halfWidth, childTop +  halfHeight );
                break;
            case 1:
                childRect.set(0, childTop + halfHeight + gap, halfWidth, childTop + halfHeight * 2 + gap);
                break;
            case 2:
                childRect.set(halfWidth + gap, childTop, halfWidth * 2 + gap,  childTop + halfHeight * 2 + gap);
                break;
            }
            break;
        }
    }

    /**
     * Places children inside the padding from the final bounds, deriving the half-cell size with
     * the same formulas as onMeasure.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int leftPadding = getPaddingLeft();
        int rightPadding = getPaddingRight();
        int topPadding = getPaddingTop();
        int bottomPadding = getPaddingBottom();

        int width = r - l - leftPadding - rightPadding;
        int height = b - t - topPadding - bottomPadding;
        int childCount = getChildCount();

        // Nothing to place; returning here also keeps a zero block count out of the division
        // below.
        if(childCount == 0) {
            return;
        }

        int maxRow;
        int childWidth, childHeight;

        maxRow = (childCount+2)/3;
        // Height left after the gaps between blocks, split evenly per block; integer division
        // drops any remainder.
        childHeight = (height - gap * (maxRow-1)) / maxRow;

        childWidth = (width - gap) / 2;
        // A block holds two half rows with a gap between them, so halfHeight = (blockHeight - gap)
        // / 2. Likewise, a content width of 303 with gap 3 gives halfWidth 150.
        childHeight = (childHeight - gap) / 2;

        for(int i=0; i<childCount; i++) {
            View child = getChildAt(i);
            computeRect(i, childCount, childWidth, childHeight);

            // Shifts the padding-relative rect by the left and top padding, keeping its width and
            // height.
            child.layout(childRect.left + leftPadding, childRect.top + topPadding,
                    childRect.left + leftPadding + childRect.width(),
                    childRect.top + topPadding + childRect.height());
        }
    }

    /**
     * Measures every child to an exact cell size. When the height is unspecified, it picks a
     * height that makes each block as tall as the content width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int availWidth, availHeight;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int leftPadding = getPaddingLeft();
        int rightPadding = getPaddingRight();
        int topPadding = getPaddingTop();
        int bottomPadding = getPaddingBottom();

        int childCount = getChildCount();

        // With no children the view takes the spec sizes as they stand, which also keeps maxRow
        // (zero here) out of the division below.
        if(childCount == 0) {
            setMeasuredDimension(width, height);
            return;
        }

        int maxRow;
        int childWidth, childHeight;

        availWidth = width - leftPadding - rightPadding;
        maxRow = (childCount+2)/3;

        if(heightMode == MeasureSpec.UNSPECIFIED) {
            // Example: content width 300, gap 3 and 4 children give maxRow 2 and a content height
            // of 300 * 2 + 3 = 603 before padding.
            height = availWidth * maxRow + gap * (maxRow-1) + topPadding + bottomPadding;
        }

        availHeight = height - topPadding - bottomPadding - gap * (maxRow-1);
        childHeight = availHeight / maxRow;

        childWidth = (availWidth - gap) / 2;
        childHeight = (childHeight - gap)/2;

        for(int i=0; i<childCount; i++) {
            View child = getChildAt(i);

            computeChildSize(i, childCount, childWidth, childHeight);
            // EXACTLY specs force each child to its cell size, whatever its own content wants.
            child.measure(
                    MeasureSpec.makeMeasureSpec(childSize.x, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childSize.y, MeasureSpec.EXACTLY));
        }

        setMeasuredDimension(width, height);
    }
}
