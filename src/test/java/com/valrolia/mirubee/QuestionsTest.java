/*
 * Drives the questions screen end to end against the apistub server. login() seeds the store and
 * logs in, openQuestions() switches to the drawer's questions list, and row() reads adapter rows.
 * The tests check the answers the list shows, answering through the Notificacion dialog, and the
 * prompting of recent unanswered questions. They also check that leaving a screen while a request
 * is held causes no callback crash. Holding the store's monitor is how these tests keep a request
 * from finishing until the screen is gone. Crashes count from the moment watchCallbackCrashes() is
 * called.
 */
package com.valrolia.mirubee;

import android.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import apistub.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QuestionsTest {

    /**
     * Resets the server first, so each test starts from the same store. With true, question 1 gets
     * the answer "no" and nothing recent is open. With false, a question timed one hour ago (now
     * in seconds minus 3600) is added, which makes real time open the questions and prompt for
     * them.
     */
    private static New_Activity login(boolean answerTheRecentOne) {
        AppRun.server().reset();
        if (answerTheRecentOne) AppRun.server().store().find("questions", 1).put("answer_id", "no");
        else AppRun.server().store().addQuestion(1, "Do you cook with electricity?", System.currentTimeMillis() / 1000 - 3600, "yes", "Yes");
        New_Activity main = AppRun.startLoggedIn("demo@energy-app.example", "DEMO_PASSWORD", New_Activity.class);
        AppRun.idle(2500);
        return main;
    }

    /** With question 1 answered only the 72 h old one is open, so real time stays; opens the drawer's questions. */
    private static ListView openQuestions(New_Activity main) {
        // Fails early if login opened anything else, since the drawer click below assumes real
        // time is shown.
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof FragmentRealTimePager);
        main.findViewById(R.id.nav_preguntas).performClick();
        AppRun.idle(1500);
        Fragment shown = main.getFragmentManager().findFragmentById(R.id.container);
        assertTrue(String.valueOf(shown), shown instanceof FragmentPreguntas);
        return (ListView) shown.getView().findViewById(R.id.list);
    }

    private static String row(ListView list, int pos, int id) {
        // A fresh row is built with a null convertView, so reading works whatever rows the list
        // has laid out.
        View v = list.getAdapter().getView(pos, null, list);
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void questionList() {
        New_Activity main = login(true);
        ListView list = openQuestions(main);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Do you have air conditioning at home?", row(list, 0, R.id.title));
        // Question 1's stored answer "no" is expected to show as "No". Row 2 is unanswered and
        // shows an empty answer.
        assertEquals("No", row(list, 0, R.id.resposta));
        assertEquals("3", row(list, 1, R.id.resposta));
        assertEquals("", row(list, 2, R.id.resposta));
    }

    @Test
    public void answerAQuestion() {
        New_Activity main = login(true);
        ListView list = openQuestions(main);
        list.getAdapter().getView(2, null, list).findViewById(R.id.imageEdit).performClick();
        AppRun.idle(500);
        Notificacion dialog = (Notificacion) main.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals("Is your water heater electric?", ((TextView) dialog.getView().findViewById(R.id.txtPregunta)).getText().toString());
        LinearLayout options = (LinearLayout) dialog.getView().findViewById(R.id.ln_preguntas);
        assertEquals(2, options.getChildCount());
        // Sending before an option is chosen must only raise a toast and keep the dialog open.
        dialog.getView().findViewById(R.id.notificacion_enviar).performClick();
        assertEquals(main.getString(R.string.selecciona_una_opcion), ShadowToast.getTextOfLatestToast());
        options.getChildAt(0).findViewById(R.id.respuesta).performClick();
        dialog.getView().findViewById(R.id.notificacion_enviar).performClick();
        AppRun.idle(2000);
        // Picking the first of the two options stores "yes" for question 3 and dismisses the
        // dialog. The list is then looked up again from the container, so the check reads what is
        // shown now.
        assertEquals("yes", AppRun.server().store().find("questions", 3).get("answer_id"));
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("dialog"));
        list = (ListView) main.getFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.list);
        assertEquals("Yes", row(list, 2, R.id.resposta));
    }

    @Test
    public void leavingTheQuestionsWhileTheyLoadIsNoCrash() {
        New_Activity main = login(true);
        List<Throwable> crashes = AppRun.watchCallbackCrashes();
        synchronized (AppRun.server().store()) { // the list's request waits until the screen is left
            main.findViewById(R.id.nav_preguntas).performClick();
            AppRun.idle(300);
            assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof FragmentPreguntas);
            // Switching away inside the lock ensures the list's answer arrives only after the
            // questions fragment is left.
            main.findViewById(R.id.FrameGhraphCircular).performClick();
            AppRun.idle(300);
        }
        // Returns as soon as a crash is seen, or else idles the full 3000 ms. Comparing the list's
        // string puts any crash into the failure message.
        AppRun.idleUntil(() -> !crashes.isEmpty(), 3000);
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void closingAQuestionWhileItsAnswerIsSentIsNoCrash() {
        New_Activity main = login(true);
        ListView list = openQuestions(main);
        list.getAdapter().getView(2, null, list).findViewById(R.id.imageEdit).performClick();
        AppRun.idle(500);
        Notificacion dialog = (Notificacion) main.getSupportFragmentManager().findFragmentByTag("dialog");
        LinearLayout options = (LinearLayout) dialog.getView().findViewById(R.id.ln_preguntas);
        List<Throwable> crashes = AppRun.watchCallbackCrashes();
        Store store = AppRun.server().store();
        synchronized (store) { // the answer is stored only after the dialog is closed
            options.getChildAt(0).findViewById(R.id.respuesta).performClick();
            dialog.getView().findViewById(R.id.notificacion_enviar).performClick();
            dialog.getView().findViewById(R.id.notificacion_cancelar).performClick();
            AppRun.idle(300);
        }
        // The answer must reach the store first, so the crash check covers the callback that runs
        // after the dialog was closed.
        AppRun.until(() -> "yes".equals(store.find("questions", 3).get("answer_id")));
        AppRun.idleUntil(() -> !crashes.isEmpty(), 3000);
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void unansweredRecentQuestionsArePromptedWhenRealTimeOpens() {
        // With a recent unanswered question, login lands on the questions list with the dialog
        // already up.
        New_Activity main = login(false);
        Fragment shown = main.getFragmentManager().findFragmentById(R.id.container);
        assertTrue(String.valueOf(shown), shown instanceof FragmentPreguntas);
        Notificacion dialog = (Notificacion) main.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals("Do you have air conditioning at home?", ((TextView) dialog.getView().findViewById(R.id.txtPregunta)).getText().toString());
        // Cancelling one prompt is expected to bring up the next unanswered question.
        dialog.getView().findViewById(R.id.notificacion_cancelar).performClick();
        AppRun.idle(500);
        dialog = (Notificacion) main.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals("Do you cook with electricity?", ((TextView) dialog.getView().findViewById(R.id.txtPregunta)).getText().toString());
    }
}
