/*
 * Models a question tied to a building id, with its text, its selectable options and the chosen
 * answer id. setQuestionJSON fills it from a server object, and getQuestionJSON turns it back into
 * a map that leaves out null fields. getAnswer resolves the stored answer id to the display text
 * of the matching option.
 */
package com.valrolia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrolia.mirubee.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Question implements Parcelable {

    public int building_id;
    public int questionId;
    public String answer;
    public String question;
    public ArrayList<HashMap<String,String>> options;
    public Question(Question mQuestion) {
        building_id=mQuestion.building_id;
        answer=mQuestion.answer;
        question=mQuestion.question;
        questionId=mQuestion.questionId;
    }

    public Question(){

    }
    public void setAnswer(String answer) {
    }
    public Map<String, Object> getQuestionJSON() {
        Map<String, Object> result = new HashMap<>();
        result.put("building_id", building_id);
        result.put("questionId", questionId);
        if (answer!=null)
        result.put("answer", answer);

        if (question!=null)
            result.put("question", question);
        if (options!=null)
        result.put("options", options);

        return result;
    }
    public void setQuestionJSON(JSONObject optionJson) {
        this.building_id=optionJson.optInt("building_id");
        this.questionId=optionJson.optInt("id");
        // answer holds the answer_id of the nested answer object; when that object is absent, the
        // previous answer is kept.
        if (optionJson.optJSONObject("answer")!=null)
            this.answer=optionJson.optJSONObject("answer").optString("answer_id");
        JSONObject textJSON= optionJson.optJSONObject("text");
        if(textJSON!=null){
            this.question=textJSON.optString("question");
            JSONArray optionsJSON= textJSON.optJSONArray("options");
            // options is reset only when a text object is present. Options that fail to convert
            // are skipped, so the list may be shorter than the JSON array.
            this.options=new ArrayList<>();
            if(optionsJSON!=null){
                for (int j=0;j<optionsJSON.length();j++){
                    try {
                        HashMap<String, String> element = Utils.toMap(optionsJSON.optJSONObject(j));
                        this.options.add(element);
                    }catch (Exception e){

                    }

                }
            }

        }
    }

    /**
     * Looks for the option whose answer entry equals the stored id and returns its text, e.g.
     * answer "3" with option {answer:"3", text:"Yes"} gives "Yes". Returns null for a missing,
     * empty or literal "null" id, or when no option matches.
     */
    public String getAnswer() {
        if(answer!=null&&!answer.equals("null")&&!answer.equals(""))
            if(options!=null&&options.size()>0)
                for (HashMap<String,String> option:options){
                    if(option.get("answer")!=null && (option.get("answer").equals(answer))){
                        return option.get("text");
                    }
                }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }
}
