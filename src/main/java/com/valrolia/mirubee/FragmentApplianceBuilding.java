/*
 * Shows the appliances of the selected building in a grid and opens the add or edit screens from
 * it. updateView clears five completion flags and starts five background loads: the building's
 * appliance list and four appliance-type maps, one per group. Each successful load stores its
 * result and calls the synchronized checkServerAccess, which builds the adapter on the UI thread
 * only after all five have arrived. getGroup answers from those four maps. EditAppliance hands the
 * same list, in grid order, to the pager, so a tapped position opens the same appliance.
 */
package com.valrolia.mirubee;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.BuildingController;
import com.valrolia.model.Appliance;
import com.valrolia.model.ApplianceGroup;
import com.valrolia.model.ApplianceType;
import com.valrolia.model.Building;

import java.util.ArrayList;
import java.util.HashMap;

public class FragmentApplianceBuilding extends NewMainFragment implements IEditionAppliance
{
	
	/**
	 * Add button; hidden when no building is selected.
	 */
	private FrameLayout btn_more;
	/**
	 * Completion flags, one per load; updateView clears them and each successful callback sets its
	 * own flag before calling checkServerAccess.
	 */
	private boolean buildingRead, groupQuestion, groupAuto, groupTraining, groupClamp;
	
    /**
     * The argument bundle stays empty; the building is read from SingletonMirubee when the view is
     * created.
     */
    public static FragmentApplianceBuilding newInstance()
    {
    	FragmentApplianceBuilding fragment = new FragmentApplianceBuilding();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    
    public FragmentApplianceBuilding()
    {
       // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * Appliances of the building whose type id is known to SingletonMirubee, in server order. The
     * list is replaced on every load, and its order is both the grid's order and the pager's
     * order.
     */
    private ArrayList<Appliance> BuildingAppliance;
    private Adapter_Appliance adapter;
    private GridView gridView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
    	((MirubeeApplication)getActivity().getApplication()).sendTracker("Appliance Building");
	
		// Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.title_and_grid, container, false);
        
        // Give the main container a unique id
        RelativeLayout maincontainer = (RelativeLayout) view.findViewById(R.id.container_principal);
        iContainerPrincipalID = Utils.getNextIdVista();
        maincontainer.setId(iContainerPrincipalID);

        // Botó "Afegir": obre la vista per triar un nou electrodomèstic
        btn_more = (FrameLayout) view.findViewById(R.id.btn_more);
        
        TextView tittle = (TextView) view.findViewById(R.id.tittle);
        tittle.setText(getResources().getString(R.string.electrodoméstico));
        no_items = (TextView) view.findViewById(R.id.no_items);
        gridView = (GridView) view.findViewById(R.id.gridview);
        
        // Without a selected building nothing is loaded: the empty-state text shows, the grid and
        // Add button are hidden, and no loading indicator is opened.
        Building b = SingletonMirubee.getInstance().getBuildingSelected(getActivity());
        if (b != null)
        {
        	buildingId= b.getBuildingID_String();
        	
        	btn_more.setOnClickListener(new View.OnClickListener()
	
        	{
	            @Override
	            public void onClick(View arg0)
	            {
	            	newAppliance();
	            }
	        });
        	
        	// Records the starting scroll position for the scroll listener that checkServerAccess
        	// attaches.
        	myLastVisiblePos = gridView.getFirstVisiblePosition();
        	updateView();
        }
        else
        {
        	no_items.setVisibility(View.VISIBLE);
        	gridView.setVisibility(View.GONE);
        	btn_more.setVisibility(View.GONE);
        }
        
        // Retornamos la vista
        view.setOnClickListener( new View.OnClickListener()
        {
			// An empty handler still makes the root view clickable, so taps on its blank area are
			// consumed here instead of reaching the view beneath it.
			@Override
			public void onClick(View v)
			{
			}
		});
        return view;
    }
    
    private TextView no_items;
    @Override
    public void newAppliance()
    {
    	// Opens the appliance chooser for the current building, with this fragment as its
    	// IEditionAppliance listener.
    	FragmentChooseAppliance fragment = FragmentChooseAppliance.newInstance(buildingId);
    	fragment.setCustomEvent_IEditionAppliance(this);
    	mListener.afegirFragment(fragment);
    }
    
    private int myLastVisiblePos;
    private String buildingId;
    @Override
    public void updateView()
    {
    	// The indicator opened here is closed either in checkServerAccess or in error.
    	openLoading();
    	
    	// Initialize booleans
    	buildingRead = false;
    	groupQuestion = false; groupAuto = false; groupTraining = false; groupClamp = false;
        
    	// Get building appliances
    	getApplianceBuilding(buildingId);
    	// All five loads run at once on separate threads and can finish in any order, which is why
    	// rendering waits for checkServerAccess.
    	getApplianceType_Group(1); getApplianceType_Group(2); getApplianceType_Group(3); getApplianceType_Group(4);
    }
    
    private void getApplianceBuilding(final String buildingId)
    {
    	new Thread(new Runnable() {

			@Override
			public void run()
			{
				BuildingController.getBuildingAppliances(buildingId, new BuildingController.IResposta_GetBuildingAppliances()
				{
					@Override
					public void onSuccess_BC(ArrayList<Appliance> appliances)
					{
						// Only appliances with a non-null type id present in
						// SingletonMirubee.applianceTypes are kept. For example, of three
						// appliances with type ids null, an unknown id and a known id, only the
						// third is listed. A null list leaves the result empty.
						BuildingAppliance = new ArrayList<Appliance>();
						
						if (appliances!=null)
						{
							for (int i=0; i<appliances.size(); i++)
							{
								Appliance appliance = appliances.get(i);
								String applianceTypeId = null;
								
								if (appliance.applicanceTypeId != null)
								{
									applianceTypeId = appliance.applicanceTypeId;
									
									if (SingletonMirubee.getInstance().applianceTypes.containsKey(applianceTypeId))
									{
										BuildingAppliance.add(appliance);
									}
								}
							}
						}
						
						buildingRead=true;
						checkServerAccess();
					}

					@Override
					public void onFailure_BC(ResponseServices error)
					{
						// A failed load never sets buildingRead, so this round never reaches the
						// grid and the user sees the error dialog instead.
						BuildingAppliance = new ArrayList<Appliance>();
						error(error);
					}}
				);
			}}).start();
    }
    
    /**
     * Type maps of the four groups, keyed by appliance type id; each is null until its group's
     * load succeeds.
     */
    private HashMap<String, ApplianceType> hashmapQuestion, hashmapAuto, hashmapTraining, hashmapClamp;
    private void getApplianceType_Group(final int iGroup)
    {
    	// Clearing the map before reloading means getGroup finds no match for that group until
    	// fresh data arrives. Groups 1 to 4 map to question, auto, self_training and second_clamp;
    	// any other number clears nothing.
    	if (iGroup == 1) { hashmapQuestion = null; }
		else if (iGroup == 2) { hashmapAuto = null; }
		else if (iGroup == 3) { hashmapTraining = null; }
		else if (iGroup == 4) { hashmapClamp = null; }
		
    	new Thread(new Runnable() {

			@Override
			public void run()
			{
				ApplianceGroup applianceGroup = new ApplianceGroup();
	    		if 	(iGroup==1) { applianceGroup.group= "question"; }
	    		else if (iGroup==2) { applianceGroup.group= "auto"; }
	    		else if (iGroup==3) { applianceGroup.group= "self_training"; }
	    		else if (iGroup==4) { applianceGroup.group= "second_clamp"; }
	    		
				BuildingController.getAppliancesGroup(applianceGroup, new BuildingController.IResposta_GetAppliancesGroup()
				{

					@Override
					public void onSuccess_BC(HashMap<String, ApplianceType> applianceTypes)
					{
						if (iGroup==1) { groupQuestion = true; hashmapQuestion = applianceTypes; }
						else if (iGroup==2) { groupAuto = true; hashmapAuto = applianceTypes;}
						else if (iGroup==3) { groupTraining = true; hashmapTraining = applianceTypes;}
						else if (iGroup==4) { groupClamp = true; hashmapClamp = applianceTypes;}
						checkServerAccess();
					}

					@Override
					public void onFailure_BC(ResponseServices error)
					{
						error(error);
						
					}
				});
			}}).start();
    }

    private void error(final ResponseServices error)
    {
		// Callbacks arrive on worker threads, so closing the indicator and showing the server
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
    
    private synchronized void checkServerAccess()
    {
    	// Called from whichever worker thread finishes a load. It renders only once the appliance
    	// list and all four group maps have arrived. Each loader sets its flag before this call,
    	// and the lock makes the last loader to get here see the flags of all the others.
    	if (buildingRead && groupQuestion && groupAuto && groupTraining && groupClamp)
    	{
    		// Cleared so that a later loader of this round does not build the grid again.
    		buildingRead = false;

    		runOnUiThreadIfAdded(new Runnable() {

    			@Override
    			public void run()
    			{

    				closeLoading();
    				// An empty filtered list shows the no-items text in place of the grid.
    				if (BuildingAppliance.size()==0)
    				{
    					no_items.setVisibility(View.VISIBLE);
    					gridView.setVisibility(View.GONE);
    				}
    				else
    				{
    					no_items.setVisibility(View.GONE);
    					gridView.setVisibility(View.VISIBLE);
    				}
    				// The adapter is rebuilt every round from the current list and all four maps.
    				adapter = new Adapter_Appliance(getActivity(), BuildingAppliance, hashmapQuestion, hashmapAuto, hashmapTraining, hashmapClamp);
    		        gridView.setAdapter(adapter);
    		        
    		        // on scrolling
    		    	gridView.setOnScrollListener(new AbsListView.OnScrollListener()
    		        {
    		            @Override
    		            public void onScrollStateChanged(AbsListView view, int scrollState) { }
    		            
    		            @Override
    		            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    		            {
    		                int currentFirstVisPos = view.getFirstVisiblePosition();
    		                if (currentFirstVisPos > myLastVisiblePos)
    		                {
    		                	
    		                }
    		                if (currentFirstVisPos < myLastVisiblePos)
    		                {
    		                   
    		                }
    		                myLastVisiblePos = currentFirstVisPos;
    		            }
    		        });
    		        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		    	    public void onItemClick(AdapterView<?> parent, View v, int iPosition, long id)
    		    	    {
    		    	    	// The grid position indexes BuildingAppliance directly, because the
    		    	    	// adapter was built from that list.
    		    	    	EditAppliance(iPosition);
    		    	    }
    		    	});
    			}

    			});
    	}
    }
    
