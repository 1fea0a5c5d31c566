/*
 * Drives the app's side navigation menu. onCreateView inflates the menu and styles most rows with
 * an icon glyph and font via CustomMenu. It also wires the header and row clicks to GoTo, which
 * closes the drawer and passes a screen position to the host activity through
 * NavigationDrawerCallbacks. onAttach requires the host activity to implement that interface. The
 * host must call setUp with its DrawerLayout before any row is tapped or the drawer is opened or
 * closed. modeGrupo swaps between building rows and group rows, and the solar row first checks on
 * a background thread whether the selected building has a solar panel.
 */
package com.valrolia.mirubee;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.BuildingController;
import com.valrolia.model.Appliance;
import com.valrolia.model.Building;
import com.valrolia.model.Channel;
import com.valrolia.model.Device;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment used for managing the navigation drawer interactions.
 */
public class NavigationDrawerFragmentMenu extends Fragment {

	/**
	 * Remember the position of the selected item.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	/**
	 * Preference key read in onCreate; this fragment only reads it and never writes it.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

	private boolean mUserLearnedDrawer;

	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	private NavigationDrawerCallbacks mCallbacks;

	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Set by setUp; GoTo, openDrawer and closeDrawer all dereference it, so setUp must run before
	 * any of them.
	 */
	private DrawerLayout mDrawerLayout;

	/**
	 * Drawer child found in the activity by setUp; openDrawer and closeDrawer act on this
	 * particular view.
	 */
	private View mFragmentContainerView;

	/**
	 * -1 means no saved position; it changes only when onCreate restores a value, which
	 * onSaveInstanceState writes back.
	 */
	private int mCurrentSelectedPosition = -1;

