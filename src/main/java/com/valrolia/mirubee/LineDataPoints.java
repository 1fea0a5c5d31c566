/*
 * Shows a full-screen landscape dialog with a date label, previous and next arrows, day/month/year
 * tabs and an energy-or-cost toggle above a LineDataPointsView chart. Every control changes fecha,
 * FormatFecha or type and then calls updateViews, which restyles the tabs, writes the formatted
 * date and starts a new UpdateData task. The task shows a shared progress dialog, builds chart
 * points in the background when point data is present, and on finishing dismisses the dialog and
 * rebuilds the totals display through FragEnergy.ConstruirDistribution. IsVisible, set in onResume
 * and cleared in onPause, decides whether the background and result steps run. Orientation is
 * forced to landscape on creation and back to portrait on dismiss or destroy.
 */
package com.valrolia.mirubee;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrolia.mirubee_b.FragEnergy;
import com.valrolia.model.DataPoints;
import com.valrolia.model.Distribution;
import com.valrolia.model.Energy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class LineDataPoints extends DialogFragment {
    private LineDataPointsView vista;
    private Date fecha;
    /**
     * The period shown: "d" day, "m" month, "y" year; it picks the arrow step, the date pattern
     * and which timestamp part becomes the x coordinate.
     */
    private String FormatFecha = "d";// d - m - y
    /**
     * "k" shows energy units and "e" shows cost; newInstance and updateViews force "k" whenever
     * the period is a day.
     */
    private String type = "k"; // k - e (Wh - €)

    TextView data_picker;
    ImageView btn_DataMas;
    ImageView btn_DataMenos;
    ImageView Calendario;
    TextView modo_dia;
    TextView modo_mes;
    TextView modo_año;

    private int datastream;
    /**
     * Null until the first UpdateData finishes; replaced after each run and reused by
     * ChangeModoPotenciaEuro to redraw totals without waiting for a new task.
     */
    private Distribution distributionGeneral;
    private View view_seperator_euro;
    private RelativeLayout rl_coste_valor;
    private TextView btCosteValor;
    private ImageView imageRayo;

    private TextView txt_icon_home;

    ImageView icon_settings;
    DeviceImage second_Channel;
    /**
     * Reset to 0 in onPreExecute and then written into the Distribution as both energy and cost.
     */
    float totalValue ;

    /**
     * Values go straight into fields and the argument bundle stays empty, so a fragment the system
     * rebuilds from its arguments starts with the field defaults instead.
     */
    public static LineDataPoints newInstance(int subsystem, Date date_, String FormatFecha, int datastream, String type) {
        LineDataPoints f = new LineDataPoints();
        f.fecha = date_;
        f.FormatFecha = FormatFecha;
        f.datastream = datastream;
        f.type = type;
        // Day mode only offers energy; the cost controls are hidden for days in updateViews.
        if (f.FormatFecha == "d") {
            f.type = "k";
        }
        Bundle args = new Bundle();

        f.setArguments(args);

        return f;
    }
    /**
     * The dialog window exists by onStart, so stretching it to the full screen happens here rather
     * than at creation.
     */
    @Override public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Landscape is requested on the host activity; both onDestroy and onDismiss turn it back
        // to portrait so either way of closing restores it.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Report this screen to the tracker.
        MirubeeApplication application = (MirubeeApplication) getActivity().getApplication();
        application.sendTracker("Energía gráfico horizontal");
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes before
        // inflating the layout.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.fragment_line_data_points, parent, false);
        vista = (LineDataPointsView) view.findViewById(R.id.grafica_view);
        data_picker = (TextView) view.findViewById(R.id.data_picker);
        btn_DataMenos = (ImageView) view.findViewById(R.id.Data_Menos);
        btn_DataMas = (ImageView) view.findViewById(R.id.Data_Mas);
        modo_dia = (TextView) view.findViewById(R.id.modo_dia);
        modo_mes = (TextView) view.findViewById(R.id.modo_mes);
        modo_año = (TextView) view.findViewById(R.id.modo_año);
        Calendario = (ImageView) view.findViewById(R.id.Calendario);
        view_seperator_euro = view.findViewById(R.id.view_seperator_euro);
        rl_coste_valor = (RelativeLayout) view.findViewById(R.id.rl_coste_valor);
        btCosteValor = (TextView) view.findViewById(R.id.btn_coste_valor);
        imageRayo = (ImageView) view.findViewById(R.id.imageRayo);
        txt_icon_home = (TextView) view.findViewById(R.id.txt_icon_home);

        // The cost text and the lightning icon both toggle the mode; only one is visible at a
        // time, offering the mode not currently shown.
        btCosteValor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChangeModoPotenciaEuro();
            }
        });
        imageRayo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChangeModoPotenciaEuro();
            }
        });

        data_picker.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                MostrarCalendario(view);
            }
        });
        Calendario.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                MostrarCalendario(view);
            }
        });
        modo_dia.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                FormatFecha = "d";
                updateViews();
            }
        });
        modo_mes.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                FormatFecha = "m";
                updateViews();
            }
        });
        modo_año.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                FormatFecha = "y";
                updateViews();
            }
        });
        // Calendar.add carries across boundaries, so the first of a month minus one day gives the
        // last day of the previous month, and in month mode a 31st moves to the last valid day of
        // the shorter month.
        btn_DataMenos.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(fecha);
                if(FormatFecha.equals("y")){
                    cal.add(Calendar.YEAR, -1);
                }else if(FormatFecha.equals("m")){
                    cal.add(Calendar.MONTH, -1);
                }else{
                    cal.add(Calendar.DATE, -1);
                }
                fecha = cal.getTime();
                updateViews();
            }
        });
        btn_DataMas.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                Calendar cal = Calendar.getInstance();
                cal.setTime(fecha);
                if(FormatFecha.equals("y")){
                    cal.add(Calendar.YEAR, 1);
                }else if(FormatFecha.equals("m")){
                    cal.add(Calendar.MONTH, 1);
                }else{
                    cal.add(Calendar.DATE, 1);
                }
                fecha = cal.getTime();
                updateViews();
            }
        });

        // One progress dialog per view, shared by every UpdateData run, which shows it only when
        // not already showing and dismisses it on finishing.
        loading = new ProgressDialog(getActivity());
        loading.setCancelable(true);
        loading.setIndeterminate(true);
        loading.setMessage(getResources().getString(R.string.loading));

        // Matches the toggle to the incoming type: in cost mode the lightning icon is offered to
        // switch back to energy.
        if (type == "e" ){
            btCosteValor.setVisibility(View.GONE);
            imageRayo.setVisibility(View.VISIBLE);
        }else {
            btCosteValor.setVisibility(View.VISIBLE);
            imageRayo.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Flips type and swaps which toggle is visible, redraws the totals from the existing
     * distributionGeneral at once, then starts a fresh load through updateViews.
     */
    private void ChangeModoPotenciaEuro(){
        if (type == "k"){
            type = "e";
            btCosteValor.setVisibility(View.GONE);
            imageRayo.setVisibility(View.VISIBLE);

        }
        else{
            type = "k";
            btCosteValor.setVisibility(View.VISIBLE);
            imageRayo.setVisibility(View.GONE);
        }

        // The first flag is true for cost display, the second true for day mode.
        FragEnergy.ConstruirDistribution(txt_icon_home, null,
                distributionGeneral,
                   type == "e" ? true : false, // Mostrar Valor o Consumo
                   FormatFecha == "d" ? true : false,
                    null);
        updateViews();
    }

    /**
     * The picker is created once and reused; each call moves it to fecha first, so after arrow
     * navigation it opens on the date shown rather than the last picked one. Any exception is
     * caught and the picker simply does not open.
     */
    private void MostrarCalendario(View v){
        try{
            Calendar cal = java.util.Calendar.getInstance();
            cal.setTime(fecha);
            if (dialogData == null){
                dialogData = new DatePickerDialog(getActivity(), new PickDate(), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            }
            dialogData.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            dialogData.show();
        }catch(Exception ex){

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before updateViews so the task it starts applies its result.
        IsVisible = true;
        // Update view
        updateViews();
    }

    @Override
    public void onPause() {
        // Cleared so a task finishing after the pause skips building points and the distribution.
        IsVisible = false;
        super.onPause();
    }

    private boolean IsVisible = false;
    /**
     * Day mode resets type to "k" first; then the chosen period sets the pattern dd/MM/yyyy,
     * MM/yyyy or yyyy, highlights its tab green with the others white, and shows the cost controls
     * only for month and year.
     */
    public void updateViews() {

        SimpleDateFormat sdf;
        if (FormatFecha == "d"){
            type = "k";
        }
        if(FormatFecha.equals("y")){
            sdf = new SimpleDateFormat("yyyy");
            modo_dia.setTextColor(Color.parseColor("#ffffff"));
            modo_mes.setTextColor(Color.parseColor("#ffffff"));
            modo_año.setTextColor(Color.parseColor("#99DA26"));
            view_seperator_euro.setVisibility(View.VISIBLE);
            rl_coste_valor.setVisibility(View.VISIBLE);
        }else if(FormatFecha.equals("m")){
            sdf = new SimpleDateFormat("MM/yyyy");
            modo_dia.setTextColor(Color.parseColor("#ffffff"));
            modo_mes.setTextColor(Color.parseColor("#99DA26"));
            modo_año.setTextColor(Color.parseColor("#ffffff"));
            view_seperator_euro.setVisibility(View.VISIBLE);
            rl_coste_valor.setVisibility(View.VISIBLE);
        }else{
            sdf = new SimpleDateFormat("dd/MM/yyyy");
            modo_dia.setTextColor(Color.parseColor("#99DA26"));
            modo_mes.setTextColor(Color.parseColor("#ffffff"));
            modo_año.setTextColor(Color.parseColor("#ffffff"));
            view_seperator_euro.setVisibility(View.GONE);
            rl_coste_valor.setVisibility(View.GONE);
        }
        String fechaTXT = sdf.format(fecha);

        data_picker.setText(fechaTXT);

        // An AsyncTask instance can run only once, so each refresh needs a new one.
        new UpdateData().execute();
    }
    ProgressDialog loading;
    DatePickerDialog dialogData;
    /**
     * Builds the new date from the current moment with day, month and year replaced, so the time
     * of day is taken from when the date was picked. The dialog is hidden rather than dismissed so
     * MostrarCalendario can show the same instance again.
     */
    private class PickDate implements DatePickerDialog.OnDateSetListener{
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            view.updateDate(year, monthOfYear, dayOfMonth);
            Calendar calendar = new GregorianCalendar();

            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.YEAR, year);

            fecha = calendar.getTime();
            dialogData.hide();
            updateViews();
        }
    }

// Método AsyncTask
    private class UpdateData extends AsyncTask<Void, Integer, Void> {
        /**
         * fecha as yyyy-MM-dd, captured on the UI thread before the background step starts.
         */
        String sFecha;
        /**
         * Per-period values; points_solar is read at the same index as points, pairing the two
         * series position by position.
         */
        ArrayList<DataPoints> points = null;
        ArrayList<DataPoints> points_solar = null;

        /**
         * Running maximum over both series, rounded up to a chart ceiling at the end of
         * doInBackground.
         */
        Float fMaxValue = 0.0f;
        List<PointFloatFloat> list_points = null;

        Energy oEnergy;

        /**
         * Runs on the UI thread ahead of doInBackground, so reading fecha, resetting totalValue
         * and showing the dialog happen here.
         */
        protected void onPreExecute () {
            super.onPreExecute();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            sFecha = sdf.format(fecha);

            totalValue = 0;

            if(!loading.isShowing()) {
                loading.show();
            }

        }

        /**
         * Runs only while visible and when points is set. Each point yields X from its timestamp
         * (hour, day or month by mode), Y from its value and an optional solar value at the same
         * index, while tracking the larger of both as the maximum.
         */
        protected Void doInBackground(Void... params) {
            if (IsVisible && points != null) {
                list_points = new ArrayList<>();

                for (int i = 0; i < points.size(); i++) {
                    Float fY = points.get(i).getValue();
                    if(fY>fMaxValue){
                        fMaxValue = fY;
                    }
                    float fX = 0.0f;
                    Float fY_Solar = null;
                    if (points_solar!= null) {
                        try {
                            // A solar list shorter than points throws on the missing index, and
                            // that index is drawn with a solar value of 0.
                            fY_Solar = points_solar.get(i).getValue();
                        }catch (Exception ex){
                            fY_Solar = 0.0f;
                        }
                        if(fY_Solar>fMaxValue){
                            fMaxValue = fY_Solar;
                        }
                    }
                    // generate x-coordinates.
                    String sFecha_ = points.get(i).getDatetime();

                    if (FormatFecha == "d") {
                        fX = Utils.getHour(sFecha_);
                    }
                    else if (FormatFecha == "m") {
                        fX = Utils.getDay(sFecha_);
                    }
                    else if (FormatFecha == "y") {
                        fX = Utils.getMonth(sFecha_);
                    }
                    PointFloatFloat pf = new PointFloatFloat(fX, fY, fY_Solar);
                    list_points.add(pf);
                }
                // Day mode uses the line ceiling on whole values; month and year use the bar
                // ceiling, which works in thousandths.
                if (FormatFecha == "d") {
                    fMaxValue = CalcularMaximoLinia(fMaxValue);
                }
                else{
                    fMaxValue = CalcularMaximoBarra(fMaxValue);
                }
            }
            return null;
        }
        /**
         * Back on the UI thread: the dialog is closed even when hidden, but the distribution is
         * rebuilt only while visible.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(loading != null && loading.isShowing()) {
                loading.dismiss();
            }
            if (IsVisible) {
                distributionGeneral = new Distribution();
                distributionGeneral.setEnergy(totalValue);
                distributionGeneral.setCost(totalValue);

                FragEnergy.ConstruirDistribution(txt_icon_home, null,
                        distributionGeneral,
                        type == "e" ? true : false, // Mostrar Valor o Consumo
                        FormatFecha == "d" ? true : false,
                        null);
            }
        }

    }

    public void setChannelSelected(Object item) {
    }
    /**
     * Rounds to the nearest ten, adds 500, then steps by 5 to the next multiple of 100. Example:
     * 1234 gives round(123.4)=123, then 1230+500=1730, then 1735 up to 1800, so the ceiling is
     * 1800; 0 gives 500.
     */
    private static Float CalcularMaximoLinia(Float MaxValue /* INPUT */){
        int iDecenas = Math.round(MaxValue / 10);
        Integer iTope = iDecenas * 10 + 500;
        while(iTope % 100 != 0)
        {
            iTope= iTope+5;
        }

        return iTope * 1.0f;
    }

    /**
     * Scales by 1000 so fractional values get the same rounding. Example: 2.3 becomes 2300, then
     * round(230)*10+500=2800, already a multiple of 100, returned as 2.8.
     */
    private static Float CalcularMaximoBarra(Float MaxValue /* INPUT */){
        Float fMaxValue =  CalcularMaximoLinia(MaxValue*1000);
        return fMaxValue/1000;
    }

    /**
     * One chart point: X is the hour, day or month from the timestamp, Y the consumption, and
     * Y_Solar null when there is no solar series.
     */
    public class PointFloatFloat{
        public float X;
        public float Y;
        public Float Y_Solar;
        public PointFloatFloat(float x,
                        float y,
                        Float Y_Solar){
            this.X = x;
            this.Y = y;
            this.Y_Solar = Y_Solar;
        }
    }

}
