/*
 * Feeds an expandable list of tariff sections in which every group has exactly one child view.
 * Group headers come from the ModelTarifaGroup list and show the group name plus a badge number
 * one above the group's posicion. Each child is fetched from the map by that same posicion and
 * rendered from the first of its power, tip or distribution-tariff parts that is present, falling
 * back to an empty layout. The three Construir helpers fill freshly inflated layouts, with
 * DescripcionMaxPower formatting peak-power lines and CargarColor painting the seven-by-six grid
 * of distribution cells.
 */
package com.valrolia.customViews;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valrolia.mirubee.ModelTarifaChild;
import com.valrolia.mirubee.ModelTarifaGroup;
import com.valrolia.mirubee.R;
import com.valrolia.mirubee.TarifaPowerView;
import com.valrolia.mirubee.Utils;
import com.valrolia.model.DaySample;
import com.valrolia.model.DistributionTariff;
import com.valrolia.model.MaxPower;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomExpandableListAdapter_Tarifa extends BaseExpandableListAdapter {
	private String type = "k";
    private Context _context;

    private List<ModelTarifaGroup> _listDataHeader;

    // child data keyed by the group's position
    HashMap<Integer, ModelTarifaChild> _listDataChild;
    
    /**
     * Both collections are stored as given. Every posicion value the groups carry must have an
     * entry in the map, because getChildView uses the child without a null check.
     */
    public CustomExpandableListAdapter_Tarifa(Context context, List<ModelTarifaGroup> listDataHeader, HashMap<Integer, ModelTarifaChild> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
    }    
    
    public void setType(String t){
    	type = t;
    }
     
    @Override
    public Object getChild(int groupPosition, int childPosititon) {
    	ModelTarifaGroup myGroup = this._listDataHeader.get(groupPosition);
    	ModelTarifaChild myChild = this._listDataChild.get(myGroup.getPosicion());
    	
    	return myChild;
    }
 
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }
 
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

    	ModelTarifaChild myChild = (ModelTarifaChild) getChild(groupPosition, childPosition);
         
        if ((myChild.getPower() != null)){
            LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_item_tarifa_power, null);
            ConstruirChildPower(convertView,myChild);
        }else{
        	if (myChild.getTariffTip() != null){
        		LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.list_item_tarifa_tip, null);   
                ConstruirChildTip(convertView, myChild);
        	}else{
        		if (myChild.getDistributionTariff() != null){
        			LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = infalInflater.inflate(R.layout.list_item_tarifa_distribution, null);   
                    ConstruirChildDistributionTariff(convertView, myChild);
        		}else{
        			LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = infalInflater.inflate(R.layout.list_item_tarifa_vacio, null);       			
        		}
        	}
        }
        
        return convertView;
    }

    private void ConstruirChildPower(View v, ModelTarifaChild myChild){
		TextView tP1 = (TextView) v.findViewById(R.id.potencia_maxima1);
		TextView tP2 = (TextView) v.findViewById(R.id.potencia_maxima2);
		TextView tP3 = (TextView) v.findViewById(R.id.potencia_maxima3);
		TextView tP4 = (TextView) v.findViewById(R.id.potencia_maxima4);
		TextView tP5 = (TextView) v.findViewById(R.id.potencia_maxima5);
		
		TextView tMessage = (TextView) v.findViewById(R.id.mesage_power);
		TarifaPowerView myView = (TarifaPowerView)v.findViewById(R.id.month_view);		
		
		if (myChild.getPower().getMaxPower() != null){
			
			if (myChild.getPower().getMaxPower().size() > 0){
				tP1.setText(DescripcionMaxPower(1, myChild.getPower().getMaxPower().get(0)));
			}else{
				tP1.setVisibility(View.GONE);
			}
			
			if (myChild.getPower().getMaxPower().size() > 1){
				tP2.setText(DescripcionMaxPower(2, myChild.getPower().getMaxPower().get(1)));
			}else{
				tP2.setVisibility(View.GONE);
			}
			
			if (myChild.getPower().getMaxPower().size() > 2){
				tP3.setText(DescripcionMaxPower(3, myChild.getPower().getMaxPower().get(2)));
			}else{
				tP3.setVisibility(View.GONE);
			}

			if (myChild.getPower().getMaxPower().size() > 3){
				tP4.setText(DescripcionMaxPower(4, myChild.getPower().getMaxPower().get(3)));
			}else{
				tP4.setVisibility(View.GONE);
			}
			
			if (myChild.getPower().getMaxPower().size() > 4){
				tP5.setText(DescripcionMaxPower(5, myChild.getPower().getMaxPower().get(4)));
			}else{
				tP5.setVisibility(View.GONE);
			}
		}else{
			tP1.setVisibility(View.GONE);
			tP2.setVisibility(View.GONE);
			tP3.setVisibility(View.GONE);
			tP4.setVisibility(View.GONE);
			tP5.setVisibility(View.GONE);
		}
		
		myView.setMonthPowers(myChild.getPower().getMonthPower());
		
		// A null message is shown as empty text.
		if ((myChild.getPower().getMessage() != null)){
			tMessage.setText(myChild.getPower().getMessage());
		}else{
			tMessage.setText("");
		}

    }
    
    /**
     * Fills the tip layout from getTariffTip: the first two messages always, the third only when
     * it differs from the placeholder text checked below, and the day and night averages each
     * followed by a percent sign. getMessage_3, getDayAverage and getNightAverage are used
     * directly, so they must not be null.
     */
    private void ConstruirChildTip(View v, ModelTarifaChild myChild){
    	TextView m1 = (TextView) v.findViewById(R.id.message1);
		TextView m2 = (TextView) v.findViewById(R.id.message2);
		TextView m3 = (TextView) v.findViewById(R.id.message3);
		
		TextView msol = (TextView) v.findViewById(R.id.txt_sol);
		TextView mcontraste = (TextView) v.findViewById(R.id.txt_contraste);
		
		Button mas = (Button)v.findViewById(R.id.mas_info);

        // The font from the app assets is applied to the button only on API levels 21 and 22. The
        // cast requires _context to be a FragmentActivity on those versions.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
            mas.setTypeface(Typeface.createFromAsset(((FragmentActivity) _context).getAssets(),
                    "Eurosti.TTF"));
        }
		
		m1.setText(myChild.getTariffTip().getMessage_1());
		m2.setText(myChild.getTariffTip().getMessage_2());
		
		// The comparison ignores case, so "message not available" also hides the third line.
		if (!myChild.getTariffTip().getMessage_3().equalsIgnoreCase("Message not available")){
			m3.setText(myChild.getTariffTip().getMessage_3());
		}else{
			m3.setVisibility(View.GONE);	
		}
		
		msol.setText(myChild.getTariffTip().getDayAverage().toString()+"%");
		mcontraste.setText(myChild.getTariffTip().getNightAverage().toString()+"%");

		// Tapping the button opens a fixed web page through an ACTION_VIEW intent started from
		// _context.
		mas.setOnClickListener(new View.OnClickListener() {           
            public void onClick(View v) {
            	Uri uri = Uri.parse("http://www.meter-vendor.example/");

            	Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            	_context.startActivity(intent);
            }
        });

    }
    
    /**
     * Sets the two distribution messages and six period labels, each a four-hour span followed by
     * the same string resource. It then paints seven columns of six cells. Column n is filled from
     * the getDayDistribution entry under the string key n, from "1" to "7", and row k of that
     * column takes the k-th sample of that day.
     */
    private void ConstruirChildDistributionTariff(View v, ModelTarifaChild myChild){
    	DistributionTariff myModel = myChild.getDistributionTariff();
    	
    	TextView m1 = (TextView) v.findViewById(R.id.txt_distribution_1);
		TextView m2 = (TextView) v.findViewById(R.id.txt_distribution_2);
		m1.setText(myModel.getMessage_1());
		m2.setText(myModel.getMessage_2());
		
		TextView c1 = (TextView) v.findViewById(R.id.periodoTarifa1);
		TextView c2 = (TextView) v.findViewById(R.id.periodoTarifa2);
		TextView c3 = (TextView) v.findViewById(R.id.periodoTarifa3);
		TextView c4 = (TextView) v.findViewById(R.id.periodoTarifa4);
		TextView c5 = (TextView) v.findViewById(R.id.periodoTarifa5);
		TextView c6 = (TextView) v.findViewById(R.id.periodoTarifa6);
		c1.setText("00-04" + _context.getString(R.string.hora_reducido));
		c2.setText("04-08" + _context.getString(R.string.hora_reducido));
		c3.setText("08-12" + _context.getString(R.string.hora_reducido));
		c4.setText("12-16" + _context.getString(R.string.hora_reducido));
		c5.setText("16-20" + _context.getString(R.string.hora_reducido));
		c6.setText("20-24" + _context.getString(R.string.hora_reducido));

        // One column of six cells per day
		String claveDia = "1";
        // Each key from "1" to "7" must be present, because CargarColor reads six entries from
        // every list it is given.
        ArrayList<DaySample> samples1 = myModel.getDayDistribution().get(claveDia);
        
        ArrayList<FrameLayout> cells1 = new ArrayList<FrameLayout>();
    	
        FrameLayout c1_1 = (FrameLayout)v.findViewById(R.id.col1_fila1);
        FrameLayout c1_2 = (FrameLayout)v.findViewById(R.id.col1_fila2);
        FrameLayout c1_3 = (FrameLayout)v.findViewById(R.id.col1_fila3);
        FrameLayout c1_4 = (FrameLayout)v.findViewById(R.id.col1_fila4);
        FrameLayout c1_5 = (FrameLayout)v.findViewById(R.id.col1_fila5);
        FrameLayout c1_6 = (FrameLayout)v.findViewById(R.id.col1_fila6);

        cells1.add(c1_1);
        cells1.add(c1_2);
        cells1.add(c1_3);
        cells1.add(c1_4);
        cells1.add(c1_5);
        cells1.add(c1_6);

        CargarColor(cells1, samples1);
        
        claveDia = "2";
        ArrayList<DaySample> samples2 = myModel.getDayDistribution().get(claveDia);
        
        ArrayList<FrameLayout> cells2 = new ArrayList<FrameLayout>();
    	
        FrameLayout c2_1 = (FrameLayout)v.findViewById(R.id.col2_fila1);
        FrameLayout c2_2 = (FrameLayout)v.findViewById(R.id.col2_fila2);
        FrameLayout c2_3 = (FrameLayout)v.findViewById(R.id.col2_fila3);
        FrameLayout c2_4 = (FrameLayout)v.findViewById(R.id.col2_fila4);
        FrameLayout c2_5 = (FrameLayout)v.findViewById(R.id.col2_fila5);
        FrameLayout c2_6 = (FrameLayout)v.findViewById(R.id.col2_fila6);

        cells2.add(c2_1);
        cells2.add(c2_2);
        cells2.add(c2_3);
        cells2.add(c2_4);
        cells2.add(c2_5);
        cells2.add(c2_6);

        CargarColor(cells2, samples2);
        
        claveDia = "3";
        ArrayList<DaySample> samples3 = myModel.getDayDistribution().get(claveDia);
        
        ArrayList<FrameLayout> cells3 = new ArrayList<FrameLayout>();
    	
        FrameLayout c3_1 = (FrameLayout)v.findViewById(R.id.col3_fila1);
        FrameLayout c3_2 = (FrameLayout)v.findViewById(R.id.col3_fila2);
        FrameLayout c3_3 = (FrameLayout)v.findViewById(R.id.col3_fila3);
        FrameLayout c3_4 = (FrameLayout)v.findViewById(R.id.col3_fila4);
        FrameLayout c3_5 = (FrameLayout)v.findViewById(R.id.col3_fila5);
        FrameLayout c3_6 = (FrameLayout)v.findViewById(R.id.col3_fila6);

        cells3.add(c3_1);
        cells3.add(c3_2);
        cells3.add(c3_3);
        cells3.add(c3_4);
        cells3.add(c3_5);
        cells3.add(c3_6);

        CargarColor(cells3, samples3);
        
        claveDia = "4";
        ArrayList<DaySample> samples4 = myModel.getDayDistribution().get(claveDia);
        
        ArrayList<FrameLayout> cells4 = new ArrayList<FrameLayout>();
    	
        FrameLayout c4_1 = (FrameLayout)v.findViewById(R.id.col4_fila1);
        FrameLayout c4_2 = (FrameLayout)v.findViewById(R.id.col4_fila2);
        FrameLayout c4_3 = (FrameLayout)v.findViewById(R.id.col4_fila3);
        FrameLayout c4_4 = (FrameLayout)v.findViewById(R.id.col4_fila4);
        FrameLayout c4_5 = (FrameLayout)v.findViewById(R.id.col4_fila5);
        FrameLayout c4_6 = (FrameLayout)v.findViewById(R.id.col4_fila6);

        cells4.add(c4_1);
        cells4.add(c4_2);
        cells4.add(c4_3);
        cells4.add(c4_4);
        cells4.add(c4_5);
        cells4.add(c4_6);

        CargarColor(cells4, samples4);
        
        claveDia = "5";
        ArrayList<DaySample> samples5 = myModel.getDayDistribution().get(claveDia);
        
        ArrayList<FrameLayout> cells5 = new ArrayList<FrameLayout>();
    	
        FrameLayout c5_1 = (FrameLayout)v.findViewById(R.id.col5_fila1);
        FrameLayout c5_2 = (FrameLayout)v.findViewById(R.id.col5_fila2);
        FrameLayout c5_3 = (FrameLayout)v.findViewById(R.id.col5_fila3);
        FrameLayout c5_4 = (FrameLayout)v.findViewById(R.id.col5_fila4);
        FrameLayout c5_5 = (FrameLayout)v.findViewById(R.id.col5_fila5);
        FrameLayout c5_6 = (FrameLayout)v.findViewById(R.id.col5_fila6);

        cells5.add(c5_1);
        cells5.add(c5_2);
        cells5.add(c5_3);
        cells5.add(c5_4);
        cells5.add(c5_5);
        cells5.add(c5_6);

        CargarColor(cells5, samples5);
        
        claveDia = "6";
        ArrayList<DaySample> samples6 = myModel.getDayDistribution().get(claveDia);
        
        ArrayList<FrameLayout> cells6 = new ArrayList<FrameLayout>();
    	
        FrameLayout c6_1 = (FrameLayout)v.findViewById(R.id.col6_fila1);
        FrameLayout c6_2 = (FrameLayout)v.findViewById(R.id.col6_fila2);
        FrameLayout c6_3 = (FrameLayout)v.findViewById(R.id.col6_fila3);
        FrameLayout c6_4 = (FrameLayout)v.findViewById(R.id.col6_fila4);
        FrameLayout c6_5 = (FrameLayout)v.findViewById(R.id.col6_fila5);
        FrameLayout c6_6 = (FrameLayout)v.findViewById(R.id.col6_fila6);

        cells6.add(c6_1);
        cells6.add(c6_2);
        cells6.add(c6_3);
        cells6.add(c6_4);
        cells6.add(c6_5);
        cells6.add(c6_6);

        CargarColor(cells6, samples6);
        
        claveDia = "7";
        ArrayList<DaySample> samples7 = myModel.getDayDistribution().get(claveDia);
        
        ArrayList<FrameLayout> cells7 = new ArrayList<FrameLayout>();
    	
        FrameLayout c7_1 = (FrameLayout)v.findViewById(R.id.col7_fila1);
        FrameLayout c7_2 = (FrameLayout)v.findViewById(R.id.col7_fila2);
        FrameLayout c7_3 = (FrameLayout)v.findViewById(R.id.col7_fila3);
        FrameLayout c7_4 = (FrameLayout)v.findViewById(R.id.col7_fila4);
        FrameLayout c7_5 = (FrameLayout)v.findViewById(R.id.col7_fila5);
        FrameLayout c7_6 = (FrameLayout)v.findViewById(R.id.col7_fila6);

        cells7.add(c7_1);
        cells7.add(c7_2);
        cells7.add(c7_3);
        cells7.add(c7_4);
        cells7.add(c7_5);
        cells7.add(c7_6);

        CargarColor(cells7, samples7);    
    }
    
    /**
     * Walks exactly six cell and sample pairs by index, so both lists need at least six entries. A
     * null sample leaves its cell's background as inflated. Otherwise the sample's colour string,
     * in a form Color.parseColor accepts such as "#RRGGBB", is set on the cell background, which
     * must be a GradientDrawable for the cast to succeed.
     */
    private static void CargarColor(ArrayList<FrameLayout> cells, ArrayList<DaySample> samples){
    	for(int i = 0; i< 6; i++  ) {
    		FrameLayout myCell = cells.get(i);
    		DaySample mySample = samples.get(i);
    		
    		if (mySample != null){
    			int myColor = Color.parseColor(samples.get(i).getColorBackground());

                GradientDrawable shapeDrawable = (GradientDrawable) myCell.getBackground();
                shapeDrawable.setColor(myColor);
    		}
        }
    }
    
    /**
     * Builds text of the form "<value> kW - <time>". The raw value is divided by 1000 and passed
     * to Utils.myRound with 1, so 3450 becomes 3.45 before that rounding. The time text comes from
     * getTimeFormat unchanged.
     */
    private String DescripcionMaxPower(Integer pos, MaxPower myMaxPower){
    	Float pValue = myMaxPower.getValue().floatValue();
    	pValue = pValue / 1000;
    	pValue = Utils.myRound(pValue, 1);
    	String myValue = pValue.toString();   	
    	
    	String myString = myValue + " kW - " + myMaxPower.getTimeFormat();
    	
    	
    	return myString;
    }
 
    @Override
    public int getChildrenCount(int groupPosition) {
    	// Every group has exactly one child, matching getChild, which returns the same object for
    	// any child position.
    	return 1;
    }
 
    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }
 
    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }
 
    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, so they change when the list order changes; hasStableIds
        // accordingly returns false.
        return groupPosition;
    }
 
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ModelTarifaGroup myGroup = (ModelTarifaGroup) getGroup(groupPosition);
        
        LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (isExpanded){
        	convertView = infalInflater.inflate(R.layout.list_group_tarifa_seperator, null);
        }else{
        	convertView = infalInflater.inflate(R.layout.list_group_tarifa_seperator, null);
        }
 
        TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
        lblListHeader.setText(myGroup.getName());
        
        TextView myImageViewText= (TextView) convertView.findViewById(R.id.myImageViewText);
		Integer i = myGroup.getPosicion() + 1;
        myImageViewText.setText(i.toString());
        
        return convertView;
    }
    
 
    @Override
    public boolean hasStableIds() {
        return false;
    }
 
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