	private boolean mFromSavedInstanceState;
	/**
	 * rl_building is the header; nav_panel_control_grupo, nav_editar_grupo and
	 * nav_seleccionar_ubicacion_grupo are group-mode rows and the rest are building-mode rows,
	 * toggled by modeGrupo.
	 */
	private LinearLayout nav_ubicacion, nav_tarifa, nav_permisos, nav_panel_control,
            nav_como_ahorrar, nav_factura, nav_electrodomestico, nav_medidores, nav_preguntas, nav_solar, nav_eventos,
            rl_building, nav_panel_control_grupo, nav_editar_grupo, nav_seleccionar_ubicacion_grupo;
	/**
	 * icona shows the mode glyph set by modeGrupo; the two header texts are filled by
	 * updateTextHouse.
	 */
	private TextView icona, house_title, house_subtitle;
	/**
	 * Implemented by the host activity, as onAttach enforces; receives the screen position chosen
	 * in the menu.
	 */
	public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read in the flag indicating whether or not the user has demonstrated
        // awareness of the drawer.
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// Defaults to true when the preference was never stored.
		mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, true);

		if (savedInstanceState != null) {
			// Restoring after recreation; mFromSavedInstanceState records that the position came
			// from saved state.
			mCurrentSelectedPosition = savedInstanceState
					.getInt(STATE_SELECTED_POSITION);
			mFromSavedInstanceState = true;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Lets the fragment take part in the options menu, though its onCreateOptionsMenu adds no
		// items.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_navigation_drawer_menu,
				container, false);

		// Every view field is assigned here, so modeGrupo and updateTextHouse only work once
		// onCreateView has run.
		icona = (TextView) view.findViewById(R.id.icona);
        rl_building = (LinearLayout) view.findViewById(R.id.rl_building);
        house_title = (TextView) view.findViewById(R.id.house_title);
        house_subtitle = (TextView) view.findViewById(R.id.house_subtitle);
        
        nav_panel_control = (LinearLayout) view.findViewById(R.id.nav_panel_control);
        nav_como_ahorrar = (LinearLayout) view.findViewById(R.id.nav_como_ahorrar);
        nav_electrodomestico = (LinearLayout) view.findViewById(R.id.nav_electrodomestico);
        nav_ubicacion = (LinearLayout) view.findViewById(R.id.nav_ubicacion);
        nav_medidores = (LinearLayout) view.findViewById(R.id.nav_medidores);
        nav_tarifa = (LinearLayout) view.findViewById(R.id.nav_tarifa);
        nav_permisos = (LinearLayout) view.findViewById(R.id.nav_permisos);
        nav_preguntas = (LinearLayout) view.findViewById(R.id.nav_preguntas);
        nav_solar = (LinearLayout) view.findViewById(R.id.nav_solar);
        nav_eventos = (LinearLayout) view.findViewById(R.id.nav_eventos);
        nav_factura = (LinearLayout) view.findViewById(R.id.nav_factura);
        nav_panel_control_grupo = (LinearLayout) view.findViewById(R.id.nav_panel_control_grupo);
        nav_editar_grupo = (LinearLayout) view.findViewById(R.id.nav_editar_grupo);
        nav_seleccionar_ubicacion_grupo = (LinearLayout) view.findViewById(R.id.nav_seleccionar_ubicacion_grupo);
        
        // Each call gives a row its label, a glyph drawn in the named asset font and a glyph size
        // in dp; the solar row gets no CustomMenu call.
        CustomMenu(nav_panel_control, getString(R.string.menuControlPanel), "z", "MirubeeSet.ttf", 25);
        CustomMenu(nav_como_ahorrar, getString(R.string.menuSaveCost), "\uf155", "fontawesome-webfont.ttf", 14);
        CustomMenu(nav_electrodomestico, getString(R.string.appliances), "D", "MirubeeSet.ttf", 17);
        CustomMenu(nav_ubicacion, getString(R.string.menuEditPlace), "\uf041", "fontawesome-webfont.ttf", 17);
        CustomMenu(nav_medidores, getString(R.string.meterTitle), "H", "MirubeeSet.ttf", 20);
        CustomMenu(nav_tarifa, getString(R.string.menu_tarifa), "\uf15c", "fontawesome-webfont.ttf", 16);
        CustomMenu(nav_eventos, getString(R.string.single_events), "\uf0f3", "fontawesome-webfont.ttf", 16);
        CustomMenu(nav_permisos, getString(R.string.menuPermissions), "\uf0c0", "fontawesome-webfont.ttf", 16);
        CustomMenu(nav_preguntas, getString(R.string.menuQuestions), "\uf059", "fontawesome-webfont.ttf", 20);
        CustomMenu(nav_factura, getString(R.string.invoice_menu), "\uf15c", "fontawesome-webfont.ttf", 16);


        
        // Group-mode rows, shown by modeGrupo(true) and hidden by modeGrupo(false).
        CustomMenu(nav_panel_control_grupo, getString(R.string.panel_control_grupo), "z", "MirubeeSet.ttf", 25);
        CustomMenu(nav_editar_grupo, getString(R.string.editar_grupo), "\uf044", "fontawesome-webfont.ttf", 20);
        CustomMenu(nav_seleccionar_ubicacion_grupo, getString(R.string.seleccionar_ubicacion_grupo_menu), "\uf015", "fontawesome-webfont.ttf", 20);

        // GoTo takes the host activity's screen positions. The header opens the groups when a
        // group is selected (groupSelected > 0), otherwise the buildings.
        rl_building.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(SingletonMirubee.getInstance().groupSelected > 0){
					GoTo(New_Activity.GRUPOS);
				}else{
					GoTo(New_Activity.EDIFICIS);
				}
			}
		});
        
        // The building and group control panels both open real time.
        nav_panel_control.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GoTo(New_Activity.REAL_TIME);	
			}
		});
        
        nav_como_ahorrar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GoTo(New_Activity.COMO_AHORRAR);
			}
		});
        
        nav_electrodomestico.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GoTo(New_Activity.ELECTRODOMESTICO_EDIFICIO);
			}
		});
        
        nav_ubicacion.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GoTo(New_Activity.UBICACIO);
			}
		});      
        
        nav_medidores.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GoTo(New_Activity.MEDIDORES);
			}
		});
        
        nav_tarifa.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GoTo(New_Activity.TARIFA);
			}
		});
        
        nav_permisos.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GoTo(New_Activity.PERMISOS);
			}
		});
        
        nav_preguntas.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GoTo(New_Activity.PREGUNTAS);
			}
		});
       
        // Unlike the other rows, solar does not navigate directly; showSolar picks the target
        // screen after an asynchronous check.
        nav_solar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSolar();
            }
        });

        nav_factura.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GoTo(New_Activity.FACTURA);
			}
		});
        
        nav_eventos.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GoTo(New_Activity.EVENTOS);
			}
		});
        
        //Group options selector
        nav_panel_control_grupo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GoTo(New_Activity.REAL_TIME);	
			}
		});
        
        nav_editar_grupo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GoTo(New_Activity.EDITAR_GRUPO);	
			}
		});
        
        nav_seleccionar_ubicacion_grupo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GoTo(New_Activity.SELECT_UBICACION_GRUPO);	
			}
		});

		return view;
	}
	
	/**
	 * Fetches the selected building's appliances on a background thread. It opens the solar chart if
	 * any channel of any meter references a "solar_panel" appliance, otherwise the solar
	 * instructions. Nothing happens if
	 * no building is selected, if the list is null, if the request fails, or if the drawer has
	 * left its activity by then.
	 */
	private void showSolar() {
		// The building and its id are captured as finals, so the worker thread uses this snapshot
		// even if the selection changes while the request runs.
		final Building selected_building = SingletonMirubee.getInstance().getBuildingSelected(getActivity());
		if (selected_building != null) {
			final String buildingId = selected_building.getBuildingID_String();
			// A separate thread makes the request, so the click handler returns at once.
			new Thread(new Runnable() {
				@Override
				public void run() {
					BuildingController.getBuildingAppliances(buildingId, new BuildingController.IResposta_GetBuildingAppliances() {
						@Override
						public void onSuccess_BC(ArrayList<Appliance> listAppliance) {
							if (listAppliance != null && getActivity() != null) {
								// Indexed by applianceId so each channel reference is a single
								// lookup; e.g. appliances 3 and 7, where only 7 has type
								// solar_panel, give the map {7}, and a channel listing [3, 7] then
								// matches on 7 and opens the solar chart.
								HashMap<Integer, Appliance> solarAppliances = new HashMap<>();
								for (int i=0; i < listAppliance.size(); i++) {
									Appliance app = listAppliance.get(i);
									// Null type ids are skipped before equals, and only the exact
									// string solar_panel counts.
									if ((app.applicanceTypeId != null) && (app.applicanceTypeId.equals("solar_panel"))) {
										solarAppliances.put(app.applianceId, app);
									}
								}
								// Meters, channels and channel appliance lists are each checked
								// for null and empty; a building with none of them falls through
								// to the instructions screen.
								if ((selected_building.meters != null) && (selected_building.meters.size() > 0)) {
									for (Device meter : selected_building.meters) {
										if ((meter.channels != null) && (meter.channels.size() > 0)) {
											for (Channel channel : meter.channels) {
												if ((channel.appliances != null) && (channel.appliances.size() > 0)) {
													for (Integer id : channel.appliances) {
														if (solarAppliances.containsKey(id.intValue())) {
															//There is a solar panel on this building
															getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    GoTo(New_Activity.GRAFICA_SOLAR); //Mostrar dades
                                                                }
                                                            });
														// Returning on the first match opens only one screen
														// and skips the fallback below.
														return;
														}
													}
												}
											}
										}
									}

								}
								// Within this branch, reached only when no channel of any meter
								// references a solar appliance.
								getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        GoTo(New_Activity.SOLAR_INSTRUCCION); //No solar panel
                                    }
                                });
							}
						}

						@Override
						public void onFailure_BC(ResponseServices response) {

						}
					});
				}
			}).start();
		}
	}

	/**
	 * Group mode swaps the header glyph, hides the subtitle and shows only the three group rows;
	 * building mode restores the subtitle and building rows and hides the group rows. The invoice
	 * and solar rows are set to GONE in both branches.
	 */
	public void modeGrupo(boolean isGroup){
		if(isGroup){
			icona.setText("\uf0f7");
			house_subtitle.setVisibility(View.GONE);
			
			nav_panel_control.setVisibility(View.GONE);
	        nav_como_ahorrar.setVisibility(View.GONE);
	        nav_electrodomestico.setVisibility(View.GONE);
	        nav_ubicacion.setVisibility(View.GONE);
	        nav_medidores.setVisibility(View.GONE);
	        nav_tarifa.setVisibility(View.GONE);
	        nav_permisos.setVisibility(View.GONE);
	        nav_preguntas.setVisibility(View.GONE);
	        nav_solar.setVisibility(View.GONE);
	        nav_eventos.setVisibility(View.GONE);
	        nav_panel_control_grupo.setVisibility(View.VISIBLE);
	        nav_editar_grupo.setVisibility(View.VISIBLE);
	        nav_seleccionar_ubicacion_grupo.setVisibility(View.VISIBLE);
	        
	        nav_factura.setVisibility(View.GONE);
		}else{
			icona.setText("\uf015");
			house_subtitle.setVisibility(View.VISIBLE);
			
			nav_panel_control.setVisibility(View.VISIBLE);
	        nav_como_ahorrar.setVisibility(View.VISIBLE);
	        nav_electrodomestico.setVisibility(View.VISIBLE);
	        nav_ubicacion.setVisibility(View.VISIBLE);
	        nav_medidores.setVisibility(View.VISIBLE);
	        nav_tarifa.setVisibility(View.VISIBLE);
	        nav_permisos.setVisibility(View.VISIBLE);
	        nav_preguntas.setVisibility(View.VISIBLE);
	        nav_factura.setVisibility(View.GONE);
	        nav_eventos.setVisibility(View.VISIBLE);
	        nav_solar.setVisibility(View.GONE);
	        nav_panel_control_grupo.setVisibility(View.GONE);
	        nav_editar_grupo.setVisibility(View.GONE);
	        nav_seleccionar_ubicacion_grupo.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets both header lines; in group mode modeGrupo hides the subtitle, so only the title is
	 * visible.
	 */
	public void updateTextHouse(String title, String subTitle){
		house_title.setText(title);
		house_subtitle.setText(subTitle);
	}

	/**
	 * The drawer is told to close before the host is notified; after onDetach mCallbacks is null,
	 * so only the drawer closes.
	 */
	private void GoTo(int iFragment){
		mDrawerLayout.closeDrawers();
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(iFragment);
        }
	}
	
	/**
	 * Looks up icona and text inside the given row rather than the whole menu, so each row layout
	 * must contain both ids. The font is loaded from assets on every call, and the size unit is
	 * density-independent pixels.
	 */
	private void CustomMenu(LinearLayout item, String title, String icon, String fontName, float size) {
        TextView textIcon = (TextView) item.findViewById(R.id.icona);
        TextView textText = (TextView) item.findViewById(R.id.text);
        textIcon.setText(icon);
        textText.setText(title);

        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), fontName);
        textIcon.setTypeface(font);
        textIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

	/**
	 * Users of this fragment must call this method to set up the navigation
	 * drawer interactions.
	 * 
	 * @param fragmentId
	 *            The android:id of this fragment in its activity's layout.
	 * @param drawerLayout
	 *            The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// Searches the activity's view tree, so the activity layout must already be inflated when
		// this runs.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
	}

	public void openDrawer() {
        // Acts only on this fragment's drawer, unlike GoTo, which closes every drawer in the
        // layout.
        mDrawerLayout.openDrawer(mFragmentContainerView);
    }
	
	public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
            // Turns a missing interface into a ClassCastException with a clearer message at attach
            // time.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
			throw new ClassCastException(
					"Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so GoTo no longer calls into an activity the fragment has left.
		mCallbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves -1 unless a position was restored earlier, since nothing else in this class
		// changes the value.
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}
}
