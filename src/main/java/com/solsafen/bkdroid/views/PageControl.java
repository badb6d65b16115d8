package com.solsafen.bkdroid.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/******************************************************************************
 * PageControl control class.
 *****************************************************************************/
public class PageControl extends View {
    
    private Paint mDisablePaint;
    private Paint mEnablePaint;

    /**
     * Sizes are given in dp and stored in pixels after conversion.
     */
    private float mIndicatorDisableSize = 3f;
    private float mIndicatorEnableSize = 3f;

    private int mNumPageIndicator = 1;
    private int mCurrentPage = 0;

    public enum PageControlType {
        CIRCLE,
        RECTANGLE,
        LINE_BOTTOM
    }

    private boolean mIsIndicator = true;

    private boolean mAutoHideIfOnlyOne = true;

    private PageControlType mPageControlType = PageControlType.RECTANGLE;

    /**
     * initPaint runs before mScale is known, so the initial shadow radius uses the unscaled 3f.
     */
    public PageControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initPaint();
        // This is the density factor; e.g. at 2.0 a 3 dp size becomes (int)(3 * 2.0 + 0.5) = 6 px.
        mScale = getContext().getResources().getDisplayMetrics().density;

        // convert the default sizes from dp to pixels
        mIndicatorEnableSize = (int) (mIndicatorEnableSize * mScale + 0.5f);
        mIndicatorDisableSize = (int) (mIndicatorDisableSize * mScale + 0.5f);
    }

    public PageControl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageControl(Context context) {
        this(context, null);
    }

    
    private float mScale;    

    public void setIsIndicator(boolean isIndicator) {
        mIsIndicator = isIndicator;
        // The control takes focus only when it is not a pure indicator.
        setFocusable(!mIsIndicator);
    }

    public boolean isIndicator() {
        return mIsIndicator;
    }
    
    
    
    /**
     * Set the number of indicator pages.
     * 
     * @param indicatorNum
     *            Set the number of indicator pages.
     */
    public void setNumPageIndicator(int indicatorNum) {
        if (indicatorNum == 0) {
            mNumPageIndicator = 1;
        }
        mNumPageIndicator = indicatorNum;

        if (mAutoHideIfOnlyOne) {

            // INVISIBLE keeps the layout space. Visibility changes only while auto-hide is on.
            if (mNumPageIndicator <= 1) {
                setVisibility(View.INVISIBLE);
            } else {
                setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Get the number of indicator pages.
     * 
     * @return Get the number of indicator pages.
     */
    public int getNumPageIndicator() {
        // A stored count of 0 is reported as 1, which keeps the division by the count in onDraw
        // from being by zero.
        return mNumPageIndicator == 0 ? 1 : mNumPageIndicator;
    }

    /**
     * Set the current page index
     * 
     * @param currentPage
     *            Set the current page index.
     */
    public void setCurrentPage(int currentPage) {
        // No range check. An index outside [0, count) leaves every indicator drawn as disabled.
        mCurrentPage = currentPage;
        invalidate();
    }

    /**
     * Get the current page index
     * 
     * @return Get the current page index.
     */
    public int getCurrentPage() {
        return mCurrentPage;
    }

    /**
     * @param flag
     *            whether the shape indicator is to be a circle (a rectangle otherwise)
     */
    public void setIndicatorShapeCircle(boolean flag) {
        if (flag) {
            setPageControlType(PageControlType.CIRCLE);
        } else {
            setPageControlType(PageControlType.RECTANGLE);
        }

        invalidate();        
    }

    /**
     * @return whether the shape is circle or rectangle
     */
    public boolean isShapeIndicatorCircle() {
        return (mPageControlType != null && mPageControlType.equals(PageControlType.CIRCLE));
    }

    public PageControlType getPageControlType() {
        if (mPageControlType == null) {
            mPageControlType = PageControlType.RECTANGLE;
        }

        return mPageControlType;
    }

    public void setPageControlType(PageControlType type) {
        // Null falls back to RECTANGLE, so this setter never stores null.
        mPageControlType = (type != null) ? type : PageControlType.RECTANGLE;
    }

    /**
     * Specify the enable indicator size.
     * 
     * @param size
     *            enable indicator size
     */
    public void setIndicatorEnableSize(float size) {
        mIndicatorEnableSize = size;
        // The dp value is rounded to whole pixels; e.g. 4 dp at density 1.5 gives (int)(6.5) = 6
        // px.
        mIndicatorEnableSize = (int) (mIndicatorEnableSize * mScale + 0.5f);
        invalidate();
    }

    /**
     * Specify the disable indicator size.
     * 
     * @param size
     *            disable indicator size
     */
    public void setIndicatorDisableSize(float size) {
        mIndicatorDisableSize = size;
        mIndicatorDisableSize = (int) (mIndicatorDisableSize * mScale + 0.5f);
        invalidate();
    }

    /**
     * Specify the size of two indicators.
     * 
     * @param enableSize
     *            size of enable indicator
     * @param disableSize
     *            size of disable indicator
     */
    public void setIndicatorsSize(float enableSize, float disableSize) {
        setIndicatorEnableSize(enableSize);
        setIndicatorDisableSize(disableSize);
    }

    /**
     * Set the color of two indicators.
     * 
     * @param colorEnable
     *            color of enable indicator.
     * @param colorDisable
     *            color of disable indicator.
     */
    public void setIndicatorsColor(int colorEnable, int colorDisable) {
        setIndicatorsColor(colorEnable, colorDisable, true);
    }

    /**
     * Set the color of two indicators.
     * 
     * @param colorEnable
     *            color of enable indicator.
     * @param colorDisable
     *            color of disable indicator.
     * @param clearShadowLayer
     *            whether to remove the shadow of the enable indicator
     */
    public void setIndicatorsColor(int colorEnable, int colorDisable, boolean clearShadowLayer) {
        mEnablePaint.setColor(colorEnable);
        if (clearShadowLayer) {
            mEnablePaint.clearShadowLayer();
        } else {
            // The glow radius follows the current enable size in pixels.
            mEnablePaint.setShadowLayer(mIndicatorEnableSize, 0, 0, colorEnable);
        }
        mDisablePaint.setColor(colorDisable);
        invalidate();
    }

    /**
     * @param autoHideIfOnlyOne
     *            whether to hide the control when there is at most one page
     */
    public void setAutoHideIfOnlyOne(boolean autoHideIfOnlyOne) {
        // Visibility is not updated here; the new setting applies from the next
        // setNumPageIndicator call.
        mAutoHideIfOnlyOne = autoHideIfOnlyOne;
    }

    /**
     * Initialization paint
     */
    private final void initPaint() {
        // The paint of the indicator disable
        mDisablePaint = new Paint();
        mDisablePaint.setAntiAlias(true);
        mDisablePaint.setColor(Color.GRAY);

        // The paint of the indicator enable
        mEnablePaint = new Paint();
        mEnablePaint.setAntiAlias(true);
        mEnablePaint.setColor(Color.parseColor("#ffbf00"));
        mEnablePaint.setDither(true);
        // The default glow is yellow around the amber enable color.
        mEnablePaint.setShadowLayer(mIndicatorEnableSize, 0, 0, 0XFFFFFF00);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the spec sizes whatever their mode, so the view fills what the parent offers.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);        
        int canvasWidth = getMeasuredWidth();
        int canvasHeight = getMeasuredHeight();

        boolean isBottomLine = (mPageControlType != null && mPageControlType.equals(PageControlType.LINE_BOTTOM));
        int indexIndicator = 0;

        int allIndicatorSize = getNumPageIndicator();
        float indicatorSize;
        float baseLine = canvasHeight / 2f;

        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();

        // distance between the middles of two consecutive indicators
        float spaceBetweenIndicatorMiddle = 3f * mIndicatorEnableSize;
        // width of one cursor when drawn as a bottom line
        float widthByCursor = (canvasWidth - paddingLeft - paddingRight) / (float) allIndicatorSize;

        float leftIndicator;
        if (isBottomLine) {
            leftIndicator = paddingLeft;
        } else {            
            // center the row of indicators inside the padded area
        	leftIndicator = (canvasWidth-paddingLeft-paddingRight-spaceBetweenIndicatorMiddle*(allIndicatorSize-1))/2f;
			leftIndicator+=paddingLeft;
		}       

        float indicatorLeft = 0f;
        float indicatorRight = 0f;
        indexIndicator = 0;
        while (indexIndicator < allIndicatorSize) {
            indicatorSize = mIndicatorDisableSize;
            Paint pen = mDisablePaint;
            // Only the current page uses the enable size and paint.
            if (indexIndicator == mCurrentPage) {
                indicatorSize = mIndicatorEnableSize;
                pen = mEnablePaint;
            }
            if (isBottomLine) {
            	// The bar is as tall as the indicator size and sits on the bottom edge.
            	float bottomDrawHeight = canvasHeight - indicatorSize;
				indicatorLeft = leftIndicator;
				indicatorRight = leftIndicator + widthByCursor;

				canvas.drawRect(indicatorLeft, bottomDrawHeight, indicatorRight, canvasHeight, pen);
            	leftIndicator = leftIndicator + widthByCursor;
            } else {
				if (mPageControlType != null && mPageControlType.equals(PageControlType.CIRCLE)) {
                    // indicatorSize is the circle's radius, centered on leftIndicator.
                    canvas.drawCircle(leftIndicator, baseLine, indicatorSize, pen);
                } else {
                	// The vertical extent always comes from the enable size, so all rectangles
                	// share one height while their widths follow indicatorSize.
                	indicatorLeft = leftIndicator - (mIndicatorEnableSize / 2);
                	indicatorRight = leftIndicator + indicatorSize -1;
                	canvas.drawRect(indicatorLeft, baseLine - (mIndicatorEnableSize / 2), indicatorRight,baseLine + (mIndicatorEnableSize / 2)+1, pen);
                }
                leftIndicator += spaceBetweenIndicatorMiddle;
            }            
            indexIndicator++;
        }
    }    
}
