/*
 * String array adapter for spinners. Both constructors give the dropdown the platform's simple
 * spinner dropdown item layout, and the second also seeds the adapter with the given array.
 */
package com.valrolia.customViews;

import android.content.Context;
import android.widget.ArrayAdapter;

public class CustomSpinner_ArrayAdapter extends ArrayAdapter<String> {

	@SuppressWarnings("deprecation")
	public CustomSpinner_ArrayAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		
		//Aplicar el layout de tipo Dropdown
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								
	}
	
	@SuppressWarnings("deprecation")
	public CustomSpinner_ArrayAdapter(Context context, int resource, String[] tecnologia) {
		super(context, resource, tecnologia);
		
		//Aplicar el layout de tipo Dropdown
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				
	}


}
