package com.valrolia.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

//Custom Control para poder obtener el ancho y alto que le asignan al padre y poder obtener el ancho y alto de sus vistas.
//En el onMeasure recuperamos el ancho y alto asignado al control y se lo asignamos a unas propiedades pública que podrán utilizarse desde fuera
//Aparte añadimos un mecanismo de control de vistas para su borrado
public class Custom2RelativeLayout extends RelativeLayout {
    private int parentWidth;
    private int parentHeight;
    /**
     * The highest control value this layout has accepted; each instance starts at 0.
     */
    private Integer itMaxim;
    private List<Capsula> myList = new ArrayList<>();

    public Custom2RelativeLayout(Context context){
        super(context);
        InicialitzarControl();
    }

    public Custom2RelativeLayout(Context context, AttributeSet attrs){
        super(context, attrs);
        InicialitzarControl();
    }

    public Custom2RelativeLayout(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        InicialitzarControl();
    }

    private void InicialitzarControl(){
        if (itMaxim==null) itMaxim=0;
    }

    //Recuperem l'amplada i l'alçada assignades al contenidor
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Stores the size part of each spec as passed in, whatever the measure mode, before the
        // children are measured.
        parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        this.setMeasuredDimension(parentWidth, parentHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    //Afegimm el control especificat per addView(), però abans controlem que sigui majos o igual a l'últim, i el guardem a la llista
    public void AddCustomView(View v, LayoutParams lp,int control){
        if (control>=itMaxim){
            myList.add(new Capsula(v,control));
            ClearCustomViews(control);//Borrem els controls anteriors al actual
            addView(v,lp);
            itMaxim=control;
        }
    }

    //Remove Views of list
    public void ClearCustomViews(int control) {
        // Entries are never taken out of myList, so removed views are checked again on later
        // calls. The parent check skips those that are no longer attached.
        for (Capsula mCapsula : myList) {
            if (mCapsula.control<control){
                View mView = mCapsula.view;
                if (mView.getParent()==this){
                    super.removeView(mView);
                }
            }
        }
    }

    //Amplada i alçada assignades a aquest control a l'onMeasure
    public int getCustomWidth(){return parentWidth;}
    public int getCustomHeight(){return parentHeight;}

    private class Capsula{
        public View view;
        public Integer control;
        public Capsula(View v,Integer c){
            view=v;control=c;
        }
    }
}
