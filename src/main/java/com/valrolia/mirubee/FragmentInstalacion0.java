/*
 * Lets the user pick which device type to install and moves on to the matching next step. The grid
 * is built from the shared SingletonMirubee device type list, leaving out the type whose id equals
 * Constants.mirubeeV1TypeId; that type is offered through its own layout, which becomes visible
 * when it is present. Choosing any type stores it as the singleton's device type configuration and
 * pushes the next install fragment through mListener, with the three-phase type asking for
 * confirmation in a dialog first. The grid adapter and the item click handler share the
 * ArrDeviceType list, so a grid position is always an index into that list.
 */
package com.valrolia.mirubee;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.model.DeviceType;

import java.util.ArrayList;

public class FragmentInstalacion0 extends NewMainFragment_Instal{

    //variables
    private int currentScreen;
    private LinearLayout mirubeeLayout;
    private RelativeLayout lyt_mirubox_v1;

    //others
    private ArrayList<DeviceType> ArrDeviceType;
    private GridView gridview;
    private TextView txt_abrir_manual;


    /**
     * The argument bundle is left empty; this fragment reads no arguments back.
     */
    public static FragmentInstalacion0 newInstance() {
        FragmentInstalacion0 fragment = new FragmentInstalacion0();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((MirubeeApplication) getActivity().getApplication()).sendTracker("Selección instalación dispositivo");
        View rootView = inflater.inflate(R.layout.fragment_instalacion0, container, false);

        currentScreen = 0;

        lyt_mirubox_v1 =  (RelativeLayout) rootView.findViewById(R.id.lyt_mirubox_v1);
        // Hidden first so loadScreenInformation can make it visible. Doing this after that call
        // would hide it again.
        lyt_mirubox_v1.setVisibility(View.GONE);


        mirubeeLayout = (LinearLayout) rootView.findViewById(R.id.mirubeeLayout);
        // Looks up the V1 type by scanning the whole singleton list; the loop does not stop at a
        // match, so with duplicate ids the last one wins, and when there is no match the tap does
        // nothing.
        mirubeeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    DeviceType mirubeeType = null;
                    Utils.Escriure("INSTALL NAVEGACIO CLICK mirubeeV1TypeId");
                    for (DeviceType dt : SingletonMirubee.getInstance().deviceTypes) {
                        if (dt.type_id != null && dt.type_id.equals(Constants.mirubeeV1TypeId))
                            mirubeeType = dt;
                    }
                    if (mirubeeType != null) {
                        SingletonMirubee.getInstance().setDeviceTypeConfiguration(mirubeeType);

                        Utils.Escriure("INSTALL NAVEGACIO CLICK mirubeeV1TypeId FragmentInstalacion1 -- ");
                        // The V1 path opens FragmentInstalacion1 directly, without the WiBeee
                        // check that nextScreen makes.
                        FragmentInstalacion1 fr_instal = FragmentInstalacion1.newInstance(false);
                        mListener.afegirFragment(fr_instal);
                    }
                } catch (Exception e) {
                }
            }
        });

        gridview = (GridView) rootView.findViewById(R.id.gridview);
        loadScreenInformation();

        txt_abrir_manual = (TextView) rootView.findViewById(R.id.btnOpenManual);
        txt_abrir_manual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://home.vendor.example/installation_guide/"));
                startActivity(browse);
            }
        });

        // The link text is trimmed and replaced by a spanned copy, so the underline covers exactly
        // the visible characters from index 0 to its length.
        SpannableString content = new SpannableString(txt_abrir_manual.getText().toString().trim());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        txt_abrir_manual.setText(content);

        // An empty listener still makes the root clickable, so taps on blank areas are consumed by
        // this view instead of reaching views underneath it.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        return rootView;
    }



    private void loadScreenInformation(){

        // The list is rebuilt on each call so that positions always match the adapter created
        // below.
        ArrDeviceType = new ArrayList<DeviceType>();
        for(DeviceType dt: SingletonMirubee.getInstance().deviceTypes){

            // Entries with a null type_id also fall into the else branch, so they are left out of
            // the grid and also make the V1 layout visible.
            if(dt.type_id != null && !dt.type_id.equals(Constants.mirubeeV1TypeId)){
                ArrDeviceType.add(dt);
            }else{
                lyt_mirubox_v1.setVisibility(View.VISIBLE);
            }

        }

        // The adapter receives the filtered list, so positions are not indexes into the singleton
        // list: with singleton types [V1, A, B] the grid holds [A, B], and position 0 is A.
        Adapter_DeviceInstall adapter = new Adapter_DeviceInstall(getActivity(), getResources(), ArrDeviceType);
        gridview.setAdapter(adapter);


        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                Utils.Escriure("INSTALL NAVEGACIO CLICK");

                DeviceType dt = ArrDeviceType.get(position);
                // The three-phase type needs the user to confirm the warning before configuration
                // goes on; every other type continues at once.
                if (dt.type_id != null && dt.type_id.equals(Constants.mirubeeV2TriTypeId)) {
                    Utils.Escriure("INSTALL NAVEGACIO openFragmentMirubox_tri_aviso");
                    openFragmentMirubox_tri_aviso(position);
                } else {
                    continueConfiguration(position);
                }


            }
        });
    }

    /**
     * The dialog cannot be cancelled by back or outside taps, so only OK, which continues with the
     * same position, or Cancel, which leaves the user on the grid, closes it.
     */
    private void openFragmentMirubox_tri_aviso(final int position){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getResources().getString(R.string.txt_mirubox_tri_warning));

        builder.setCancelable(false);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                continueConfiguration(position);


            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });


        // The message TextView can only be found after show() has created the dialog's views, so
        // the centring and font must be applied after this call.
        AlertDialog d = builder.show();
        TextView messageText = (TextView) d.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        Typeface robotoRegular = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Regular.ttf");
        messageText.setTypeface(robotoRegular);
        d.show();

    }

    @Override
    public boolean IsFragmentVisible() {
        return isVisible();
    }

    /**
     * position must be a valid index into ArrDeviceType, which means loadScreenInformation must
     * already have filled it.
     */
    public void continueConfiguration(int position){
        DeviceType selectedDevice = ArrDeviceType.get(position);
        //Guardamos el deviceTypeConfiguration.
        SingletonMirubee.getInstance().setDeviceTypeConfiguration(selectedDevice);
        nextScreen();
    }

    public void nextScreen(){

        // Setting the step to 1 selects the branch below that picks the next screen for the stored
        // device type.
        currentScreen = 1;

        switch(currentScreen){
            case 1:
                // WiBeee devices go to FragmentInstalacion1b and all other types go to
                // FragmentInstalacion1, both created with reconfigurarWifiState set to false.
                if(SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice()) {
                    Utils.Escriure("INSTALL NAVEGACIO nextScreen 1 - 1b");
                    FragmentInstalacion1b fr_instal1_b = FragmentInstalacion1b.newInstance(false);
                    mListener.afegirFragment(fr_instal1_b);
                }else{
                    Utils.Escriure("INSTALL NAVEGACIO nextScreen 1 - 1normal");
                    FragmentInstalacion1 fr_instal1 = FragmentInstalacion1.newInstance(false);
                    mListener.afegirFragment(fr_instal1);
                }
                break;

            case 2:
                if(SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice()) {

                    FragmentInstalacion3 fr_instal3 = FragmentInstalacion3.newInstance("no es crida aki",false);
                    mListener.afegirFragment(fr_instal3);
                }
                break;

            case 3:
                break;

            default:
                if(mListener != null)
                    mListener.desempilarInstall();

                break;
        }






    }


}
