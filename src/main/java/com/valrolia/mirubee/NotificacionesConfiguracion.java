/*
 * Shows a notifications on/off switch built from a SeekBar with range 0 to 1 and a round thumb
 * drawn in code. onCreateView measures the thumb drawable and finds the views. onResume then polls
 * every 200 ms on the UI thread until the container has a measured width. At that point it sizes
 * the bar and the image behind it from that width, loads the user's notification value from
 * SingletonMirubee and stops the timer. The back button pops the screen stack and navigates to the
 * previous position.
 */
package com.valrolia.mirubee;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.valrolia.Singleton.SingletonMirubee;

import java.util.Timer;
import java.util.TimerTask;

public class NotificacionesConfiguracion extends MainFragment{
	
	RelativeLayout ly_On_Off;
	SeekBar seekBar_On_Off;
	ImageView img_On_Off;
	Drawable thumbBola;
	private int iWThumbBola = 0;
	Timer t;
	Button btnVolver;
	
	public static NotificacionesConfiguracion newInstance(int sectionNumber) {
		NotificacionesConfiguracion fragment = new NotificacionesConfiguracion();
        Bundle args = new Bundle();
        args.putInt(ARG_POS_FRAGMENT, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }
	
	

	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		View	rootView = inflater.inflate(R.layout.fragment_notificaciones_configuracion, container, false);
		
		// The thumb width falls back to 36 when the drawable cannot be loaded or reports no
		// intrinsic width. This value later sets the thumb size, the bar's padding and the image
		// height.
		iWThumbBola = 0;
		try {
			thumbBola = getResources().getDrawable( R.drawable.formulari_bola);
			iWThumbBola = thumbBola.getIntrinsicWidth();
		} catch (Exception e) {
			iWThumbBola=36;
		}
		if(iWThumbBola==0){
			iWThumbBola=36;
		}
		
		
		btnVolver = (Button) rootView.findViewById(R.id.notificacion_configuracion_volver);
		
		btnVolver.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// DesampilarPantalla returning -1 means there is no previous screen, and then
				// nothing is navigated.
				int posicionAnterior = mListener.DesampilarPantalla();
				if(mListener !=null && posicionAnterior!=-1)
					mListener.onNavigationDrawerItemSelected(posicionAnterior,false);
				
			}
		});
		
		
		ly_On_Off = (RelativeLayout) rootView.findViewById(R.id.layout_On_Off);
		img_On_Off = (ImageView) rootView.findViewById(R.id.imgView_On_Off);
		seekBar_On_Off = (SeekBar) rootView.findViewById(R.id.seekBar_On_Off);
		
		Drawable thumbDrawable = CreateThumb(iWThumbBola);
		seekBar_On_Off.setThumb(thumbDrawable);
		
		return rootView;
	}
	
	
	/**
	 * Only the upper bound is clamped: with maximo 1, a stored value of 5 shows as 1.
	 */
	private static void CargarSeekBar(SeekBar seekBar,int maximo,int valorParcial){
		
		int progreso = valorParcial;
		
		if(valorParcial>maximo){
			progreso = maximo;
		}
		
		seekBar.setMax(maximo);
		seekBar.setProgress(progreso);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Polls until the layout has been measured, then sizes the seek bar once
		t = new Timer();
		t.scheduleAtFixedRate (new TimerTask() {
			public void run () {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						// Any exception is swallowed, so a failed run leaves the timer polling for
						// the next attempt.
						try {						
							// The measured width is 0 until the first layout pass; until then each
							// run does nothing and the timer tries again.
							int lyAnchoEn0=ly_On_Off.getMeasuredWidth();
	    		    		
	    		    		if(lyAnchoEn0!=0){
	    		    				    		    		
	    		    			// The margin is one tenth of the width: a 500 px container gives
	    		    			// 50, and a 36 px thumb gives valorMargenThumb 18.
	    		    			int valorMargen = ((lyAnchoEn0/5)/2);	    					
	    					int valorMargenThumb = (iWThumbBola/2);	    		    			
	    					
	    		    	    SetMargenes(seekBar_On_Off,img_On_Off,valorMargen,valorMargenThumb,iWThumbBola);
	    		    	    
	    		    	    // Defaults to 0, the off end, when there is no user data or no
	    		    	    // notifications value.
	    		    	    int maxNumNotificaciones = 0;
	    		    	    if(SingletonMirubee.getInstance().userData()!=null){
	    		    	    	if(SingletonMirubee.getInstance().userData().getNotifications()!=null){
	    		    	    		maxNumNotificaciones=SingletonMirubee.getInstance().userData().getNotifications();
	    		    	    	}
	    		    	    }
	    		    	    CargarSeekBar(seekBar_On_Off,1,maxNumNotificaciones);
	    		    	    seekBar_On_Off.setOnSeekBarChangeListener( new OnOffSeekBarListener());
							
	    		    	    
	    					// Cancelling here makes the sizing and loading happen once per resume.
	    					t.cancel();
	    		    	    
	    		    	    
	    		    	    
	    	    		}
						} catch (Exception ex) {
	    				}
					}
				});
		   	}
		}, 0, 200);
	}
	
	private class OnOffSeekBarListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
	}
	
	
	
	
	/**
	 * Builds a circular w by w thumb in a fixed colour, matching the width used for the bar's
	 * padding and the image height.
	 */
	private static ShapeDrawable CreateThumb(int w){
		ShapeDrawable mDrawable = new ShapeDrawable(new OvalShape());
        mDrawable.setIntrinsicHeight(w);
        mDrawable.setIntrinsicWidth(w);
        mDrawable.getPaint().setColor(Color.parseColor("#fec818"));
        
        return mDrawable;
	}
	
	/**
	 * The bar is inset by valorMargen minus half the thumb and padded by half the thumb, so its
	 * track ends sit valorMargen from each side. With 50 and 18 that is a 32 px margin plus 18 px
	 * padding. The image is inset by valorMargen minus three half-thumbs, clamped at 0 (50 minus
	 * 54 gives 0), and is as tall as the thumb.
	 */
	private static void SetMargenes(SeekBar seek_On_Off,ImageView img_On_Off,int valorMargen,int valorMargenThumb,int iWThumbBola){
		RelativeLayout.LayoutParams paramsSeekBar=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				
		paramsSeekBar.setMargins((valorMargen-valorMargenThumb), 0, (valorMargen-valorMargenThumb), 0);
		seek_On_Off.setPadding(valorMargenThumb, 0, valorMargenThumb, 0);
		
		seek_On_Off.setLayoutParams(paramsSeekBar);
		seek_On_Off.requestLayout();
		
		
		RelativeLayout.LayoutParams layParamsImg=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, iWThumbBola);
		int margenimg=valorMargen-(valorMargenThumb*3);
		if(margenimg<0){
			margenimg=0;
		}
		
		layParamsImg.setMargins(margenimg, 0, margenimg, 0);
		
		img_On_Off.setLayoutParams(layParamsImg);
		img_On_Off.requestLayout();
	}
	
	
}
