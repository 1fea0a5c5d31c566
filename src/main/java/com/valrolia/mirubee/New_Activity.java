/*
 * Hosts the main screen: a side navigation drawer, a bottom tab bar and one fragment container
 * whose content is picked by an integer position code in onNavigationDrawerItemSelected. The
 * drawer and the options dialog use the support fragment manager, while every container change and
 * back-stack operation uses the platform fragment manager. Screens opened with afegirFragment
 * stack on top of the current one and stay visible together, and onBackPressed and
 * NewMainFragment_Dissmis inspect those visible fragments to decide between popping and
 * navigating. The selected group or building, read from the shared singleton, decides the first
 * screen and whether the drawer is usable. After a return from the background, onResume re-checks
 * the stored login.
 */
package com.valrolia.mirubee;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrolia.ServicesTools.WifiConfigurationUtilities;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.UserController;
import com.valrolia.model.Building;
import com.valrolia.model.Device;
import com.valrolia.model.Group;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements both the main-fragment listener (stacking and dismissal) and the drawer callbacks, so
 * fragments and the drawer drive navigation through this single activity.
 */
public class New_Activity extends FragmentActivity
        implements NewMainFragment.OnFragmentListener,
                   NavigationDrawerFragmentMenu.NavigationDrawerCallbacks{
    private NavigationDrawerFragmentMenu mNavigationDrawerFragment;
    private FrameLayout icon_menu_left;
    private FrameLayout frmRealTime;
    private FrameLayout FrameGhraphCircular;
    private FrameLayout FrameGhraphBarra;
    private ImageView icon_menu_left_creu;
    private LinearLayout activity_bottom;
    private View activity_line_bottom;
    private DrawerLayout drawer;
    /**
     * Display size in pixels, filled at the end of onCreate; getWidth returns 0 if it is called
     * before onCreate finishes.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Set in onPause so that onResume runs the stored-login check only after the activity has been
     * paused, not on its first resume.
     */
    private boolean goSegonPla = false;
    private TextView txt_real_time;
    private TextView txt_graph_circular;
    /**
     * Weak references to every fragment attached to this activity, so fragments that are gone can
     * be collected; getActiveFragments keeps only those still referenced and visible.
     */
    List<WeakReference<Fragment>> fragList = new ArrayList<WeakReference<Fragment>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published before any navigation runs, because the bottom-tab click handlers read the
        // building through this static reference.
        New_Activity.activityF = this;
        setContentView(R.layout.activity_new_2);

        mNavigationDrawerFragment = (NavigationDrawerFragmentMenu)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer_menu);
        // The drawer must be set up before groupChanged below, which switches the drawer between
        // group and house mode.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer_menu,
                (DrawerLayout) findViewById(R.id.drawer_layout_menu_n));
        icon_menu_left = (FrameLayout) findViewById(R.id.icon_menu_left);
        icon_menu_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNavigationDrawerFragment.openDrawer();
            }
        });
        icon_menu_left_creu = (ImageView) findViewById(R.id.icon_menu_left_creu);
        icon_menu_left_creu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNavigationDrawerFragment.closeDrawer();
            }
        });

        FrameLayout menu_right = (FrameLayout) findViewById(R.id.menu_right);
        // When the language resource is Arabic, the right-hand menu container is aligned to the
        // parent's left edge by adding a rule to its existing RelativeLayout params.
        if (getResources().getString(R.string.settings_language).equalsIgnoreCase("ar")){
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menu_right.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        }


        TextView icon_top_right = (TextView) findViewById(R.id.icon_top_right);
        icon_top_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOpcions();
            }
        });

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout_menu_n);
        // Swaps the open and close icons so only the one that matches the drawer state is shown;
        // slide and state changes are ignored.
        drawer.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                icon_menu_left.setVisibility(View.INVISIBLE);
                icon_menu_left_creu.setVisibility(View.VISIBLE);
            }
            @Override
            public void onDrawerClosed(View drawerView) {
                icon_menu_left.setVisibility(View.VISIBLE);
                icon_menu_left_creu.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }
            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        activity_bottom = (LinearLayout) findViewById(R.id.activity_bottom);
        activity_line_bottom = findViewById(R.id.activity_line_bottom);

        frmRealTime = (FrameLayout) findViewById(R.id.frmRealTime);
        FrameGhraphCircular = (FrameLayout) findViewById(R.id.FrameGhraphCircular);
        FrameGhraphBarra = (FrameLayout) findViewById(R.id.FrameGhraphBarra);

        txt_real_time = (TextView) findViewById(R.id.txt_real_time);
        txt_graph_circular = (TextView) findViewById(R.id.txt_graph_circular);

        frmRealTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each bottom tab navigates only while a building is selected; with none selected
                // the tap does nothing.
                if (SingletonMirubee.getInstance().getBuildingSelected(New_Activity.activityF) != null) {
                    onNavigationDrawerItemSelected(REAL_TIME);
                }
            }
        });

        FrameGhraphCircular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SingletonMirubee.getInstance().getBuildingSelected(New_Activity.activityF) != null) {
                    onNavigationDrawerItemSelected(ENERGY);
                }
            }
        });

        FrameGhraphBarra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SingletonMirubee.getInstance().getBuildingSelected(New_Activity.activityF) != null) {
                    onNavigationDrawerItemSelected(GRAFICA);
                }
            }
        });

        // Picks the first screen; it must follow the view lookups above, because navigation
        // recolours txt_real_time and txt_graph_circular and hideMenuLateral touches the icons and
        // the drawer.
        groupChanged();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
    }

    /**
     * Returns the width recorded in onCreate; it is not refreshed on rotation.
     */
    public int getWidth(){
        return screenWidth;
    }
    @Override
    public void onPause() {
        super.onPause();
        goSegonPla = true;
    }
    @Override
    public void onResume() {
        super.onResume();
        if (goSegonPla){
            goSegonPla = false;
            // The check runs only when no login is under way to the device network; in that case
            // ValidateMail re-validates in the background, with "0" passed as the
            // show-login-on-error flag.
            String[] loadPreferences = CredentialsCheck.loadPreferences(this);
            // Stored preferences hold the user at index 0, the password at 2 and the login type
            // at 3. They need at least four entries, with a non-empty user and password; otherwise
            // the user is sent to login and this activity finishes.
            if (loadPreferences!=null && loadPreferences.length>=4 && loadPreferences[0]!=null && loadPreferences[2]!=null && !loadPreferences[0].equals("") && !loadPreferences[2].equals("")){
                Utils.Escriure("Splash onCreate Preferences");
                String userName = loadPreferences[0];
                String userPassword = loadPreferences[2];
                String userLoginType = loadPreferences[3];
                if (!WifiConfigurationUtilities.getisConnectedWibee()) {
                    String showLoginScreenOnError = "0";
                    new ValidateMail(this, this, null, true).execute(new String[]{userName, userPassword, userLoginType, showLoginScreenOnError});
                }
            } else {
                // With unusable credentials the country list is requested, the login screen is
                // started and this activity is closed.
                UserController.getCountries();
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }
    /**
     * Shows the top-right options as a borderless dialog through the support fragment manager,
     * tagged "dialog".
     */
    private void openOpcions(){
        FragmentOpcionsTopRight mAddImgDialog = FragmentOpcionsTopRight.newInstance();
        mAddImgDialog.setStyle(R.style.Dialog_No_Border, R.style.Dialog_No_Border);
        mAddImgDialog.show(getSupportFragmentManager(), "dialog");
    }
    @Override
    public void onBackPressed(){
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_menu_n);
        if (drawer.isDrawerOpen(Gravity.START)) drawer.closeDrawer(Gravity.START);
        else {
            // The list follows attach order, so index 0 is the earliest attached visible fragment
            // and the last index is the most recently stacked one.
            List<NewMainFragment> mainFragments = getMainFragments();
            boolean realTime = false;
            if (mainFragments != null && mainFragments.size()>1) {
                if (mainFragments.get(mainFragments.size() - 1) instanceof FragmentApplianceChannel) MyPopBackStack(mainFragments);
                else if (mainFragments.get(0) instanceof FragmentMedidorPager) onNavigationDrawerItemSelected(MEDIDORES);
                else if (mainFragments.get(0) instanceof FragmentRealTimePager) super.onBackPressed();
                else MyPopBackStack(mainFragments);
            } else {
                if (mainFragments!= null && mainFragments.size()>0){
                    Fragment fragment = mainFragments.get(0);
                    if (fragment instanceof FragmentRealTimePager) realTime = true;
                } else {
                    // Nothing visible: let the system handle the back press
                    realTime = true;
                }
                if (!realTime){
                    onNavigationDrawerItemSelected(REAL_TIME);
                }else {
                    super.onBackPressed();
                }
            }
        }
    }
    @Override
    public void NewMainFragment_Dissmis() {
        List<NewMainFragment> mainFragments = getMainFragments();
        if (mainFragments!= null && mainFragments.size()>1){
            MyPopBackStack(mainFragments);
        }
    }
    /**
     * Pops the top entry of the platform back stack, which afegirFragment created; the list
     * argument is not read.
     */
    private void MyPopBackStack(List<NewMainFragment> mainFragments){
        getFragmentManager().popBackStack();
    }
    /////////////////////
    //MENU LATERAL//
    ////////////////
    public void updateTextHouse(String nameHouse, String nameTown){
        mNavigationDrawerFragment.updateTextHouse(nameHouse, nameTown);
    }

    /**
     * A selected group takes priority: the drawer goes into group mode, shows only the group name
     * and opens the group real-time view; otherwise the building logic in houseChanged runs.
     */
    public void groupChanged(){
        Group groupSelected = SingletonMirubee.getInstance().getGroupSelected();
        if (groupSelected != null) {
            mNavigationDrawerFragment.modeGrupo(true);
            updateTextHouse(groupSelected.getName(), "");
            onNavigationDrawerItemSelected(REAL_TIME);
        } else {
            houseChanged();
        }
    }

    /**
     * A building with at least one meter opens real time, one with a null or empty meter list
     * opens the meter list, and with no building the buildings list opens with the drawer locked.
     * For example, a building whose meters list is empty lands on MEDIDORES.
     */
    public void houseChanged() {
        mNavigationDrawerFragment.modeGrupo(false);
        Building buildingSelected = SingletonMirubee.getInstance().getBuildingSelected(this);
        if (buildingSelected != null) {
            // The subtitle joins country and postal code, for example a country of "ES" and a code
            // of "08001" give "ES - 08001".
            updateTextHouse(buildingSelected.getName(), buildingSelected.getCountry() + " - " + buildingSelected.getPostal_code());
            ArrayList<Device> meters = buildingSelected.meters;
            boolean hasMeters = meters != null && meters.size() > 0;
            if (hasMeters) {
                onNavigationDrawerItemSelected(REAL_TIME);
            } else {
                onNavigationDrawerItemSelected(MEDIDORES);
            }
        } else {
            onNavigationDrawerItemSelected(EDIFICIS);
            hideMenuLateral();
        }
    }
    /**
     * Makes the drawer usable again and shows the bottom tab bar and its separator line.
     */
    public void showMenuLateral(){
        icon_menu_left.setVisibility(View.VISIBLE);
        icon_menu_left_creu.setVisibility(View.INVISIBLE);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        activity_bottom.setVisibility(View.VISIBLE);
        activity_line_bottom.setVisibility(View.VISIBLE);
    }
    /**
     * Hides both drawer icons and locks the drawer closed; the bottom bar keeps its current
     * visibility.
     */
    public void hideMenuLateral(){
        icon_menu_left.setVisibility(View.INVISIBLE);
        icon_menu_left_creu.setVisibility(View.INVISIBLE);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        NewMainFragment fragment = null;
        txt_real_time.setTextColor(getResources().getColor(R.color.Text));
        txt_graph_circular.setTextColor(getResources().getColor(R.color.Text));
        switch (position) {
            case EDIFICIS: fragment = FragmentEdificis.newInstance(); break;
            case MEDIDORES: fragment = FragmentMedidores.newInstance(); break;
            case PREGUNTAS:  fragment = FragmentPreguntas.newInstance(); break;
            case ELECTRODOMESTICO_EDIFICIO: fragment = FragmentApplianceBuilding.newInstance(); break;
            case UBICACIO: {
                boolean makeDefaultButtonLocation = SingletonMirubee.getInstance().getBuildingSelected(this) != null;
                // The argument is true only when no building is selected.
                fragment = FragmentUbicacio.newInstance(!makeDefaultButtonLocation);
                break;
            }
            case PERMISOS:{
                // The web-view cases build a login-redirect URL from the session token and the
                // selected building's id, then show it in a web fragment titled with the given
                // string.
                String id_building = SingletonMirubee.getInstance().getBuildingSelected(this).getBuildingID_String();
                StringBuffer rawDataURLRequest = new StringBuffer("");
                String tokenSession = SingletonMirubee.getInstance().tockenSession();
                // The web screens log in with the session token in the path and open the page
                // given in page_redirect. For example, building "42" with the tariff page gives
                // "?page_redirect=/buildings/42/tariff/&params=no_header".
                rawDataURLRequest.append("https://app.meterhub.example/web_front/index.php/login/redirect/authorization_token/"+tokenSession);
                rawDataURLRequest.append("?page_redirect=/buildings/"+id_building+"/roles/&params=no_header");
                fragment = Fragment_Web_View.newInstance(rawDataURLRequest.toString(), this.getString(R.string.menuPermissions));
                break;
            }
            case EVENTOS:{
                String id_building = SingletonMirubee.getInstance().getBuildingSelected(this).getBuildingID_String();
                StringBuffer rawDataURLRequest = new StringBuffer("");
                String tokenSession = SingletonMirubee.getInstance().tockenSession();
                String userID = SingletonMirubee.getInstance().userData().getUserID_String();
                rawDataURLRequest.append("https://app.meterhub.example/web_front/index.php/login/redirect/authorization_token/"+tokenSession);
                rawDataURLRequest.append("?page_redirect=/buildings/"+id_building+"/events/&params=no_header");
                fragment = Fragment_Web_View.newInstance(rawDataURLRequest.toString(), this.getString(R.string.single_events));
                break;
            }
            case COMO_AHORRAR: {
                String id_building = SingletonMirubee.getInstance().getBuildingSelected(this).getBuildingID_String();
                StringBuffer rawDataURLRequest = new StringBuffer("");
                String tokenSession = SingletonMirubee.getInstance().tockenSession();
                rawDataURLRequest.append("https://app.meterhub.example/web_front/index.php/login/redirect/authorization_token/" + tokenSession);
                rawDataURLRequest.append("?page_redirect=/buildings/" + id_building + "/tariff_tips/&params=no_header");
                fragment = Fragment_Web_View.newInstance(rawDataURLRequest.toString(), this.getString(R.string.menuSaveCost));
                break;
            }
            case GRUPOS:{
                fragment = FragmentGrupos.newInstance();
                break;
            }
            case EDITAR_GRUPO: {
                fragment = FragmentGrupo.newInstance(false);
                break;
            }
            case SELECT_UBICACION_GRUPO: {
                fragment = FragmentGrupoSelectBuilding.newInstance();
                break;
            }
            case TARIFA: {
                String id_building = SingletonMirubee.getInstance().getBuildingSelected(this).getBuildingID_String();
                StringBuffer rawDataURLRequest = new StringBuffer("");
                String tokenSession = SingletonMirubee.getInstance().tockenSession();
                rawDataURLRequest.append("https://app.meterhub.example/web_front/index.php/login/redirect/authorization_token/"+tokenSession);
                rawDataURLRequest.append("?page_redirect=/buildings/"+id_building+"/tariff/&params=no_header");
                fragment = Fragment_Web_View.newInstance(rawDataURLRequest.toString(), this.getString(R.string.menu_tarifa));
                break;
            }
            case FACTURA: {
                StringBuffer rawDataURLRequest = new StringBuffer("");
                // A positive selected-group id shows the group's invoices; otherwise the selected
                // building's invoices are shown.
                if (SingletonMirubee.getInstance().groupSelected>0){
                    String idGroup = ""+ SingletonMirubee.getInstance().groupSelected;
                    String tokenSession = SingletonMirubee.getInstance().tockenSession();
                    rawDataURLRequest.append("https://app.meterhub.example/web_front/index.php/login/redirect/authorization_token/"+tokenSession);
                    rawDataURLRequest.append("?page_redirect=/building_groups/"+idGroup+"/partner_group_invoices/&params=no_header");
                } else {
                    String id_building = SingletonMirubee.getInstance().getBuildingSelected(this).getBuildingID_String();
                    String tokenSession = SingletonMirubee.getInstance().tockenSession();
                    rawDataURLRequest.append("https://app.meterhub.example/web_front/index.php/login/redirect/authorization_token/"+tokenSession);
                    rawDataURLRequest.append("?page_redirect=/buildings/"+id_building+"/partner_invoice/&params=no_header");
                }
                fragment = Fragment_Web_View.newInstance(rawDataURLRequest.toString(), this.getString(R.string.invoice_menu));
                break;
            }
            case CONFIGURAR_CUENTA:
            {
                fragment = FragmentConfigurarCuenta.newInstance();
                break;
            }
            case REAL_TIME:
            // Real time is also the default. With a group selected, a single group view starts
            // polling before it is committed; otherwise the per-building pager is used.
            default: {
                Group groupSelected = SingletonMirubee.getInstance().getGroupSelected();
                if (groupSelected != null) {
                    FragmentRealTime fragmentRealTime = FragmentRealTime.newInstanceByGroup();
                    fragment = fragmentRealTime;
                    fragmentRealTime.startPolling();
                    txt_real_time.setTextColor(getResources().getColor(R.color.EnllaçosElementsActius));
                } else {
                    fragment = FragmentRealTimePager.newInstance();
                    txt_real_time.setTextColor(getResources().getColor(R.color.EnllaçosElementsActius));
                }
                break;
            }
            case ENERGY: {
                fragment = FragmentEnergy.newInstance();
                txt_graph_circular.setTextColor(getResources().getColor(R.color.EnllaçosElementsActius));
                break;
            }
            case GRAFICA_SOLAR:{
                // Both chart codes open a separate activity and leave fragment null, so the
                // container and its back stack stay unchanged.
                startActivity(new Intent(this, Activity_Grafica_Barra_Solar.class));
                break;
            }
            case GRAFICA:{
                startActivity(new Intent(this, Activity_Grafica_Barra.class));
                break;
            }
            case SOLAR_INSTRUCCION:{
                fragment = FragmentSolarEmpty.newInstance();
                break;
            }
        }
        // Drawer navigation pops any stacked screens' history, then replaces the container
        // without a back-stack entry.
        if(fragment != null) {
            // Popping inclusively from a null name clears every entry, so screens added by
            // afegirFragment cannot reappear after drawer navigation.
            FragmentManager fm = getFragmentManager();
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.replace(R.id.container, fragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Replaces the container with the solar instructions screen after 500 ms, on the looper of the
     * thread that calls this. Unlike drawer navigation, it leaves the back stack as it is.
     */
    public void showSolarInstructionsScreen() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                FragmentSolarEmpty fragment = FragmentSolarEmpty.newInstance();
                FragmentManager fm = getFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.replace(R.id.container, fragment);
                fragmentTransaction.commit();
            }
        }, 500);
    }

    /**
     * Holds the most recently created instance of this activity; it is reassigned on every
     * onCreate.
     */
    static public New_Activity activityF;//Activity actual.
    /**
     * Drawer and tab position codes for onNavigationDrawerItemSelected; their values have gaps,
     * and the bottom tabs use the 100-plus range.
     */
    static final int EDIFICIS = 0;
    static final int MEDIDORES = 1;
    static final int PREGUNTAS = 3;
    static final int ELECTRODOMESTICO_EDIFICIO = 4;
    static final int UBICACIO = 5;
    static final int PERMISOS = 6;
    static final int EVENTOS = 7;
    static final int COMO_AHORRAR = 2;
    static final int CONFIGURAR_CUENTA = 10;
    static final int TARIFA = 12;
    static final int GRUPOS = 13;
    static final int FACTURA = 14;
    static final int SELECT_UBICACION_GRUPO = 16;
    static final int EDITAR_GRUPO = 15;
    static final int SOLAR_INSTRUCCION = 20;
    static final int REAL_TIME = 100;
    static final int ENERGY = 101;
    static final int GRAFICA = 102;
    static final int GRAFICA_SOLAR = 103;

    // Stack
    @Override
    public void canviFragment(NewMainFragment fragment) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void afegirFragment(NewMainFragment fragment) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.add(R.id.container, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void desempilarInstall() {
        List<NewMainFragment> mainFragments = getMainFragments();
        for (NewMainFragment f : mainFragments) {
            if (f instanceof NewMainFragment_Instal) {
                f.MyDissmis();
            }
        }
    }

    /**
     * Never returns null, because getActiveFragments always returns a list; the result is empty
     * when no main fragment is visible.
     */
    private List<NewMainFragment> getMainFragments() {
        List<Fragment> fragments = getActiveFragments();
        List<NewMainFragment> mainFragments = null;
        if (fragments != null){
            mainFragments = new ArrayList<NewMainFragment>();
            for (Fragment f : fragments) {
                if (f instanceof NewMainFragment) mainFragments.add((NewMainFragment)f);
            }
        }
        return mainFragments;
    }

    @Override
    public void onAttachFragment(Fragment fragment){
        // Records each fragment attached to this activity; entries are kept after their fragments
        // go away, and getActiveFragments skips those.
        fragList.add(new WeakReference(fragment));
    }

    /**
     * Keeps attach order and returns only referents that are still alive and currently visible.
     */
    public List<Fragment> getActiveFragments() {
        ArrayList<Fragment> ret = new ArrayList<Fragment>();
        for(WeakReference<Fragment> ref : fragList) {
            Fragment f = ref.get();
            if(f != null) {
                if(f.isVisible()) {
                    ret.add(f);
                }
            }
        }
        return ret;
    }


    /**
     * Public codes in a range separate from the drawer positions; the switch has no case for them,
     * so passing one to onNavigationDrawerItemSelected shows real time.
     */
    public static final int FRAG_INSTALACION0 = 1005;
    public static final int FRAG_DEVICE_CONFIGURED = 1006;
    public static final int FRAG_UPDATE_FIRMWARE = 1007;
    public static final int FRAG_RECONFIGURE_WIFI = 1008;
}
