/*
 * Shows one building appliance for editing inside a pager: its type name, an editable name, an
 * instructions panel, and Save, Cancel and Delete buttons. The arguments carry the appliance and
 * whether it is first or last, which hides the matching arrow. Arrow taps, closing and the group
 * lookup all go through the IApplianceBuildingEdit listener, which must be set before onCreateView
 * for the instructions panel to be filled. Save and delete each call BuildingController on a
 * worker thread and report back on the UI thread. changeDone decides whether Cancel only closes
 * the pager or also asks it to reload the list.
 */
package com.valrolia.mirubee;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.BuildingController;
import com.valrolia.model.Appliance;
import com.valrolia.model.ApplianceType;

public class FragmentApplianceBuildingEdit extends NewMainFragment
{
	private Appliance appliance;
	private String group;
    /**
     * first hides the left arrow and last hides the right one, so the ends of the pager offer no
     * move past them.
     */
    private boolean first, last;
    /**
     * Becomes true only after a successful save and is never cleared, so once anything has been
     * saved Cancel reloads the list.
     */
    private boolean changeDone = false;

    /**
     * Packs the appliance as a Parcelable together with its group and edge flags; onCreate reads
     * them back.
     */
    public static FragmentApplianceBuildingEdit newInstance(Appliance appliance, String group, boolean first, boolean last)
    {
    	FragmentApplianceBuildingEdit fragment = new FragmentApplianceBuildingEdit();
    	
        Bundle args = new Bundle();
        args.putParcelable("appliance", appliance);
        args.putString("group", group);
        args.putBoolean("first", first);
        args.putBoolean("last", last);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentApplianceBuildingEdit()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
        	appliance = getArguments().getParcelable("appliance");
        	group = getArguments().getString("group");
        	first = getArguments().getBoolean("first");
            last = getArguments().getBoolean("last");
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		((MirubeeApplication)getActivity().getApplication()).sendTracker("Appliance Building");
		
		// Inflate the layout for this fragment
		View view =  inflater.inflate(R.layout.appliance_edit, container, false);
		
		// Give the main container a unique id
        RelativeLayout maincontainer = (RelativeLayout) view.findViewById(R.id.container_principal);
        iContainerPrincipalID = Utils.getNextIdVista();
        maincontainer.setId(iContainerPrincipalID);
        
        // Arrows
        ImageView leftArrow = (ImageView) view.findViewById(R.id.fletxa_left);
        if (first)
        	leftArrow.setVisibility(View.GONE);
        else
        	leftArrow.setOnClickListener( new View.OnClickListener()
	        {
				@Override
				public void onClick(View arg0)
				{
					// Arrow taps do nothing until a listener has been set.
					if (IListener!=null)
					{
						IListener.GO_Left();
					}
				}
			});
        
        ImageView rightArrow = (ImageView) view.findViewById(R.id.fletxa_right);
        if (last)
        	rightArrow.setVisibility(View.GONE);
        else
        	rightArrow.setOnClickListener( new View.OnClickListener()
	        {
				@Override
				public void onClick(View arg0)
				{
					if (IListener!=null)
					{
						IListener.GO_Right();
					}
				}
			});
        
        String language = getResources().getString(R.string.settings_language);
        // The extra alignment rule is added only when the settings_language string equals "ar",
        // ignoring case; the left arrow's other layout rules stay as they are.
        if (language.equalsIgnoreCase("ar"))
        {
        	// Align the left arrow to the parent's left edge
        	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) leftArrow.getLayoutParams();
        	params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        }
        
        // Title
        TextView nameGeneric = (TextView) view.findViewById(R.id.name_generic);
        ApplianceType applianceType = null;
        // The title comes from SingletonMirubee.applianceTypes. A null or unknown type id leaves
        // the title blank and also empties the instructions panel below.
        if (appliance.applicanceTypeId!=null)
        {
        	String applianceTypeId = appliance.applicanceTypeId;
        	if (SingletonMirubee.getInstance().applianceTypes.containsKey(applianceTypeId))
        		applianceType = SingletonMirubee.getInstance().applianceTypes.get(applianceTypeId);
        }
        if (applianceType==null)
        	nameGeneric.setText("");
        else
        	nameGeneric.setText(applianceType.name);
        
        // Description
        descripcio_edit = (TextView) view.findViewById(R.id.descripcio_edit);
        // The field starts with the appliance's current name, and save reads it back from here.
        descripcio_edit.setText(appliance.name);
        