    @Override
    public String getGroup(String applianceTypeId)
    {
    	// The maps are tried in the order question, auto, self_training, second_clamp, and the
    	// first one holding the id wins. An id found in none of them, or in a map not loaded yet,
    	// gives the empty string.
    	String groupName = "";
    	
    	if (hashmapQuestion!=null && hashmapQuestion.containsKey(applianceTypeId)) { groupName = "question"; }
		else if (hashmapAuto!=null && hashmapAuto.containsKey(applianceTypeId)) { groupName = "auto"; }
		else if (hashmapTraining!=null && hashmapTraining.containsKey(applianceTypeId)) { groupName = "self_training"; }
		else if (hashmapClamp!=null && hashmapClamp.containsKey(applianceTypeId)) { groupName = "second_clamp"; }
    	
    	return groupName;
    }
    
    private void EditAppliance(int iPosition)
    {
    	// Copies the list into an array in the same order, so the pager opens at iPosition on the
    	// tapped appliance; this fragment becomes the pager's listener.
    	Appliance[] applianceList = new Appliance[BuildingAppliance.size()];
    	int i=0;
    	for (Appliance appliance : BuildingAppliance)
    	{
    		applianceList[i++]=appliance;
    	}
    	
    	FragmentElectrodomesticPager fragment = FragmentElectrodomesticPager.newInstance(iPosition, applianceList);
    	fragment.setCustomEventListener(this);
    	mListener.afegirFragment(fragment);
    }
    

	public boolean IsFragmentVisible()
    {
    	return isVisible();
    }
}
