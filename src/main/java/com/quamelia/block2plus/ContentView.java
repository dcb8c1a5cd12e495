/*
 * Stretches a content layout so that it fills the display area left below the status bar and,
 * optionally, below the action bar. The display size and status bar height are captured when
 * scaleContentView is called. The content size is read later, in a global layout callback, once
 * layout has given it a non-zero size. SetContent must be called first.
 */
package com.quamelia.block2plus;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ContentView {
	private LinearLayout contentLayout;

	public void SetContent(LinearLayout layout){
		contentLayout = layout;
	}
	public void scaleContentView(
					final Activity activity, 
					final RelativeLayout main_container, 
					final boolean hasActionBar){
		
		final WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int width = size.x;
        final int height = size.y;
        
        Rect rectangle= new Rect();
        Window window= activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        // The top of the visible window frame is taken as the status bar height.
        final int statusBarHeight= rectangle.top;
        
        main_container.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                    	float h = contentLayout.getHeight();
                    	float w = contentLayout.getWidth();
                        
                        // Layout passes that run before the content is measured report zero sizes,
                        // so the listener stays registered until both sizes are positive. It then
                        // removes itself, so the scaling runs once.
                        if(h > 0 && w > 0){
                        	removeOnGlobalLayoutListener(main_container, this);
                        	
                        	int barHeight = 0;
                        	if(hasActionBar){
                                TypedArray styledAttributes = activity.getTheme().obtainStyledAttributes(
                                        new int[] { android.R.attr.actionBarSize });
                        		barHeight = (int) styledAttributes.getDimension(0, 0);
                                styledAttributes.recycle();
                        	}
                        	float xScale = (float)width / w;
                        	// For example, a 1280x800 display with a 24 px status bar and a 56 px
                        	// action bar leaves 720 px of height, so content measured at 1024x600
                        	// scales by 1.25 across and 1.2 down.
                        	float yScale = (float)(height-barHeight-statusBarHeight) / h;
                    
                    		contentLayout.setScaleX(xScale);
                    		contentLayout.setScaleY(yScale);
                    		
                        }
                    }

                    
                });		
	}
	
	public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener){
        v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
    }
}