        //Instructions
        FrameLayout btnForInstructions = (FrameLayout) view.findViewById(R.id.button);
        TextView btnTextForInstructions = (TextView) view.findViewById(R.id.button_txt);
        TextView instructionsTitle = (TextView) view.findViewById(R.id.text_tipus);
        TextView instructionsImage = (TextView) view.findViewById(R.id.text_tipus_icon);
        TextView instructionsText = (TextView) view.findViewById(R.id.text_tipus_detall);

        // The panel needs both a listener and a known type. The group string returned by the
        // listener, not the group argument, picks the branch, and any string other than the four
        // names clears the panel in the default case.
        if (IListener!=null && applianceType != null)
        {
            String group = IListener.getGroup(applianceType.applianceTypeId);

            Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");

            switch (group) //questions auto self_training second_clamp
            {
                case "question":
                    btnTextForInstructions.setText(getString(R.string.btnQuestions));
                    btnTextForInstructions.setOnClickListener( new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Casts the hosting activity to New_Activity and calls
                            // onNavigationDrawerItemSelected(3).
                            New_Activity activity = (New_Activity) getActivity();
                            activity.onNavigationDrawerItemSelected(3);
                        }
                    });
                    instructionsTitle.setText(getString(R.string.questionsTraining));
                    instructionsImage.setTypeface(font);
                    instructionsImage.setText("\uF128");
                    instructionsText.setText(getString(R.string.questionsTrainingInstructions));
                    break;
                case "auto":
                    // Automatic detection offers no action, so the button is hidden and its text
                    // cleared.
                    btnForInstructions.setVisibility(View.INVISIBLE);
                    btnTextForInstructions.setText("");
                    instructionsTitle.setText(getString(R.string.automaticDetection));
                    instructionsImage.setTypeface(font);
                    instructionsImage.setText("\uF0D0");
                    instructionsText.setText(getString(R.string.automaticDetectionInstructions));
                    break;
                case "self_training":
                    btnTextForInstructions.setText(getString(R.string.btnNewTraining));
                    btnTextForInstructions.setOnClickListener( new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            //Go to web view
                            if (mListener != null)
                            {
                                // The page address combines the selected building id, the value of
                                // tockenSession() and this appliance's id, and opens in a
                                // Fragment_Web_View titled with the new-training string. Nothing
                                // happens when mListener is null.
                                String buildingId = SingletonMirubee.getInstance().getBuildingSelected(getActivity()).getBuildingID_String();
                                String token = SingletonMirubee.getInstance().tockenSession();
                                String applianceId = appliance.applianceId + "";

                                String httpURL = " https://app.meter-portal.example/front/index.php/login/redirect/authorization_token/" + token + "?page_redirect=/buildings/" + buildingId+ "/appliances/" + applianceId + "/manual_training&params=no_header";
                                Fragment_Web_View fragment = Fragment_Web_View.newInstance(httpURL, getString(R.string.btnNewTraining));
                                mListener.afegirFragment(fragment);
                            }
                        }
                    });
                    instructionsTitle.setText(getString(R.string.manualTraining));
                    instructionsImage.setTypeface(font);
                    instructionsImage.setText("\uF256");
                    instructionsText.setText(getString(R.string.manualTrainingInstructions));
                    break;
                case "second_clamp":
                    btnTextForInstructions.setText(getString(R.string.btnMeters));
                    btnTextForInstructions.setOnClickListener( new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Same cast as the question branch, but selects drawer item 1.
                            New_Activity activity = (New_Activity) getActivity();
                            activity.onNavigationDrawerItemSelected(1);
                        }
                    });
                    instructionsTitle.setText(getString(R.string.realSubmetering));
                    instructionsImage.setText("H");
                    instructionsText.setText(getString(R.string.realSubmeteringInstructions));
                    break;
                default:
                    btnForInstructions.setVisibility(View.INVISIBLE);
                    instructionsTitle.setText("");
                    instructionsImage.setText("");
                    instructionsText.setText("");
                    break;
            }

        }
        else
        {
            btnForInstructions.setVisibility(View.INVISIBLE);
            instructionsTitle.setText("");
            instructionsImage.setText("");
            instructionsText.setText("");
        }
        
        // Guardar button
        TextView guardar = (TextView) view.findViewById(R.id.guardar);
        guardar.setOnClickListener( new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				Utils.hideKeyboard(getActivity());
				save();
			}
		});
        
        // Cancel and delete buttons
        RelativeLayout bottom = (RelativeLayout) view.findViewById(R.id.bottom);
        RelativeLayout cancel = (RelativeLayout) bottom.findViewById(R.id.cancelar);
        RelativeLayout delete = (RelativeLayout) bottom.findViewById(R.id.eliminar);
        
        cancel.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if (IListener!=null)
				{
					if (changeDone==false)// nothing saved: just close
						IListener.close_pager();
					else// something saved: close and reload the list
						IListener.close_and_updateview();
				}
			} 
		});
        
        delete.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Deletion starts only after Yes in the confirmation dialog.
				eliminar_Pregunta(getActivity());
			}
		});
        // Retornamos la vista
        view.setOnClickListener( new View.OnClickListener()
        {

			@Override
			public void onClick(View v) {

			}
		});
        return view;
	}
    
    private TextView descripcio_edit;
    private void save()
    {
    	openLoading();
    	// The new name is written into the appliance before the request, so BuildingController
    	// sends it. old_name restores the object if the request fails, so the in-memory appliance
    	// matches the last successful save.
    	final String old_name = appliance.name;
		String name = descripcio_edit.getText().toString();
		appliance.name=name;
		
		new Thread(new Runnable() {

			@Override
			public void run()
			{
				BuildingController.updateAppliancesForBuilding(appliance, new BuildingController.IResposta_updateAppliancesForBuilding()
				{
					@Override
					public void onSuccess_BC()
					{
						runOnUiThreadIfAdded(new Runnable() {

				    		@Override
				    		public void run()
				    		{

				    			closeLoading();
				    			// Set on the UI thread after the indicator closes; Cancel reads it
				    			// to choose close_and_updateview over close_pager.
				    			changeDone = true;
				    		}

			    		});
					}

					@Override
					public void onFailure_BC(ResponseServices error)
					{
						// On failure the text field keeps the typed name while the appliance
						// object goes back to the old one.
						appliance.name = old_name;
						error(error);
					}
					
				});
			}
			
		}).start();
    }
    
    // Elimina
	private void eliminar_Pregunta(final Activity activity)
	{
		// Back presses and outside taps do not dismiss the dialog, so the user must pick Yes or
		// No; No only closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(getString(R.string.warningApplianceDelete));
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				eliminar();
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});

		AlertDialog alert = builder.show();

		// The message TextView is looked up after show(), once the dialog's views exist, and is
		// then centred and given the Roboto font from assets.
		TextView messageText = (TextView) alert.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		
		Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "Roboto-Regular.ttf");
		messageText.setTypeface(typeface);

		alert.show();
    }
    
    private void eliminar()
    {
    	// On success the listener closes the pager and reloads the list, so the deleted appliance
    	// leaves the grid. On failure the screen stays open and an error dialog is shown.
    	openLoading();
		new Thread(new Runnable() {

			@Override
			public void run()
			{
				BuildingController.deleteAppliancesForBuilding(appliance, new BuildingController.IResposta_deleteAppliancesForBuilding()
				{
					@Override
					public void onSuccess_BC()
					{
						runOnUiThreadIfAdded(new Runnable() {

				    		@Override
				    		public void run()
				    		{

				    			closeLoading();
				    			
				    			
				    			if (IListener!=null)
				    				IListener.close_and_updateview();
				    		}

			    		});
					}

					@Override
					public void onFailure_BC(ResponseServices error)
					{
						error(error);
					}
					
				});
			}
			
		}).start();
    }
    
    private void error(final ResponseServices error)
    {
		// Callbacks come from worker threads, so closing the indicator and showing the server
		// error are posted to the UI thread.
		runOnUiThreadIfAdded(new Runnable() {

			@Override
			public void run()
			{
				closeLoading();
				Utils.mostrarOneButton_Error(getActivity(), error);
			}
			
			});
    }
    
    /**
     * Callbacks the pager host implements: moving to the neighbouring appliance, closing with or
     * without a list reload, and mapping a type id to the group name that drives the instructions
     * switch.
     */
    public interface IApplianceBuildingEdit
	{
    	public void GO_Left();
    	public void GO_Right();
    	public void close_pager();
    	public void close_and_updateview();
    	public String getGroup(String applianceTypeId);
	}
    
    private IApplianceBuildingEdit IListener;
    /**
     * Must be called before the view is built for the instructions panel to appear; the arrows and
     * Cancel check the listener only when tapped.
     */
    public void setCustomEvent_IEditionAppliance(IApplianceBuildingEdit listener)
	{
		this.IListener = listener;
	}
    
	public boolean IsFragmentVisible()
    {
    	return isVisible();
    }
}
