/*
 * Shows a numbered list of questions, each row with its question text and, when answered, the
 * answer text. Tapping a row's edit view opens a Notificacion dialog for that question, with this
 * adapter registered as the dialog's listener. When the dialog calls actualitza, the adapter
 * forwards the call to updateView on the listener given to setCustomEventListener, if one was set.
 * The adapter does not reload its own data; refreshing is left to that listener.
 */
package com.valrolia.mirubee;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrolia.model.Question;

import java.util.ArrayList;

public class CustomListAdapter_Questions extends BaseAdapter implements Notificacion.CustomNotificacion_CustomEvent{
    private FragmentActivity activity;
    private CustomListAdapter_Questions_CustomEvent mListener;
    ArrayList<Question> QuestionsAll;
    private LayoutInflater inflater;
    private Resources RG;

    public void setCustomEventListener(CustomListAdapter_Questions_CustomEvent event) {
        // Assign the listener implementing events interface that will receive the events
        this.mListener = event;
    }

    public CustomListAdapter_Questions(FragmentActivity a, Resources _RG, ArrayList<Question> data) {
        activity = a;
        QuestionsAll=data;
        this.RG = _RG;
    }

    public int getCount() {
        return QuestionsAll.size();
    }

    public Object getItem(int position) {
        return QuestionsAll.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Rows are recycled, so the number, question and answer views are written on both branches.
     * That way a reused row does not keep an earlier question's values.
     */
    public View getView( final int pos, View vi, ViewGroup parent) {
        if (inflater == null)
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (vi == null)
            vi = inflater.inflate(R.layout.list_row_question, parent, false);

        TextView question = (TextView)vi.findViewById(R.id.title);
        TextView num_q = (TextView)vi.findViewById(R.id.num);
        TextView res = (TextView)vi.findViewById(R.id.RES);
        TextView respostes = (TextView)vi.findViewById(R.id.resposta);

        final Question item = QuestionsAll.get(pos);

        // Numbering is one-based: position 0 shows "1".
        Integer num = pos + 1;

        // An answer that is null, or the literal string "null", counts as unanswered, and the
        // answer view is blanked.
        if(item.getAnswer() == null || "null".equals(item.getAnswer()) ){
            num_q.setText(num.toString());
            question.setText(item.question);
            res.setText("");
            respostes.setText("");
            Utils.Escriure("QUESTIONS: num: "+num+ " Resposta NO");
        }else{
            String resposta = item.getAnswer();
            num_q.setText(num.toString());
            question.setText(item.question);
            respostes.setText(resposta);
            Utils.Escriure("QUESTIONS: num: "+num+ " Resposta: "+resposta);
        }


        TextView edit = (TextView)vi.findViewById(R.id.imageEdit);
        // pos and item are final so the listener captures this row's values. Each rebind replaces
        // the previous listener on a recycled row.
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openQuestion(pos, item);
            }
        });
        return vi;
    }

    private void openQuestion(int position, Question question){
        Notificacion newFragment = Notificacion.newInstance(position, question);
        newFragment.setCustomEventListener(this);
        newFragment.setStyle(R.style.Dialog_No_Border, R.style.Dialog_No_Border);
        newFragment.show(activity.getSupportFragmentManager(), "dialog");

    }

    @Override
    public void actualitza() {
        if (this.mListener != null)
            this.mListener.updateView();
    }

    @Override
    public void openQuestionNotAnswered(int id_Question) {

    }

    /**
     * Implemented by the host of the list so it can refresh after a question is edited.
     */
    public interface CustomListAdapter_Questions_CustomEvent{
        public void updateView();
    }
}
