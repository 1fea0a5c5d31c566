/*
 * Form for creating a group (esAlta true) or renaming the selected one (esAlta false), reusing a
 * layout in which only the name field and its two buttons stay visible. Saving checks that the
 * name is non-empty, shows the loading indicator and runs the GroupController call on a background
 * thread. The success and failure callbacks go back to the UI thread to close the indicator and
 * either navigate in New_Activity or show an error dialog. When renaming, the selected group in
 * SingletonMirubee is renamed before the call and set back to its old name if the call fails.
 */
package com.valrolia.mirubee;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.GroupController;
import com.valrolia.model.Group;

public class FragmentGrupo extends NewMainFragment {
	

	// FACTORIA (se tiene que llamar desde fuera del fragment para pasarle los argumentos)
	public static FragmentGrupo newInstance(boolean esAlta) {
	    FragmentGrupo f = new FragmentGrupo();
	
	    Bundle args = new Bundle();
		args.putBoolean("esAlta", esAlta);
	    f.setArguments(args);
	
	    return f;
	}
	
	private boolean esAlta;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    if (getArguments() != null) {
		    Bundle bundle = getArguments();
		    this.esAlta = bundle.getBoolean("esAlta");
		}


	}

	private EditText nom;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        MirubeeApplication application = (MirubeeApplication) getActivity().getApplication();
        application.sendTracker("Grupo");

		View v = inflater.inflate(R.layout.ubicacio, container, false);
		
		//----------------------------
		//CONTAINER PRINCIPAL
		//----------------------------
		RelativeLayout container_principal = (RelativeLayout) v.findViewById(R.id.container_principal);
		// The container gets a fresh id from Utils.getNextIdVista, which is kept in the inherited
		// iContainerPrincipalID field.
		iContainerPrincipalID = Utils.getNextIdVista();
		container_principal.setId(iContainerPrincipalID);
		//----------------------------


		TextView titol_pag = (TextView) v.findViewById(R.id.tittle);
		titol_pag.setText(getResources().getString(R.string.groupTitle_simple));
		
		
		nom = (EditText) v.findViewById(R.id.nom);		
		
		EditText codigo_postal = (EditText) v.findViewById(R.id.codigo_postal);
		EditText superficie = (EditText) v.findViewById(R.id.superficie);
		EditText num_persones = (EditText) v.findViewById(R.id.num_persones);
		
		// Postal code, area and people fields are hidden in both modes; only the name is edited
		// here.
		codigo_postal.setVisibility(View.GONE);
		superficie.setVisibility(View.GONE);
		num_persones.setVisibility(View.GONE);

		// In edit mode the name is prefilled from the selected group and its label is hidden, so a
		// group must already be selected.
		if (!esAlta) {
			Group grup = SingletonMirubee.getInstance().getGroupSelected();
			
	        nom.setText(grup.getName());
			v.findViewById(R.id.txt1).setVisibility(View.GONE);//Nombre
		}
		
		v.findViewById(R.id.txt2).setVisibility(View.GONE);
		v.findViewById(R.id.txt3).setVisibility(View.GONE);
		v.findViewById(R.id.txt4).setVisibility(View.GONE);

		
		
		//----------------------------
		//CANCEL - SAVE BTN
		//----------------------------
		
		RelativeLayout lyt_bottom_text = (RelativeLayout) v.findViewById(R.id.bottom);
		
		RelativeLayout btn_cancel = (RelativeLayout) lyt_bottom_text.findViewById(R.id.cancelar);
		RelativeLayout btn_save = (RelativeLayout) lyt_bottom_text.findViewById(R.id.guardar);
		
		
		btn_cancel.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v){
				Utils.hideKeyboard(getActivity());
				
				// Create mode just closes the form; edit mode goes back through drawer item 100,
				// the same target used after a successful rename.
				if (esAlta){
					MyDissmis();
				}
				else{
					((New_Activity) getActivity()).onNavigationDrawerItemSelected(100);
				}
			}
		});
		
		btn_save.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v){
				
				Utils.hideKeyboard(getActivity());
				save(esAlta);
			}
		});
			
		//----------------------------
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
			}
		});
		//----------------------------
		
		
		return v;
	}
	
	//-------------------------------------------
	//SAVE GROUP
	//-------------------------------------------
	
	private void save(boolean esAlta){
		// A missing or empty name shows a toast and sends nothing; a name made only of spaces
		// passes this check.
		if (nom.getText()!=null && !nom.getText().toString().equals("")){
			// Opened before the branch; every success and failure callback below closes it on the
			// UI thread.
			openLoading();
			if (esAlta){
				saveAlta();
			}
			else{
				modify();
			}
		}
		else{
			Toast.makeText(getActivity(), getString(R.string.todosCamposObligatorios), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Save alta.
	 */
	private void saveAlta(){

		// The controller call runs off the UI thread; its callbacks switch back with runOnUiThread
		// before they touch views or the activity.
		Thread th = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Group grup = new Group();
				grup.setName(nom.getText().toString());
				
				
				GroupController.createNewGroup(getActivity(), grup, new GroupController.IResposta_createNewGroup() {
					
					@Override
					public void onSuccess_BC() {
						
						// On success the activity refreshes its group state, shows the side menu
						// and opens drawer item 16.
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
																
								closeLoading();
	
								((New_Activity) getActivity()).groupChanged();
								((New_Activity) getActivity()).showMenuLateral();
								((New_Activity) getActivity()).onNavigationDrawerItemSelected(16);
								
								
							}
						});
					}
					
					@Override
					public void onFailure_BC(final ResponseServices error){
						error(error);
					}
				});
				
			}
		});
		th.start();
		
	}
	
	private void modify(){
		
		Thread th = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The shared selected group is renamed before the request so modifyGroup sends the
				// new name; old_name is kept to undo the change on failure.
				final Group grup = SingletonMirubee.getInstance().getGroupSelected();
				final String old_name = grup.getName();
				final String new_group_name = nom.getText().toString();
				grup.setName(new_group_name);
				
				GroupController.modifyGroup(grup, new GroupController.IResposta_modifyGroup() {
					
					@Override
					public void onSuccess_BC() {
						modify_correcte(new_group_name);
					}
					
					@Override
					public void onFailure_BC(final ResponseServices error) {

						// Puts the old name back so the shared group matches the server again
						// after a failed rename.
						SingletonMirubee.getInstance().getGroupSelected().setName(old_name);

						error(error);
					}
				});	
			}
		});
		th.start();
		
	}
	
	/**
	 * Runs on the UI thread: it closes the loading indicator, goes back to drawer item 100 and
	 * passes the new name to updateTextHouse with an empty second argument.
	 */
	private void modify_correcte(final String title_group){
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				closeLoading();
				
				((New_Activity) getActivity()).onNavigationDrawerItemSelected(100);
				((New_Activity) getActivity()).updateTextHouse(title_group,"");
				
			}
		});	
		

	}
	
	//-------------------------------------------
	//-------------------------------------------
	
    public boolean IsFragmentVisible(){
    	return (isVisible()==true);
    }
	
	/**
	 * Shared failure path for both create and rename; on the UI thread it closes the loading
	 * indicator before showing the error dialog built from the service response.
	 */
	private void error(final ResponseServices error){
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				closeLoading();
				Utils.mostrarOneButton_Error(getActivity(), error);

			}
		});
	}

}
