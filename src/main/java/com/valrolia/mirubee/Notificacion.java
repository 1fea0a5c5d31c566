/*
 * Shows one building question as a full-screen dialog with one checkbox per option, and sends the
 * chosen option to the server. The question and its position in the unanswered list arrive through
 * newInstance's arguments. onCreateView builds the option rows, and the send button passes the
 * checked index to enviarResposta, which calls QuestionsController on a background thread and
 * returns to the UI thread for the result. After a successful send or a cancel, the host listener
 * may be asked to open the question at the next position, which chains through the unanswered
 * questions.
 */
package com.valrolia.mirubee;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.QuestionsController;
import com.valrolia.model.Building;
import com.valrolia.model.Question;

import java.util.ArrayList;
import java.util.HashMap;

public class Notificacion extends DialogFragment {
	
	
	Button btn_enviar;
	LinearLayout lnRespuestas;
	TextView txtPregunta;
	TextView txtNotificacion_porque_importantes_preguntas;
	private Question question;
	private int posicioQuestion;
	/**
	 * Host callbacks. When this is null, a successful answer is not stored on the local question
	 * and no next question is opened.
	 */
	private CustomNotificacion_CustomEvent mListener;
	private TextView notificacionCancelar;
	/**
	 * Holds one entry per option in q.options, in the same order. An entry is null when its option
	 * has no text, which keeps list indices equal to option indices for enviarResposta.
	 */
	private ArrayList<CheckBox> lstCheck;

	
	
	public void setCustomEventListener(CustomNotificacion_CustomEvent listener) {
        this.mListener = listener;
    }	
	
    @Override
	public void onStart() {
		super.onStart();
		// getDialog returns null when the fragment is shown embedded rather than as a dialog;
		// otherwise the window is stretched to fill the screen.
		Dialog dialog = getDialog();
		if (dialog != null) {
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = ViewGroup.LayoutParams.MATCH_PARENT;
			dialog.getWindow().setLayout(width, height);
		}
	}	    

	public static Notificacion newInstance(int pos, Question Question) {
		Notificacion f = new Notificacion();
		// The keys "pos" and "q" are read back in onCreate, and because they live in the arguments
		// bundle they survive the fragment being recreated.
		Bundle args = new Bundle();
		args.putInt("pos", pos);
		args.putParcelable("q", Question);
		f.setArguments(args);
		return f;
	}

