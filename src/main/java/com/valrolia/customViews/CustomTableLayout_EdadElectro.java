/*
 * Builds a table from the edad_electrodomestico layout with its five row images hidden, then
 * paints vertical guide lines over it. onMeasure records the width, and onDraw splits it into five
 * equal columns. It draws a thick line through each column's centre, plus two thin lines that
 * split the gap after the second, third and fourth centres into thirds. The line height comes from
 * the first row, and onDraw reads it again if it was still zero when the constructor ran.
 */
package com.valrolia.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.valrolia.mirubee.R;

public class CustomTableLayout_EdadElectro extends TableLayout {

    private TableRow rowOne;
	private View v;
	private Context cont;
    private Paint paint;

	public CustomTableLayout_EdadElectro(Context context) {
		this(context, null);
	}

    public CustomTableLayout_EdadElectro(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.cont = context;

		LayoutInflater inflater = (LayoutInflater) cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot set to true, the layout's rows become children of this table, so the
		// findViewById calls below search them.
		v = inflater.inflate(R.layout.edad_electrodomestico, this, true);
		
		rowOne = (TableRow)v.findViewById(R.id.rowOne);
		
		ImageView img1 = (ImageView)v.findViewById(R.id.img1);
		ImageView img2 = (ImageView)v.findViewById(R.id.img2);
		ImageView img3 = (ImageView)v.findViewById(R.id.img3);
		ImageView img4 = (ImageView)v.findViewById(R.id.img4);
		ImageView img5 = (ImageView)v.findViewById(R.id.img5);
		
		// INVISIBLE keeps each image's space in the row, unlike GONE, so the columns keep their
		// size.
		InvisibleView(img1);
		InvisibleView(img2);
		InvisibleView(img3);
		InvisibleView(img4);
		InvisibleView(img5);
		
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);

        paint.setStyle(Paint.Style.FILL);

        paint.setStrokeWidth(2);
        paint.setColor(Color.parseColor("#D4D4D4"));
        
        // A layout group skips onDraw by default; clearing this flag lets the lines below be
        // drawn.
        setWillNotDraw(false);

        rowHeight = rowOne.getMeasuredHeight();
        
	}
	
	private static void InvisibleView(View view){
		view.setVisibility(View.INVISIBLE);
	}
	
	@Override
    public void onDraw(Canvas canvas) {
		
        super.onDraw(canvas);
        
        // The row may not have been measured yet when the constructor ran
        if (rowHeight == 0) {
        	rowHeight = rowOne.getMeasuredHeight();
        }
        
        // parentWidth / 5 is an integer division done before the float conversion. A width of 1000
        // gives columns of 200 and centres at 100, 300, 500, 700 and 900, with thin lines at about
        // 366.7 and 433.3 after the second centre.
        float widthColumn = parentWidth / 5;
        float colMitja = widthColumn / 2;
        float colTercera = widthColumn / 3;
 
        // Thick line through the middle of each of the five columns
        paint.setStrokeWidth(5);
        
        float x1 = (0 * widthColumn) + colMitja;
        // Each line runs from 2 px below the top to 2 px above the bottom of the first row.
        canvas.drawLine(x1, 2, x1, rowHeight -2, paint);
        
        float x2 = (1 * widthColumn) + colMitja;
        canvas.drawLine(x2, 2, x2, rowHeight -2, paint);
        
        float x3 = (2 * widthColumn) + colMitja;
        canvas.drawLine(x3, 2, x3, rowHeight -2, paint);
        
        float x4 = (3 * widthColumn) + colMitja;
        canvas.drawLine(x4, 2, x4, rowHeight -2, paint);
        
        float x5 = (4 * widthColumn) + colMitja;
        canvas.drawLine(x5, 2, x5, rowHeight -2, paint);
        
        // Thin subdivision lines between the middle lines
        paint.setStrokeWidth(2);
        
        float x9 = x2 + (1 * colTercera);
        canvas.drawLine(x9, 2, x9, rowHeight -2, paint);
        
        float x10 = x2 + (2 * colTercera);
        canvas.drawLine(x10, 2, x10, rowHeight -2, paint);
        
        float x11 = x3 + (1 * colTercera);
        canvas.drawLine(x11, 2, x11, rowHeight -2, paint);
        
        float x12 = x3 + (2 * colTercera);
        canvas.drawLine(x12, 2, x12, rowHeight -2, paint);
        
        float x13 = x4 + (1 * colTercera);
        canvas.drawLine(x13, 2, x13, rowHeight -2, paint);
        
        float x14 = x4 + (2 * colTercera);
        canvas.drawLine(x14, 2, x14, rowHeight -2, paint);
    }
	
	private int parentWidth;
	private int rowHeight;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Only the width is kept, for onDraw's column layout.
		parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        
        setMeasuredDimension(parentWidth, parentHeight); 
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
}
