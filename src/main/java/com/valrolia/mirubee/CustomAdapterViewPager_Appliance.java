/*
 * ViewPager adapter that shows one FragmentApplianceBuildingEdit per appliance, each hosted inside
 * its own page view. instantiateItem inflates a page, gives its frame a fresh view id, adds the
 * fragment there through the supplied FragmentManager and stores the fragment in the page's tag;
 * destroyItem removes both. The adapter is also the fragments' event listener and forwards close,
 * navigation and group-lookup calls to an optional listener set by setCustomEventListener.
 */
package com.valrolia.mirubee;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.valrolia.model.Appliance;

import java.util.ArrayList;
import java.util.List;

public class CustomAdapterViewPager_Appliance extends PagerAdapter implements FragmentApplianceBuildingEdit.IApplianceBuildingEdit {

    Context mContext;
    LayoutInflater mLayoutInflater;
    private List<Appliance> appliances;
    FragmentManager manager ;
    private CustomAdapterViewPager_Appliance_CustomEvent mListener;

    /**
     * Events the pager's owner handles; getGroup maps an appliance type id to a group string.
     */
    interface CustomAdapterViewPager_Appliance_CustomEvent {
        void close_pager();

        void close_and_updateview();

        void GO_Left();

        void GO_Right();

        String getGroup(String applianceTypeId);
    }

    public void setCustomEventListener(CustomAdapterViewPager_Appliance_CustomEvent eventListener) {
        mListener = eventListener;
    }


    public CustomAdapterViewPager_Appliance( Context context, FragmentManager manager) {
        this.mContext = context;
        this.manager =  manager;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.appliances = new ArrayList<Appliance>();
    }
    /**
     * Appends rather than replaces, so two calls show both arrays; the pager is then told that the
     * count changed.
     */
    public void addAll(Appliance[] as)
    {
        for(Appliance a: as)
            this.appliances.add(a);
        this.notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return appliances.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so identity is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.item_pager, container, false);

        FrameLayout fl = (FrameLayout) itemView.findViewById(R.id.container_item_pager);
        // Each page gets a new frame id, so every fragment lands in its own page's frame even
        // while several pages are alive.
        int idVista = Utils.getNextIdVista();
        fl.setId(idVista);

        // Edge flags tell the fragment its place. With three appliances, position 0 is first and
        // position 2 is last; a single appliance is both.
        boolean IsFirst = (position == 0);
        boolean IsLast  = (position == appliances.size()-1);
        FragmentApplianceBuildingEdit ItemFragment = FragmentApplianceBuildingEdit.newInstance(appliances.get(position), "", IsFirst, IsLast);
        ItemFragment.setCustomEvent_IEditionAppliance(this);

        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(idVista, ItemFragment);
        transaction.commit();

        container.addView(itemView);
        // The page keeps its fragment, so destroyItem can remove it with the view.
        itemView.setTag(ItemFragment);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Casts to RelativeLayout, so the item_pager root must be one; the fragment to remove
        // comes from the tag set in instantiateItem.
        container.removeView((RelativeLayout) object);
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.remove((Fragment) ((RelativeLayout) object).getTag());
        transaction.commit();
    }

    /**
     * Each event reaches the owner only when a listener is set; otherwise it is dropped.
     */
    @Override
    public void close_pager() {
        if (mListener != null)
            mListener.close_pager();
    }
    @Override
    public void close_and_updateview() {
        if (mListener != null)
            mListener.close_and_updateview();
    }
    @Override
    public void GO_Left() {
        if (mListener != null)
            mListener.GO_Left();
    }
    @Override
    public void GO_Right() {
        if (mListener != null)
            mListener.GO_Right();
    }
    /**
     * Returns an empty string when no listener is set.
     */
    @Override
    public String getGroup(String applianceTypeId){
        if (mListener != null)
            return mListener.getGroup(applianceTypeId);

        return "";
    }
}
