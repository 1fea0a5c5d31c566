/*
 * Reads and answers the questions attached to a building through ServiceToolsV2. Questions are
 * fetched either as the latest set or for the last two days, then parsed into Question objects in
 * reply order. The two-day variant keeps only questions without an answer. Answering is a PUT
 * carrying the feedback text. Every callback is optional and runs before the method returns.
 */
package com.valrolia.controller;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.ServicesTools.ServiceToolsV2;
import com.valrolia.ServicesTools.UrlArgument;
import com.valrolia.mirubee.Utils;
import com.valrolia.model.Question;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionsController {

    // ------------ QUESTIONS -----------------

    public interface IResposta_getBuildingQuestion{
        void onSuccess(ArrayList<Question> questions);
        void onFailure(ResponseServices responseServices);
    }

    // get last questions for this building

    public static void getBuildingQuestion(String building_id, final IResposta_getBuildingQuestion callback){

        // Filled in reply order. An OK reply with an empty array still gives onSuccess, with an
        // empty list.
        ArrayList<Question> questions = new ArrayList<Question>();

        // get Questions for this building
        ArrayList<UrlArgument> arguments = new ArrayList<UrlArgument>();
        arguments.add(new UrlArgument("buildings", building_id));
        // The count/10 segment is fixed in the path and is not a parameter.
        ResponseServices responseServices = ServiceToolsV2.getObjectModel("last_questions/count/10", arguments);

        if(responseServices.responseOK()){

            // An OK reply that is not a JSON array is reported through onFailure, not as an empty
            // list.
            if(responseServices.getResponseMessageArray() != null) {
                // get questions model

                JSONArray jsonArray = responseServices.getResponseMessageArray();

                for (int i = 0; i < jsonArray.length(); i++) {

                    // get question json
                    JSONObject jsonObject = jsonArray.optJSONObject(i);

                    // get question object
                    Question newQuestion = new Question();
                    newQuestion.setQuestionJSON(jsonObject);
                    // add question to array
                    questions.add(newQuestion);
                }


                if (callback != null) callback.onSuccess(questions);

            }else{
                if (callback != null) callback.onFailure(responseServices);
            }

        }else{
            if (callback != null) callback.onFailure(responseServices);
        }


    }



    // ------------ END QUESTIONS -----------------



    // ------------ RESPONSE QUESTIONS -----------------

    public interface IResposta_responseBuildingQuestion{
        void onSuccess();
        void onFailure(ResponseServices responseServices);
    }
    /**
     * Answers one question by a PUT to buildings/<building>/questions/<question>, sending feedback
     * unchanged under answer. Only success or failure comes back.
     */
    public static void responseBuildingQuestion(String building_Id_String, String building_question_Id_String, String feedback, final IResposta_responseBuildingQuestion callback){

        ResponseServices responseServices = null;

        // response a question -
        //  buildings/id/questions/questionID | PUT BODY = {"answer":"yes"}

        ArrayList<UrlArgument> arguments = new ArrayList<UrlArgument>();
        arguments.add(new UrlArgument("buildings", building_Id_String));
        arguments.add(new UrlArgument("questions", building_question_Id_String));

        HashMap<String,Object> body = new HashMap<>();
        body.put("answer",feedback);
        responseServices = ServiceToolsV2.putObjectModel("", arguments, body);

        if(responseServices.responseOK()){

            if(callback != null) callback.onSuccess();

        }else{
            if(callback != null) callback.onFailure(responseServices);
        }


    }
    // ------------ END RESPONSE QUESTIONS -----------------


    // --------------------- GET BUILDING QUESTION NOT ANSWERED


    public interface IResposta_getBuildingQuestionNotAnswered{
        void onSuccess(ArrayList<Question> questions);
        void onFailure(ResponseServices responseServices);
    }


    public static void getBuildingQuestionNotAnswered(String building_id,final IResposta_getBuildingQuestionNotAnswered callback){

        ArrayList<Question> questions = new ArrayList<Question>();

        // get last two days - all  buildings/'b_id'/questions/ .. start 2 days ago .. end today

        Calendar end = Calendar.getInstance();  // today
        // The window runs from exactly two days before now up to now, keeping the current time of
        // day on both ends.
        Calendar start = Calendar.getInstance();// 2 days before today
        start.add(Calendar.DAY_OF_MONTH, -2);

        String str_end  = Utils.Cal_toString_iso8601(end);
        String str_start = Utils.Cal_toString_iso8601(start);

        ArrayList<UrlArgument> arguments = new ArrayList<UrlArgument>();
        // questions is folded into the building argument's value, so it follows the building id
        // directly in the path, before the start and end pairs.
        arguments.add(new UrlArgument("buildings", building_id + "/" +  "questions"));
        arguments.add(new UrlArgument("start", str_start));
        arguments.add(new UrlArgument("end", str_end));
        ResponseServices responseServices = ServiceToolsV2.getObjectModel("", arguments);

        if(responseServices.responseOK()){

            if(responseServices.getResponseMessageArray() != null) {
                // get questions model

                JSONArray jsonArray = responseServices.getResponseMessageArray();

                for (int i = 0; i < jsonArray.length(); i++) {

                    // get questions json
                    JSONObject jsonObject = jsonArray.optJSONObject(i);

                    // get questions object
                    Question newQuestion = new Question();
                    newQuestion.setQuestionJSON(jsonObject);

                    // add questions to array if not answered
                    if(newQuestion.answer == null || newQuestion.answer.length() == 0)
                        questions.add(newQuestion);
                }

                if (callback != null) callback.onSuccess(questions);

            }else{
                if (callback != null) callback.onFailure(responseServices);
            }

        }else{
            // error
            if (callback != null) callback.onFailure(responseServices);
        }

    }






    // ------------ END GET BUILDING QUESTION NOT ANSWERED -----------------

}
