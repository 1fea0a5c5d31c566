/*
 * ViewPager adapter that pages through devices, each shown by a FragmentMedidorDetalle placed in
 * its own page view. Each page gets a fresh frame id, and its fragment is added through the given
 * FragmentManager and kept in the page tag so destroyItem can remove it. Its only events are left
 * and right navigation, which it forwards from the fragments to an optional listener.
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

import com.valrolia.model.Device;

import java.util.ArrayList;
import java.util.List;

public class CustomAdapterViewPager_Mediador extends PagerAdapter implements FragmentMedidorDetalle.CustomFragmentMedidorDetalle_CustomEvent {

    Context mContext;
    LayoutInflater mLayoutInflater;
    private List<Device> devices;
    FragmentManager manager ;
    private CustomAdapterViewPager_Mediador_CustomEvent mListener;

    interface CustomAdapterViewPager_Mediador_CustomEvent {
        void GO_Left();

        void GO_Right();
    }

    public void setCustomEventListener(CustomAdapterViewPager_Mediador_CustomEvent eventListener) {
        mListener = eventListener;
    }

    public CustomAdapterViewPager_Mediador( Context context, FragmentManager manager) {
        this.mContext = context;
        this.manager =  manager;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.devices = new ArrayList<Device>();
    }
    /**
     * Appends the devices to any already held and notifies the pager.
     */
    public void addAll(Device[] ds)
    {
        for(Device d: ds)
            this.devices.add(d);
        this.notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return devices.size();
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
        // A new id per page keeps each fragment in its own page's frame while neighbouring pages
        // are alive.
        int idVista = Utils.getNextIdVista();
        fl.setId(idVista);

        boolean IsFirst = (position == 0);
        // With two devices, position 0 is first and position 1 is last; a single device is both.
        boolean IsLast  = (position == devices.size()-1);
        FragmentMedidorDetalle ItemFragment = FragmentMedidorDetalle.newInstance(devices.get(position), IsFirst, IsLast);
        ItemFragment.setCustomEventListener(this);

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
        // The item_pager root must be a RelativeLayout for this cast; its tag holds the fragment
        // added in instantiateItem.
        container.removeView((RelativeLayout) object);
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.remove((Fragment) ((RelativeLayout) object).getTag());
        transaction.commit();
    }

    /**
     * Navigation reaches the owner only when a listener is set; otherwise it is dropped.
     */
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
}
