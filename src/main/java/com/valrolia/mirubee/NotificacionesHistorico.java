/*
 * Shows the questions history screen: a grid of answer counts per element above a list of
 * questions, inside a scroll view. Each onResume marks the fragment visible and starts UpdateData.
 * Its onPostExecute clears the grid, lays out whichever of its two lists are non-null, but only
 * while the fragment is visible, and then scrolls to the bottom. The inflater and container from
 * onCreateView are kept in fields because grid items are inflated later, inside that task. The
 * buttons either clear the screen stack and go to the real-time screen, or open the notifications
 * settings screen.
 */
package com.valrolia.mirubee;

import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.customViews.Custom2RelativeLayout;
import com.valrolia.model.Question;
import com.valrolia.model.QuestionCount;

import java.util.ArrayList;

public class NotificacionesHistorico extends MainFragment {
	Custom2RelativeLayout ln_question_count;
	Activity act;
	NotificacionesHistorico me;
	Notificacion dialog;
	CustomListAdapter_Questions adapter;
	private ScrollView historicoScroll;
	ListView lista_notificacion_historico_preguntas;
	private ViewGroup Container;
	private LayoutInflater Inflater;
	private Button btn_notificacion_historica_salir;
	private Button btn_notificacion_historica_activardesactivar;
	
	public static NotificacionesHistorico newInstance(
			int sectionNumber) {
		NotificacionesHistorico fragment = new NotificacionesHistorico();
		Bundle args = new Bundle();
		args.putInt(ARG_POS_FRAGMENT, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/** Quan el Fragment esta vissible */
	private boolean IsVisible = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		((MirubeeApplication) getActivity().getApplication())
		.sendTracker("Histórico preguntas");
		
		
		View v = inflater.inflate(R.layout.fragment_notificaciones_historico,
				container, false);
		Inflater = inflater;
		Container = container;

		act = this.getActivity();

		me = this;

		historicoScroll = (ScrollView) v.findViewById(R.id.historicoScroll);
		
		ln_question_count = (Custom2RelativeLayout) v
				.findViewById(R.id.ln_question_count);

		lista_notificacion_historico_preguntas = (ListView) v.findViewById(R.id.lista_notificacion_historico_preguntas);
		btn_notificacion_historica_salir = (Button) v.findViewById(R.id.notificacion_historica_salir);
		btn_notificacion_historica_salir.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				((MainFragment.OnFragmentInteractionListener)act).LimpiarPilaPantalla();
				mListener.onNavigationDrawerItemSelected(Main.FRAG_REAL_TIME, false);
			}
		});
		
		
		btn_notificacion_historica_activardesactivar = (Button) v.findViewById(R.id.notificacion_historica_activardesactivar);
		btn_notificacion_historica_activardesactivar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openNotificacionesConfiguracion();
			}
		});
		
		
		lista_notificacion_historico_preguntas.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long l) {
				
			}
		});
		
		
		
		return v;
	}

	
	public void openNotificacionesConfiguracion() {
		mListener.onNavigationDrawerItemSelected(Main.FRAG_NOTIFICACIONES_CONFIGURACION, false);
	}
	
	public void updateView() {
		new UpdateData().execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		// This is set before updateView so the task, whose results are applied only while the
		// fragment is visible, sees it as shown.
		IsVisible = true;
		updateView();
	}

	@Override
	public void onPause() {
		// Cleared on pause, so a task that finishes later still empties the grid but adds nothing.
		IsVisible = false;
		super.onPause();
	}

	private class UpdateData extends AsyncTask<Void, Integer, Void> {
		/**
		 * Each list is rendered in onPostExecute only when it is non-null.
		 */
		ArrayList<QuestionCount> questionsCount = null;
		ArrayList<Question> questionsAll = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (IsVisible) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The grid is emptied on every completion, visible or not, so repeated updates never
			// stack duplicate items.
			ln_question_count.removeAllViews();
			
			if (IsVisible) {
				if (this.questionsCount != null) {
					onPostExecute_HistoriaContestada();
				}

				if (this.questionsAll != null) {
					onPostExecute_Lista();
				}
			}
			
			historicoScroll.fullScroll(View.FOCUS_DOWN);
					
		}
		
		private void onPostExecute_Lista(){
			
			adapter=new CustomListAdapter_Questions((FragmentActivity) NotificacionesHistorico.this.act, getResources(), questionsAll);        
			lista_notificacion_historico_preguntas.setAdapter(adapter);
	        
			// The list's height is set from its rows through Utils, since the list sits inside
			// historicoScroll.
			Utils.setListViewHeightBasedOnChildren(lista_notificacion_historico_preguntas,getResources());
	        
		}

		private void onPostExecute_HistoriaContestada() {

			Resources res = getResources();

			int laCustomWidth = ln_question_count.getCustomWidth();
			int laViewWidth = (int) res.getDimension(R.dimen.item_question_w);
			int laViewHeight = (int) res
					.getDimension(R.dimen.item_question_h);
			// Rows are spaced by a quarter of the item height: an 80 px item gives rows 100 px
			// apart.
			int endAltura = laViewHeight / 4;

			int beginX = 0;
			int beginY = 0;

			int endX = 0;

			// Spread the items evenly: gap for the largest count of items that fits in a row
			int igapX = (laCustomWidth - (2 * laViewWidth)) / 1;
			// Starting from two per row, the gap is recomputed for each larger count until i items
			// no longer fit within 5 px of the width. Width 500 and item 100 give 300, then 100
			// for three and 33 for four; five stops the loop, leaving 33.
			for (int i = 3; ; i++) {
				if ((laViewWidth * i) >= laCustomWidth - 5) {
					break;
				} else {
					igapX = (laCustomWidth - (laViewWidth * i)) / (i - 1);
				}
			}

			// Items go left to right, and a row wraps when the next start would reach the width.
			// With the numbers above, items sit at 0, 133, 266 and 399, and the fifth starts the
			// next row.
			for (int i = 0; i < questionsCount.size(); i++) {
				QuestionCount question = questionsCount.get(i);
				// inflate item.xml using Inflate
				View v = Inflater.inflate(R.layout.item_question_count,
						Container, false);
				DeviceImage imgQE = (DeviceImage)v.findViewById(R.id.imageView);
				// The icon text comes from the element that SingletonMirubee finds by the count's
				// element id.
				imgQE.setText(SingletonMirubee.getInstance().getElementByID(question.getElementId()).getImage());
				
				TextView n = (TextView) v.findViewById(R.id.txtView);
				n.setText(question.getCount().toString());

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						laViewWidth, laViewHeight);
				lp.leftMargin = beginX;
				lp.topMargin = beginY;

				ln_question_count.addView(v, lp);

				endX = beginX + igapX + laViewWidth;

				if (endX >= laCustomWidth) {
					beginY = beginY + endAltura + laViewHeight;
					beginX = 0;
				} else {
					beginX = endX;
				}

			}
		}
	}
}
