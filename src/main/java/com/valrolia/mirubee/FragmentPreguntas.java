/*
 * Shows the questions for the currently selected building and pops up any unanswered question as a
 * dialog. onCreateView only builds the empty screen, with the add button hidden. Each onResume
 * reloads the list through QuestionsController on a background thread and opens the first
 * unanswered question held in the singleton. Results come back to emplenaAdapter, which switches
 * between the list and the no-questions message. The list adapter and the question dialog report
 * back through the listener methods.
 */
package com.valrolia.mirubee;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.QuestionsController;
import com.valrolia.model.Building;
import com.valrolia.model.Question;

import java.util.ArrayList;

public class FragmentPreguntas extends NewMainFragment implements CustomListAdapter_Questions.CustomListAdapter_Questions_CustomEvent, Notificacion.CustomNotificacion_CustomEvent {

	private ListView list;
	private TextView no_items;
	private CustomListAdapter_Questions adapter;
	/**
	 * Activity captured in onCreateView and later used to build the list adapter on the UI thread.
	 */
	private FragmentActivity act;

	public static FragmentPreguntas newInstance() {
		FragmentPreguntas fragment = new FragmentPreguntas();
		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}

	public FragmentPreguntas() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		MirubeeApplication application = (MirubeeApplication)getActivity().getApplication();
		application.sendTracker("Preguntas");

		View rootView = inflater.inflate( R.layout.title_and_list, container, false);
		act = ((FragmentActivity) getActivity());
		FrameLayout b = (FrameLayout) rootView.findViewById(R.id.btn_more);
		b.setVisibility(View.GONE);
		
		TextView tittle = (TextView) rootView.findViewById(R.id.tittle);
		tittle.setText( getString(R.string.menuQuestions));

		list = (ListView) rootView.findViewById(R.id.list);
		no_items = (TextView) rootView.findViewById(R.id.no_items);
		no_items.setText(getString(R.string.noQuestions));

		return rootView;
	}

	
	@Override
	public void actualitza() {
		updateView();
	}

	
	@Override
	public void updateView() {
		final Building b = SingletonMirubee.getInstance().getBuildingSelected(getActivity());
		// Without a selected building, no request is made and the list keeps its current state.
		if(b == null) return;
		
		// The request runs off the UI thread, and results are posted back because they touch
		// views. Both callbacks skip that once the fragment has left its activity.
		new Thread( new Runnable() {
			@Override 	public void run() {
				QuestionsController.getBuildingQuestion(b.getBuildingID_String(), new  QuestionsController.IResposta_getBuildingQuestion () {
					@Override	public void onSuccess(final ArrayList<Question> qs) {
 						if (getActivity() == null) return;
 						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								emplenaAdapter(qs);
							}
						});
					}
					@Override	public void onFailure(final ResponseServices error) {
 						if (getActivity() == null) return;
 						getActivity().runOnUiThread(new Runnable() {
							@Override public void run() {Utils.mostrarOneButton_Error(getActivity(), error);}});
					}
				});
			}	
		}).start();
		
	}

	private void emplenaAdapter(ArrayList<Question> qs) {
		// An empty result shows the no-questions message; otherwise a new adapter replaces the
		// previous one on every reload.
		if (qs.size() == 0){
			no_items.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		} else{
			no_items.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
			adapter = new CustomListAdapter_Questions( act, getResources(), qs);
			adapter.setCustomEventListener(this);
			list.setAdapter(adapter);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both calls run on every resume, so the list is refreshed and the first unanswered
		// question, if any, is shown each time the fragment comes back.
		updateView();
		openQuestionNotAnswered(0);
	}

	// Provoquem que s'obri una pregunta
	@Override
	public void openQuestionNotAnswered(int pos) {
		// A null list, or a pos at or past its size, is a no-op; for example, with two pending
		// questions, pos 2 opens nothing.
		if (SingletonMirubee.getInstance().QuestionNotAnswered != null && SingletonMirubee.getInstance().QuestionNotAnswered.size() > pos) {
			Notificacion newFragment = Notificacion.newInstance(pos, SingletonMirubee.getInstance().QuestionNotAnswered.get(pos));
			newFragment.setCustomEventListener(this);
			newFragment.setStyle(R.style.Dialog_No_Border, R.style.Dialog_No_Border);
			// The dialog is shown through the activity's support fragment manager under the tag
			// "dialog", with this fragment as its event listener.
			newFragment.show(((FragmentActivity) getActivity()).getSupportFragmentManager(), "dialog");
		}
	}

	public boolean IsFragmentVisible() {
		return isVisible();
	}

	

}
