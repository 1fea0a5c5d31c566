/*
 * Feeds a ViewPager with one page per MRealTime entry. Each page is a freshly inflated layout
 * whose FrameLayout gets a new id, and a FragmentManager transaction places a real-time fragment
 * into that frame. instantiateItem records each fragment by position in a map, and both
 * destroyItem and the polling switch read that map. onItemSelected moves polling from the
 * previously selected page to the new one. A page must have been instantiated before its polling
 * can be switched, because changePolling finds the fragment through the map.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomAdapterViewPager_RealTime extends PagerAdapter{
    Context mContext;
    LayoutInflater mLayoutInflater;
    FragmentManager manager;
    boolean isSolar;

    private List<MRealTime> pantalles;
    /**
     * Keyed by pager position. Instantiating a position again overwrites its entry, and
     * destroyItem removes the fragment from the manager but leaves it in this map.
     */
    private HashMap<Integer, Fragment> fragments = new HashMap<Integer, Fragment>();
    /**
     * -1 means nothing is selected yet. changePolling ignores negative positions, so the first
     * onItemSelected call only starts polling.
     */
    private int actualSelection = -1;



    public CustomAdapterViewPager_RealTime(Context context, FragmentManager fragmentManager, boolean solar) {
        mContext = context;
        this.manager = fragmentManager;
        this.mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.isSolar = solar;
        this.pantalles = new ArrayList<MRealTime>();
    }

    /**
     * Appends rather than replaces, so passing the same list twice duplicates its pages.
     * notifyDataSetChanged makes the pager ask getCount again.
     */
    public void addAll(ArrayList<MRealTime> pantallas) {
        for(MRealTime item:pantallas) {
            this.pantalles.add(item);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.pantalles.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are the RelativeLayout roots returned by instantiateItem, so identity comparison
        // matches a page to its own view.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        NewMainFragment menuItem = null;
        View itemView = mLayoutInflater.inflate(R.layout.item_pager, container, false);
        FrameLayout mContainer = (FrameLayout)itemView.findViewById(R.id.container_item_pager) ;
        // Each page needs its own id because the transaction targets the frame by id. With a
        // shared id, the fragment could land in whichever frame carrying that id is found first.
        int idFrame = Utils.getNextIdVista();
        mContainer.setId(idFrame);

        MRealTime elementMenu = this.pantalles.get(position);
        // With the solar flag set, position 0 gets the solar fragment and every later position
        // gets the plain one. Without the flag, every position gets the plain one.
        if(isSolar == true && position == 0)
            menuItem = FragmentRealTimeSolar.newInstance(elementMenu.device, elementMenu.channel);
        else
            menuItem = FragmentRealTime.newInstance(elementMenu.device, elementMenu.channel);

        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(idFrame,menuItem);
        fragments.put(position, menuItem);
        transaction.commit();
        // The commit is scheduled rather than run immediately, so the frame is already in the view
        // hierarchy by the time the fragment is attached to it.
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((RelativeLayout) object);
        // The page's fragment goes with its view; instantiateItem builds a new one on a revisit.
        manager.beginTransaction().remove(fragments.get(position)).commit();
    }

    /**
     * Selecting the same position again returns early, so its polling is not restarted. The old
     * page is stopped before the new one is started.
     */
    public void onItemSelected(int position){
        if (position == this.actualSelection )
            return;
        changePolling(false, this.actualSelection );
        changePolling(true, position);
        this.actualSelection  = position;
    }

    private void changePolling(boolean start, int position){
        if (position < 0) return;

        // A position with no fragment, or a negative one, is ignored.
        if (this.fragments != null && this.fragments.get(position) != null){
            // Only these two fragment types respond; a fragment of any other type is left
            // untouched.
            if (this.fragments.get(position) instanceof FragmentRealTime){
                if (start)
                    ((FragmentRealTime) this.fragments.get(position)).startPolling();
                else
                    ((FragmentRealTime) this.fragments.get(position)).stopPolling();
            } else if (this.fragments.get(position) instanceof FragmentRealTimeSolar){
                if (start)
                    ((FragmentRealTimeSolar) this.fragments.get(position)).startPolling();
                else
                    ((FragmentRealTimeSolar) this.fragments.get(position)).stopPolling();
            }
        }

    }
}
