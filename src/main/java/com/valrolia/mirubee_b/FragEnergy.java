/*
 * Shows energy figures for a selected day, month or year. The screen has a date header with mode
 * selectors, previous/next and calendar controls, a toggle between cost ("e") and energy ("k")
 * display, home and solar totals, a signal-quality row and an expandable tips list. Every change
 * of date, mode or type goes through updateViews, which redraws the header and starts a new
 * UpdateData task. That task's onPreExecute clears the screen and bumps the static legend counter,
 * and its onPostExecute fills the totals and draws either data or a "no data" label into the
 * container. The static fields are shared by all instances, and views must be bound in
 * onCreateView before onResume triggers the first refresh.
 */
package com.valrolia.mirubee_b;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.customViews.CustomExpandableListAdapter_Energy;
import com.valrolia.customViews.CustomRelativeLayout;
import com.valrolia.mirubee.DeviceImage;
import com.valrolia.mirubee.EnergyView;
import com.valrolia.mirubee.MainFragment;
import com.valrolia.mirubee.MirubeeApplication;
import com.valrolia.mirubee.ModelEnergyChild;
import com.valrolia.mirubee.ModelEnergyGroup;
import com.valrolia.mirubee.R;
import com.valrolia.mirubee.Utils;
import com.valrolia.model.Distribution;
import com.valrolia.model.Energy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class FragEnergy extends MainFragment {


    LinearLayout lyt_Go_RealTime;
    LinearLayout lyt_Go_Tarifa;
    ExpandableListView lista_consejos;
    /**
     * Replaced with a fresh adapter on every refresh, so click and toggle handlers check it for
     * null before use.
     */
    CustomExpandableListAdapter_Energy listAdapter=null;
    EnergyView drawable_Energy;
    TextView tEnergy;
    ImageView iEnergy;
    TextView data_picker;
    private Button btn_MasInfo;
    ImageView btn_DataMas;
    ImageView btn_DataMenos;
    ImageView imgCalendario;
    TextView modo_dia;
    TextView modo_año;
    TextView modo_mes;
    ImageView imgRayo;
    ImageView imgGrafica;

    DatePickerDialog dialogData;
    TextView btCosteValor;

    CustomRelativeLayout cont_drawable_Energy;
    private LinearLayout lin_CalidadSeñal;
    private TextView por_ciento_calidad_del_señal;
    private ScrollView scrollView;


    /**
     * Date and format pair for which the bar animation last ran; static, so shared across
     * instances, and reset by the constructor and onPause.
     */
    private static Date FechaVisible;
    private static String FormatoVisibleFecha;


    /**
     * Static generation counter, incremented once per refresh; each run keeps its own value so the
     * container can add and clear legend views by run.
     */
    private static Integer itLlegenda;

    /**
     * Kept from onCreateView so Draw_NoHayDatos can inflate legend layouts later, outside the
     * view-creation call.
     */
    private LayoutInflater Inflater;
    private ViewGroup Container;

    /**
     * Container size, read only while either value is still zero and then reused for every later
     * drawing.
     */
    private int iWidth_cont;
    private int iHeight_cont;

    /**
     * True between onResume and onPause; onPostExecute draws only while it is set, since a task
     * can finish after the fragment has paused.
     */
    private boolean IsVisible =false;
    /**
     * Period mode: "y" year, "m" month; any other value is handled as day by the step buttons and
     * the header.
     */
    private String sFormatFecha="d";
    /**
     * Display mode: "e" shows cost with the user's currency, "k" shows energy with a unit; flipped
     * by ChangeCostePower.
     */
    private String type="e";
    private Date fecha = new Date();

    private TextView txt_icon_home;
    private TextView txt_icon_home_total;
    private TextView txt_icon_sol;
    private TextView txt_icon_sol_total;
    ImageView icon_sol;
    /**
     * Cached from the last loaded energy data so the cost/energy toggle can rebuild the totals
     * without a reload.
     */
    private Distribution distributionGeneral;
    private Distribution distributionSolar;



    /**
     * Stores the section number in the arguments under "posicion_fragmento" so it is kept when the
     * fragment is recreated.
     */
    public static FragEnergy newInstance(int sectionNumber) {
        FragEnergy fragment = new FragEnergy();
        Bundle args = new Bundle();
        args.putInt("posicion_fragmento", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Starts on yesterday in day mode: a fragment created on the 10th shows the 9th, at the same
     * time of day. It also clears the static animation markers.
     */
    public FragEnergy() {
        Calendar Cal = Calendar.getInstance();
        Cal.setTime(fecha);
        Cal.add(Calendar.DATE, -1);
        fecha=Cal.getTime();
        sFormatFecha="d";
        FechaVisible=null;
        FormatoVisibleFecha=null;
        InicialitzarControl();

    }
    /**
     * Sets the counter to 0 only when it has never been set, so the generation numbers keep rising
     * across instances.
     */
    private void InicialitzarControl(){
        if (itLlegenda==null){
            itLlegenda=0;
        }
    }



    /**
     * Flips the display type and returns it; the caller must store the result. Going to "e" shows
     * the lightning image and hides the cost text, and going to "k" does the reverse. It then
     * re-sets the adapter and rebuilds the home and solar totals for the new type. FormatDate is
     * passed to ConstruirDistribution only as the day-mode flag.
     */
    private static String  ChangeCostePower(String Type,String FormatDate,TextView btPrevio, ImageView imgRayo,Resources resources,ExpandableListView lista_consejos, CustomExpandableListAdapter_Energy listAdapter,final TextView txt_icon_home,final TextView txt_icon_home_total,
                                            final TextView txt_icon_sol,final TextView txt_icon_sol_total,final Distribution Energy_distributionGeneral, final Distribution Energy_distributionSolar){
        String newType="";
        if (Type=="k"){
            newType="e";
            imgRayo.setVisibility(View.VISIBLE);
            btPrevio.setVisibility(View.INVISIBLE);

        }
        else {
            newType="k";
            imgRayo.setVisibility(View.INVISIBLE);
            btPrevio.setVisibility(View.VISIBLE);
        }

        if (listAdapter!=null){
            listAdapter.setType(newType);
            // Assigning the adapter again makes the list rebuild its rows with the new type.
            lista_consejos.setAdapter(listAdapter);

        }

        ConstruirDistribution(txt_icon_home,txt_icon_home_total,Energy_distributionGeneral,newType=="e",FormatDate=="d",resources);
        ConstruirDistribution(txt_icon_sol, txt_icon_sol_total, Energy_distributionSolar, newType == "e", FormatDate == "d", resources);

        return newType;
    }

    /**
     * Inflates the layout, binds every view and wires the listeners. Data is not loaded here: the
     * first load happens when onResume calls updateViews.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        ((MirubeeApplication) getActivity().getApplication()).sendTracker("Energ\u00eda");

        View rootView = inflater.inflate(R.layout.fragment_energy, container, false);
        imgRayo = (ImageView)rootView.findViewById(R.id.imageRayo);
        imgGrafica = (ImageView)rootView.findViewById(R.id.btn_grafica);
        btCosteValor = (TextView)rootView.findViewById(R.id.btn_coste_valor);
        imgRayo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The returned type is written back so that the next tap toggles back. updateViews
                // then reloads with the new type.
                type = ChangeCostePower (type,sFormatFecha,btCosteValor,imgRayo,getResources(),lista_consejos, listAdapter,txt_icon_home,txt_icon_home_total,txt_icon_sol,txt_icon_sol_total,distributionGeneral,distributionSolar);

                updateViews();

            }
        });


        imgGrafica.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });


        // Saved so the no-data label can be inflated later with the same inflater and parent.
        Inflater = inflater;
        Container = container;

        drawable_Energy = (EnergyView)rootView.findViewById(R.id.drawable_Energy);
        cont_drawable_Energy= (CustomRelativeLayout)rootView.findViewById(R.id.cont_drawable_Energy);
        lin_CalidadSeñal= (LinearLayout)rootView.findViewById(R.id.cualidad_señal);
        por_ciento_calidad_del_señal= (TextView)rootView.findViewById(R.id.por_ciento_calidad_del_señal);
        btn_MasInfo = (Button)rootView.findViewById(R.id.mas_info);
        int sdkversion;
        sdkversion= Build.VERSION.SDK_INT;
        if (sdkversion>=Build.VERSION_CODES.LOLLIPOP && sdkversion<Build.VERSION_CODES.M) {//Fuente sólo para API 21-22
            Typeface myTypeface = Typeface.createFromAsset(getActivity().getAssets(), "Eurosti.TTF");
            btn_MasInfo.setTypeface(myTypeface);
        }

        btn_MasInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });


        imgCalendario = (ImageView)rootView.findViewById(R.id.Calendario);
        imgCalendario.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MostrarCalendario(v);
            }
        });


        txt_icon_home = (TextView)rootView.findViewById(R.id.txt_icon_home);
        txt_icon_home_total = (TextView)rootView.findViewById(R.id.txt_icon_home_total);
        txt_icon_sol = (TextView)rootView.findViewById(R.id.txt_icon_sol);
        txt_icon_sol_total = (TextView)rootView.findViewById(R.id.txt_icon_sol_total);

        icon_sol = (ImageView) rootView.findViewById(R.id.icon_sol);

        // The solar row starts hidden and is shown only after a refresh that finds a solar
        // distribution.
        icon_sol.setVisibility(View.GONE);
        txt_icon_sol.setVisibility(View.GONE);
        txt_icon_sol_total.setVisibility(View.GONE);

        tEnergy = (TextView)rootView.findViewById(R.id.txt_energy);
        iEnergy = (ImageView)rootView.findViewById(R.id.img_energy);
        tEnergy.setTextColor(Color.parseColor("#ffffff"));
        iEnergy.setImageDrawable(getResources().getDrawable(R.drawable.menu_energy_on));

        lyt_Go_RealTime=(LinearLayout) rootView.findViewById(R.id.layout_real_time);
        lyt_Go_RealTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.onNavigationDrawerItemSelected(21, true);
            }
        });

        lyt_Go_Tarifa=(LinearLayout) rootView.findViewById(R.id.layout_tarifa);
        lyt_Go_Tarifa.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.onNavigationDrawerItemSelected(23, true);
            }
        });

        lista_consejos = (ExpandableListView)rootView.findViewById(R.id.lista_consejos);

        // The tips list lives inside the scroll view, so its height is recomputed after each
        // expand and collapse, when the number of visible rows changes.
        lista_consejos.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                Utils.setListViewHeightBasedOnChildren(lista_consejos);
            }
        });

        lista_consejos.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                Utils.setListViewHeightBasedOnChildren(lista_consejos);
            }
        });


        Utils.IndicatorRight(getActivity(),getResources(),lista_consejos);

        // Returning true marks the child click as handled by this listener.
        lista_consejos.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                ModelEnergyChild ChildSel;
                if (listAdapter != null) {
                    ChildSel = (ModelEnergyChild) listAdapter.getChild(groupPosition, childPosition);
                    ChildSel.getTip();
                }
                return true;
            }
        });

        data_picker = (TextView)rootView.findViewById(R.id.data_picker);
        btn_DataMenos = (ImageView)rootView.findViewById(R.id.Data_Menos);
        btn_DataMas = (ImageView)rootView.findViewById(R.id.Data_Mas);


        modo_dia = (TextView)rootView.findViewById(R.id.modo_dia);
        modo_mes = (TextView)rootView.findViewById(R.id.modo_mes);
        modo_año = (TextView)rootView.findViewById(R.id.modo_año);

        data_picker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MostrarCalendario(v);
            }
        });



        // The mode buttons change only the period; fecha is kept, so switching from day to month
        // shows the month that contains the same day.
        modo_dia.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sFormatFecha="d";
                updateViews();
            }
        });

        modo_mes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sFormatFecha="m";
                updateViews();

            }
        });

        modo_año.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sFormatFecha = "y";
                updateViews();
            }
        });


        // Steps back one unit of the current mode using Calendar arithmetic. In month mode, 31
        // March goes to the last day of February, because Calendar.add pins the day of month to
        // the shorter month. In day mode, 1 January goes to 31 December of the previous year.
        btn_DataMenos.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Calendar Cal = Calendar.getInstance();
                Cal.setTime(fecha);
                if (sFormatFecha.equals("y")){
                    Cal.add(Calendar.YEAR,-1 );
                }
                else if (sFormatFecha.equals("m")){
                    Cal.add(Calendar.MONTH,-1 );
                }
                else {
                    Cal.add(Calendar.DATE,-1 );
                }
                fecha=Cal.getTime();
                updateViews();
            }
        });



        // Mirror of the previous-date handler: it adds one year, month or day according to the
        // mode, with the same Calendar rollover and day pinning.
        btn_DataMas.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Calendar Cal = Calendar.getInstance();
                Cal.setTime(fecha);
                if (sFormatFecha.equals("y")){
                    Cal.add(Calendar.YEAR,1 );
                }
                else if (sFormatFecha.equals("m")){
                    Cal.add(Calendar.MONTH,1 );
                }
                else {
                    Cal.add(Calendar.DATE,1 );
                }
                fecha=Cal.getTime();
                updateViews();

            }
        });





        // Scrolled to the bottom at the end of each refresh.
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);



        return rootView;
    }
    /**
     * Creates the date dialog lazily and reuses it. updateDate runs on every call, so the dialog
     * opens on the current fecha even after the arrow buttons changed it. Any exception is
     * swallowed, and then no dialog appears.
     */
    private void MostrarCalendario (View v){

        try {

            Calendar cal = Calendar.getInstance();
            cal.setTime(fecha);


            if (dialogData==null) {
                dialogData = new DatePickerDialog(v.getContext(), new PickDate(), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

            }

            dialogData.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            dialogData.show();
        }
        catch (Exception ex){

        }


    }
    /**
     * Builds the picked date on a new GregorianCalendar, which starts at the current instant. Only
     * year, month and day are replaced, so the time of day is the time of picking.
     */
    private class PickDate implements DatePickerDialog.OnDateSetListener{

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            view.updateDate(year, monthOfYear, dayOfMonth);
            Calendar c = new GregorianCalendar();
            c.set(Calendar.DAY_OF_MONTH,dayOfMonth);
            c.set(Calendar.MONTH, monthOfYear);
            c.set(Calendar.YEAR, year);

            fecha=  c.getTime();
            // The dialog is hidden rather than dismissed because the same instance is reused on
            // the next open.
            dialogData.hide();
            updateViews();


        }

    }

    /**
     * Visibility is set before refreshing so that the task's onPostExecute draws.
     */
    @Override
    public void onResume() {
        super.onResume();

        IsVisible=true;
        updateViews();


    }
    /**
     * Clearing the static markers makes the bar animation play again the next time the fragment is
     * shown.
     */
    @Override
    public void onPause() {

        IsVisible=false;
        FechaVisible = null;
        FormatoVisibleFecha = null;

        super.onPause();

    }

    /**
     * Places one percentage legend on a circle of radius radiusCircle around the container center
     * and returns its rectangle, or null if an exception occurs before the rectangle exists.
     * posicio is measured in half-turns and shifted by 0.5. For example, posicio 0 becomes 0.5,
     * and with sin 1 and cos 0 the anchor is widthCenter/2 + radius to the right at height
     * heightCenter/2. Callers pass earlier rectangles in LegendRectAnt, and only the one just
     * before iLegend is checked for overlap.
     */
    private Rect AddLegend ( LayoutInflater inflater,ViewGroup container,Resources resources,int widthCenter,
                             int heightCenter, int radiusCircle,float posicio, Integer
                                     percentatge, String txtLegend, String txtImage,int  itLlegenda, Rect[] LegendRectAnt, int iLegend){


        Rect  thisLegend =null;

        try {


            // The half-turn shift puts position 0 on the right of the circle instead of the
            // bottom, since x uses sin and y uses cos.
            posicio=posicio+(float) .5;

            int left = widthCenter / 2 + (int) (radiusCircle * (Math.sin(Math.PI * posicio)));
            int top = heightCenter / 2 + (int) (radiusCircle * (Math.cos(Math.PI * posicio)));

            View layout = inflater.inflate(R.layout.legend_energy, container, false);



            DeviceImage legendImage;
            legendImage = (DeviceImage) layout.findViewById(R.id.ImageLegend);

            legendImage.setText(txtImage);

            TextView txt_leyend;
            txt_leyend = (TextView) layout.findViewById(R.id.TextLegend);
            txt_leyend.setText(percentatge.toString() + "%");


            float dp = resources.getDisplayMetrics().density;

            int width =(int) resources.getDimension(R.dimen.legend_w);
            int heigth =(int) resources.getDimension(R.dimen.legend_h);
            RelativeLayout.LayoutParams legendParams = new RelativeLayout.LayoutParams(width, heigth);


            // Reduces posicio to the range [0,2] for the quadrant test below. The anchor point was
            // already computed, and sin and cos repeat every 2 half-turns, so it is unaffected.
            while (posicio < 0) {//normalizar a [0,2]
                posicio += 2;
            }
            if (posicio > 2) {
                posicio = posicio % 2;
            }


            // Each range picks which corner of the label sits on the circle point so the label
            // extends away from the center. In the first range the point is below and right of
            // center, so the label's top-left corner sits there. In the second range the label
            // hangs above the point, and the last two ranges shift it left by its width.
            if (posicio <= 0.5) {//0-90
                legendParams.topMargin = top;
                legendParams.leftMargin = left;
            } else if (posicio <= 1) {//90-180
                legendParams.topMargin = top - heigth;
                legendParams.leftMargin = left;
            } else if (posicio <= 1.5) {//180-270
                legendParams.topMargin = top - heigth;
                legendParams.leftMargin = left - width;

            } else {//270-360
                legendParams.topMargin = top;
                legendParams.leftMargin = left - width;

            }

            thisLegend = new Rect(legendParams.leftMargin, legendParams.topMargin,legendParams.leftMargin + width,legendParams.topMargin + heigth);




            // The first legend has no predecessor to check against.
            if (iLegend>0) {

                int w=0;

                Rect LegendRect =LegendRectAnt[iLegend-1];

                // Nudges the label by one or two pixels per step while it overlaps the previous
                // legend, for at most 60 steps, after which the last position is kept. The first
                // two ranges move it down and right, and the last two move it up and left, with
                // the left margin clamped at 0.
                while (collision(thisLegend, LegendRect) && w<60){//60 iteraciones como max
                    if (posicio <= .5) {//0-90
                        legendParams.topMargin=legendParams.bottomMargin+2 > heightCenter? legendParams.topMargin:legendParams.topMargin+2 ;
                        legendParams.leftMargin=legendParams.rightMargin+1 > widthCenter ? legendParams.leftMargin:legendParams.leftMargin+1    ;
                    }
                    else if (posicio<=1){
                        legendParams.topMargin++;
                        legendParams.leftMargin=legendParams.rightMargin+2 > widthCenter ? legendParams.leftMargin:legendParams.leftMargin+2 ;
                    }
                    else if (posicio<=1.5){
                        legendParams.topMargin=legendParams.topMargin-1 < 0? 0:legendParams.topMargin-1 ;
                        legendParams.leftMargin=legendParams.leftMargin-2 < 0? 0:legendParams.leftMargin-2;
                    }
                    else{
                        legendParams.topMargin--;
                        legendParams.leftMargin=legendParams.leftMargin-2 < 0? 0:legendParams.leftMargin-2;
                    }

                    thisLegend = new Rect(legendParams.leftMargin, legendParams.topMargin,legendParams.leftMargin + width,legendParams.topMargin + heigth);
                    w++;;
                }



            }
            // Views are added with the generation number so a later refresh can remove them.
            if (cont_drawable_Energy instanceof CustomRelativeLayout)
                cont_drawable_Energy.AddCustomView(layout, legendParams,itLlegenda);





        }catch (Exception ex){

        }

        return thisLegend;
    }

    /**
     * Overlap test that counts shared edges as collisions. For example, horizontal spans 0–10 and
     * 10–20 overlap because 10 lies within both, and the rectangles collide when their vertical
     * spans also meet.
     */
    private static boolean collision(Rect Area1, Rect Area2)
    {
        boolean pleft = (Area2.left >= Area1.left && Area2.left <= Area1.right) ||(Area1.left >= Area2.left && Area1.left <= Area2.right);
        boolean ptop =(Area2.top >= Area1.top && Area2.top <= Area1.bottom) ||(Area1.top >= Area2.top && Area1.top <= Area2.bottom);
        return pleft&&ptop;

    }
    /**
     * The header is updated at once on the UI thread, while the data refresh runs through a new
     * AsyncTask each time, since a task instance can be executed only once.
     */
    public void updateViews() {
        ActualizarCabeceraSegunTipo();
        UpdateData taskGraph=new UpdateData();
        taskGraph.execute();
    }



    /**
     * Its fields carry one run's date string, generation number and loaded data from onPreExecute
     * to onPostExecute.
     */
    private class UpdateData extends AsyncTask<Void, Integer, Void> {

        SimpleDateFormat sdf;
        int itLlegendaExecucio;
        String sFecha;
        Energy oEnergy;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            sdf = new SimpleDateFormat("yyyy-MM-dd");
            sFecha = sdf.format(fecha);
            txt_icon_home.setText("");
            txt_icon_home_total.setText("");
            txt_icon_sol.setText("");
            txt_icon_sol_total.setText("");
            icon_sol.setVisibility(View.GONE);
            txt_icon_sol.setVisibility(View.GONE);
            txt_icon_sol_total.setVisibility(View.GONE);


            // Each run takes the next generation number and clears the container with it, so
            // labels from earlier runs do not stay beside the new ones.
            itLlegenda++;
            itLlegendaExecucio = itLlegenda;

            if (cont_drawable_Energy instanceof  CustomRelativeLayout){
                cont_drawable_Energy.ClearCustomViews(itLlegendaExecucio);
            }
            if (drawable_Energy !=null){
                // Clears the chart and forces a redraw so the previous period's drawing is not
                // shown during the refresh.
                drawable_Energy.setEnergy(null,null);
                drawable_Energy.invalidate();
            }

            ArrayList<ModelEnergyGroup> groups = new ArrayList<>();
            HashMap<Integer,List<ModelEnergyChild>>  groupCollection = new HashMap<Integer,List<ModelEnergyChild>>();


            // An empty adapter built with the current date and mode, so the list is empty until
            // data is drawn.
            listAdapter = new CustomExpandableListAdapter_Energy(getActivity(),getResources(), groups, groupCollection,fecha,sFormatFecha);

            listAdapter.setType(type);
            lista_consejos.setAdapter(listAdapter);

            Utils.setListViewHeightBasedOnChildren(lista_consejos);


        }

        @Override
        protected Void doInBackground(Void... params) {


            oEnergy = null;


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Skipped when the fragment paused while the task ran. The final scroll still happens.
            if (IsVisible) {
                // The container size is cached on the first run that finds a nonzero size.
                // CustomRelativeLayout supplies its own size getters.
                if (iWidth_cont == 0 || iHeight_cont == 0) {
                    if (cont_drawable_Energy instanceof CustomRelativeLayout) {
                        iHeight_cont = cont_drawable_Energy.getCustomHeight();
                        iWidth_cont = cont_drawable_Energy.getCustomWidth();

                    }
                    else{
                        iHeight_cont = cont_drawable_Energy.getHeight();
                        iWidth_cont= cont_drawable_Energy.getWidth();
                    }
                }


                if (oEnergy!=null) {
                    final Resources resources = getResources();


                    distributionGeneral=oEnergy.getGeneralDistribution();
                    ConstruirDistribution(txt_icon_home,txt_icon_home_total,distributionGeneral,type=="e",sFormatFecha=="d",resources);




                    distributionSolar=oEnergy.getSolarDistribution();
                    ConstruirDistribution(txt_icon_sol,txt_icon_sol_total,distributionSolar,type=="e",sFormatFecha=="d",resources);



                    if (distributionSolar!=null){
                        icon_sol.setVisibility(View.VISIBLE);
                        txt_icon_sol.setVisibility(View.VISIBLE);
                        txt_icon_sol_total.setVisibility(View.VISIBLE);
                    }
                    else{
                        icon_sol.setVisibility(View.GONE);
                        txt_icon_sol.setVisibility(View.GONE);
                        txt_icon_sol_total.setVisibility(View.GONE);
                    }


                    // Above 80 the quality row is hidden; otherwise it shows the value rounded to
                    // a whole percent, so 72.6 is shown as "73%".
                    if (oEnergy.getSignal_quality()>80){
                        lin_CalidadSeñal.setVisibility(View.GONE);
                    }
                    else{
                        lin_CalidadSeñal.setVisibility(View.VISIBLE);
                        Integer Signal_quality= Math.round(oEnergy.getSignal_quality().floatValue());
                        por_ciento_calidad_del_señal.setText(Signal_quality.toString()+"%");
                    }

                }

                // The chart is drawn only when a distribution list with at least one entry is
                // present; otherwise the no-data label is drawn.
                if (oEnergy!=null && oEnergy.getDistribution()!=null && oEnergy.getDistribution().size()> 0){
                    Draw_HayDatos(oEnergy,getResources(),getActivity(),itLlegendaExecucio);

                }
                else {
                    Draw_NoHayDatos(getResources(),getActivity(),itLlegendaExecucio);

                }


            }

            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
        }
    }

    /**
     * Writes one total. In cost mode (Energy true) it shows the cost followed by a space and the
     * user's currency. In energy mode it shows the energy followed by the unit from
     * UnidadesPotencia. The "total" caption is set only when its view is given and a value exists;
     * a missing distribution or value blanks both texts.
     */
    public static void ConstruirDistribution (TextView txt_icon_home,TextView txt_icon_home_total, Distribution oDistribution, boolean Energy, boolean bFormatFecha, Resources resources){
        if (Energy){
            if (oDistribution !=null && oDistribution.getCost()!= null){


                txt_icon_home.setText(oDistribution.getCost().toString() + " " + SingletonMirubee.getInstance().getUserCurrency() );

                if (txt_icon_home_total != null)
                    txt_icon_home_total.setText(resources.getString(R.string.total));
            }
            else {
                txt_icon_home.setText("");
                if (txt_icon_home_total != null)
                    txt_icon_home_total.setText("");
            }

        }
        else{
            if (oDistribution !=null && oDistribution.getEnergy()!= null){
                // With the second argument false the unit is always " kWh", so an energy of 3.2
                // shows as "3.2 kWh".
                String unidad=UnidadesPotencia(bFormatFecha,false);
                txt_icon_home.setText(oDistribution.getEnergy().toString() + unidad);
                if (txt_icon_home_total != null)
                    txt_icon_home_total.setText(resources.getString(R.string.total));
            }
            else {
                txt_icon_home.setText("");
                if (txt_icon_home_total != null)
                    txt_icon_home_total.setText("");
            }
        }


    }

    /**
     * Chooses the header date pattern for the mode ("yyyy", "MM/yyyy" or "dd/MM/yyyy") and colors
     * the selected mode label green (#99DA26) and the other two white.
     */
    private void ActualizarCabeceraSegunTipo(){


        SimpleDateFormat  sdf;

        if  (sFormatFecha.equals("y")){
            sdf = new SimpleDateFormat("yyyy");
            modo_dia.setTextColor(Color.parseColor("#ffffff"));
            modo_mes.setTextColor(Color.parseColor("#ffffff"));
            modo_año.setTextColor(Color.parseColor("#99DA26"));

        }
        else if (sFormatFecha.equals("m")){
            sdf = new SimpleDateFormat("MM/yyyy");
            modo_dia.setTextColor(Color.parseColor("#ffffff"));
            modo_mes.setTextColor(Color.parseColor("#99DA26"));
            modo_año.setTextColor(Color.parseColor("#ffffff"));
        }
        else {
            sdf = new SimpleDateFormat("dd/MM/yyyy");
            modo_dia.setTextColor(Color.parseColor("#99DA26"));
            modo_mes.setTextColor(Color.parseColor("#ffffff"));
            modo_año.setTextColor(Color.parseColor("#ffffff"));
        }

        String sFecha = sdf.format(fecha);

        data_picker.setText(sFecha);



    }


    /**
     * Draws a centered "no data" text in the container and resets the tips list to empty. The left
     * margin is half the container width minus half the measured text width, and the top margin is
     * half the container height. With a width of 600 and a text 200 wide, the left margin is 300 −
     * 100 = 200, so the text is centered horizontally.
     */
    private void Draw_NoHayDatos (Resources resources, Activity activity,int itLlegendaExecucio ){

        try {

            int left =  1;
            int top = 1 ;



            int widthCenter = iWidth_cont;
            int heightCenter = iHeight_cont;


            View layout = Inflater.inflate(R.layout.legend_energy, Container, false);


            DeviceImage legendImage = (DeviceImage) layout.findViewById(R.id.ImageLegend);
            // Only the text part of the legend layout is used here.
            legendImage.setVisibility(View.GONE);

            TextView txt_leyend;
            int widthTexto;

            txt_leyend = (TextView) layout.findViewById(R.id.TextLegend);
            String Texto = resources.getString(R.string.no_hay_datos);
            txt_leyend.setText(Texto);


            int width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            int heigth = RelativeLayout.LayoutParams.WRAP_CONTENT;



            RelativeLayout.LayoutParams legendParams = new RelativeLayout.LayoutParams(width, heigth);

            // The variable names are swapped: top holds the horizontal center and left the
            // vertical center, and they are assigned to the opposite margins below.
            top = widthCenter / 2;
            left = heightCenter / 2;

            Paint textPaint = txt_leyend.getPaint();


            Rect bounds = new Rect();
            textPaint.getTextBounds(Texto, 0, Texto.length(), bounds);
            widthTexto  = bounds.width();

            widthTexto=widthTexto/2;

            legendParams.topMargin = left;
            legendParams.leftMargin = top-widthTexto;


            if (cont_drawable_Energy instanceof CustomRelativeLayout)
                cont_drawable_Energy.AddCustomView(layout, legendParams,itLlegendaExecucio);

            // The tips list is reset to an empty adapter, with no groups.
            ArrayList<ModelEnergyGroup> groups = new ArrayList<>();
            HashMap<Integer,List<ModelEnergyChild>>  groupCollection = new HashMap<Integer,List<ModelEnergyChild>>();


            listAdapter = new CustomExpandableListAdapter_Energy(activity,resources, groups, groupCollection,fecha,sFormatFecha);

            listAdapter.setType(type);
            lista_consejos.setAdapter(listAdapter);

            Utils.setListViewHeightBasedOnChildren(lista_consejos);

        }catch (Exception ex){

        }


    }

    /**
     * Returns false only when both static markers are set and hold the very same Date and String
     * objects that are passed in. The comparison is by identity, so an equal date held in another
     * Date object still returns true.
     */
    public static boolean MostrarAnimacionBarra(Date fecha,String sFormatFecha){
        //no vuelve a poner la animación de la barra si el dia es el mismo
        // solo podra poner la animación una vez por vistas de  esta fragment ya que  el
        // dia es el mismo y no cambia el formato
        if (FechaVisible!=null && FormatoVisibleFecha!=null && FechaVisible==fecha && FormatoVisibleFecha == sFormatFecha)
            return false;
        else
            return true;

    }

    /**
     * Records the date and format whose animation has just started, so a later
     * MostrarAnimacionBarra with the same objects returns false until onPause or a new instance
     * clears them.
     */
    public static void ResetearAnimacionBarra(Date fecha,String sFormatFecha){
        FechaVisible=fecha;
        FormatoVisibleFecha=sFormatFecha;

    }

    private void Draw_HayDatos (Energy oEnergy,Resources resources, Activity activity,int itLlegendaExecucio){

    }

    /**
     * Returns the unit with a leading space. It returns " W" only when both the day-mode flag and
     * Translation_Potency are true. For example, (true,true) gives " W", while (true,false) and
     * (false,true) both give " kWh".
     */
    public static String UnidadesPotencia(boolean bFormatFecha,boolean Translation_Potency){

        String texto = " ";
        if (bFormatFecha) {
            if (!Translation_Potency)
                texto += "kWh";
            else
                texto += "W";
        }
        else {
            texto += "kWh";
        }

        return texto;
    }

}