	/**
	 * When creating, retrieve the question and its position from the arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Light_Panel);
		if (getArguments() != null) {
			this.question = getArguments().getParcelable("q");
			this.posicioQuestion = getArguments().getInt("pos");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		

		// requestFeature must run before the window's content is set, so the title bar is removed
		// here, before the layout is inflated and attached.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		View v = inflater.inflate(R.layout.fragment_notificacion, container,
				false);
		
		notificacionCancelar = (TextView) v.findViewById(R.id.notificacion_cancelar);
		notificacionCancelar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Dismisses first, then moves on only if a next unanswered question exists. With
				// three unanswered questions and posicioQuestion 1, index 2 is opened; at index 2
				// nothing follows.
				Notificacion.this.dismiss();
    			if(SingletonMirubee.getInstance().QuestionNotAnswered!=null){
    				if(SingletonMirubee.getInstance().QuestionNotAnswered.size()>posicioQuestion + 1){		
        				
        				if(mListener!=null){
        					mListener.openQuestionNotAnswered(posicioQuestion + 1);
        				}
        			}
    			}
				
			}
		});
		
		
		btn_enviar = (Button) v.findViewById(R.id.notificacion_enviar);
		txtPregunta = (TextView) v.findViewById(R.id.txtPregunta);
		lnRespuestas = (LinearLayout) v.findViewById(R.id.ln_preguntas);
		
		txtNotificacion_porque_importantes_preguntas = (TextView) v.findViewById(R.id.notificacion_porque_importantes_preguntas);
		txtNotificacion_porque_importantes_preguntas.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.mostrarOneButtonText(getActivity(),"",getString(R.string.configuracion_explicacion));
			}
		});
		btn_enviar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The last checked box wins. The value stays -1 when none is checked, which shows
				// a toast instead of sending. Null entries still advance the index but read as
				// unchecked.
				int answer = -1;
				int l=0;
				for (CheckBox ch : lstCheck) {
					if (captureCheckBox(ch)){
						answer = l;
					}
					l++;
				}
				if (answer >= 0){
					enviarResposta(answer);
				}else{
					Toast.makeText(getActivity(), getResources().getString(R.string.selecciona_una_opcion), Toast.LENGTH_LONG).show();
				}
			}
		});
		final Question q = this.question;
		if (q!= null){
			txtPregunta.setText(q.question);
			ArrayList<HashMap<String, String>> ans = q.options;
			lstCheck = new ArrayList<CheckBox>();
			if (ans != null){
				for (HashMap<String, String> hsmAsw : ans) {
					// An option starts checked when its "answer" value equals the answer already
					// stored on the question, so a question answered before shows its earlier
					// choice.
					boolean isA = hsmAsw.get("answer").equals(q.answer);
					CheckBox ch = setOption(inflater, container, lnRespuestas,hsmAsw.get("text"), isA);
					lstCheck.add(ch);
				}
			}
			
			// Listeners are attached only after every box exists, because each one needs the
			// complete list to uncheck its siblings.
			for(CheckBox ch : lstCheck){
				CheckListener(ch,lstCheck);
			}
		}
		
				
		// An empty click handler makes the root view consume taps on its background.
		v.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {				
			}
		});
		

		return v;
	}
	
	/**
	 * Sends the option at selectedIndex and returns silently when no building is selected. The
	 * network call runs on a new thread; its callbacks hop back to the UI thread and are dropped
	 * if the fragment has already left its activity.
	 */
	private void enviarResposta(int selectedIndex){
		
		final Building b = SingletonMirubee.getInstance().getBuildingSelected(getActivity());
		if (b == null){
			return;
		}
		
		final HashMap<String, String> resposta = this.question.options.get(selectedIndex);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final String resp_usuari = resposta.get("answer");
				QuestionsController.responseBuildingQuestion(b.getBuildingID_String(), question.questionId+"", resp_usuari,
						new QuestionsController.IResposta_responseBuildingQuestion() {
							
							@Override
							public void onSuccess() {
								// Nothing is shown once the dialog has left its activity.
								if (getActivity() == null) return;
								getActivity().runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										if (mListener!=null){
											// The local question is updated only when a listener
											// exists to refresh the display through actualitza.
											question.answer = resp_usuari;
											mListener.actualitza();
										}
										// After dismissing, the listener receives posicioQuestion
										// + 1 so the following unanswered question can be shown.
										Notificacion.this.dismiss();
										if(mListener!=null){
											mListener.openQuestionNotAnswered(posicioQuestion + 1);
										}
									}
								});
							}
							
							@Override
							public void onFailure(final ResponseServices response) {
								if (getActivity() == null) return;
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										
										// Errors are shown in a one-button dialog while the
										// question dialog stays open, so the user can send again.
										Utils.mostrarOneButton_Error(getActivity(),response);
									}
								});
							}
						});
			}
		}).start();

		
	}
	
	/**
	 * actualitza is called after an answer is stored; openQuestionNotAnswered receives the index
	 * of the next question to show.
	 */
	public interface CustomNotificacion_CustomEvent {
    	public void actualitza(); 
    	public void openQuestionNotAnswered(int position); 
        
    }	
	
	/**
	 * Permet esborrar els radio button i deixar nomes el que es seleccionat
	 * @param lstCh
	 */
	private static void CheckListener(CheckBox ch, final ArrayList<CheckBox> lstCh) {
		// Checking a box clears every other box, but unchecking the selected one leaves none
		// selected. Null boxes are skipped both here and in the loop.
		if (ch != null){
			
			ch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final CheckBox cb = ((CheckBox)v);
					if (cb.isChecked()){
						for (CheckBox c : lstCh) {
							if (c != null && c != cb){
								c.setChecked(false);
							}
						}
					}
				}
			});
		}
	}
	
	private static boolean captureCheckBox(CheckBox ch){
		if (ch != null){
			return ch.isChecked();
		}
		return false;
	}
		
	/**
	 * Inflates one option row, adds it to layContenedor and returns its checkbox. With null text
	 * no row is added and null is returned, which keeps the caller's indices aligned with the
	 * options.
	 */
	private static CheckBox setOption (LayoutInflater inflater, ViewGroup container,LinearLayout layContenedor,String texte,boolean selected){
		CheckBox ch = null;
		if (texte != null){
			View v = inflater.inflate(R.layout.chck_notificacion, container, false);
			
			ch = (CheckBox)v.findViewById(R.id.respuesta);
			ch.setChecked(selected);
			final TextView txt = (TextView)v.findViewById(R.id.option); 
			txt.setText(texte);
			layContenedor.addView(v);
		}
		return ch;
	}

	
}
