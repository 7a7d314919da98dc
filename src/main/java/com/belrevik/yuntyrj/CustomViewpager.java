/*
 * Lets a pager size itself to one page. Pages register their views by position through
 * setObjectForPosition. onMeasure then measures the view registered for the current item with
 * unlimited height, and measures the pager at exactly that height. When the parent fixes the
 * height, or no view is registered for the current item, ViewPager measures as usual.
 */
package com.belrevik.yuntyrj;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

/**
 * A ViewPager that, when the layout leaves its height open, takes the height of the current page.
 */
public class CustomViewpager extends ViewPager {
    /**
     * Views by page position; a later call for the same position replaces the earlier view.
     */
    private SparseArray<View> views=new SparseArray<View>();

    public CustomViewpager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setObjectForPosition(View view, int position){
        views.put(position,view);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View view=views.get(getCurrentItem());
        if(MeasureSpec.getMode(heightMeasureSpec)!=MeasureSpec.EXACTLY && view!=null){
            // UNSPECIFIED with size 0 lets the page report its full natural height, e.g. 900 px
            // even when the parent offers only 600.
            view.measure(widthMeasureSpec,MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
            heightMeasureSpec=MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(),MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
